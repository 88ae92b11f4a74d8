package app.drareza.core.log;

public final class Constants {

    /**
     * Kind of the signed-in account; ServiceRequest.getType() holds its name and picks the REST
     * path of the device-session calls.
     */
    public enum Kind {
        CONDO, COMMERCIAL, CONDO_WITH_ID
    }

    private Constants() {
    }
}
