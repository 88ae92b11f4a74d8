/*
 * Generic holder pairing a call's data with a Status and an optional ApiError, so one object can
 * carry either outcome to the UI.
 */
package net.torlevia.tcc.api;

public class Resource<T> {
    private T data = null;
    private Status status = null;
    private ApiError error = null;

    public Resource(T data, Status status, ApiError error) {
        this.data = data;
        this.status = status;
        this.error = error;
    }

    /**
     * Unlike success, this keeps a caller-supplied data value next to the error; pass null when
     * there is none.
     */
    public static <T> Resource<T> error(ApiError error, T data) {
        return new Resource<>(data, Status.ERROR, error);
    }

    public static <T> Resource<T> success(T data) {
        return new Resource<>(data, Status.SUCCESS, null);
    }

    /**
     * LOADING has no factory here and is built through the public constructor.
     */
    public enum Status { SUCCESS, ERROR, LOADING }

    public T getData() {
        return data;
    }

    public Status getStatus() {
        return status;
    }

    public ApiError getError() {
        return error;
    }
}
