package app.request;

import okhttp3.OkHttpClient;

/**
 * Who is signed in, for the device-session calls: the REST base URL (ending in "/"), the account
 * kind (a Constants.Kind name), its condo, unit and authentication ids, whether the account's
 * device access is already enabled, and the HTTP client that carries its session.
 */
public class ServiceRequest {

    private final String url;
    private final String type;
    private final long condoId;
    private final long unitId;
    private final long authenticationId;
    private final boolean enabled;
    private final OkHttpClient httpClient;

    public ServiceRequest(String url, String type, long condoId, long unitId, long authenticationId,
                          boolean enabled, OkHttpClient httpClient) {
        this.url = url;
        this.type = type;
        this.condoId = condoId;
        this.unitId = unitId;
        this.authenticationId = authenticationId;
        this.enabled = enabled;
        this.httpClient = httpClient;
    }

    public String getUrl() {
        return url;
    }

    public String getType() {
        return type;
    }

    public long getCondoId() {
        return condoId;
    }

    public long getUnitId() {
        return unitId;
    }

    public long getAuthenticationId() {
        return authenticationId;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public OkHttpClient getHttpClient() {
        return httpClient;
    }
}
