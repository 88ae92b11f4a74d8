/*
 * Pairs a result with a status and an optional LibApiError. The factories set SUCCESS with no
 * error, or ERROR with the error and whatever data the caller passes. LOADING can only be set
 * through the public constructor.
 */
package com.jalletia.sphlib.api;

public class Resource<T> {
    private T data = null;
    private LibApiError error = null;
    private Status status = null;


    public Resource(T data, Status status, LibApiError error) {
        this.data = data;
        this.error = error;
        this.status = status;
    }

    /**
     * The data argument is kept alongside the error and may be null.
     */
    public static <T> Resource<T> error(LibApiError er, T data) {
        return new Resource<>(data, Status.ERROR , er);
    }

    public static <T> Resource<T> success( T data) {
        return new Resource<>(data, Status.SUCCESS , null);
    }




    public T getData() {
        return data;
    }

    public LibApiError getError() {
        return error;
    }

    public Status getStatus() {
        return status;
    }

    public enum Status {SUCCESS, ERROR, LOADING}


}
