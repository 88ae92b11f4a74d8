package app.request;

/**
 * Holds the ServiceRequest of the signed-in account; the app sets it before showing the
 * device-session screens (TccApplication.initDrareza / configureBackend).
 */
public class RequestHolder {

    private static RequestHolder instance;
    private ServiceRequest request;

    private RequestHolder() {
    }

    public static synchronized RequestHolder getInstance() {
        if (instance == null) {
            instance = new RequestHolder();
        }
        return instance;
    }

    public ServiceRequest getRequest() {
        return request;
    }

    public void setRequest(ServiceRequest request) {
        this.request = request;
    }
}
