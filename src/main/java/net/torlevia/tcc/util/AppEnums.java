/*
 * Shared constants: a Long of sixteen, two status enums and response codes tied to HTTP status
 * numbers.
 */
package net.torlevia.tcc.util;

import java.net.HttpURLConnection;

public class AppEnums {


    public static final Long CONSTANT_SIXTEEN = 16L;

    public enum PaymentStatus {


        PENDING_PAYMENT("PENDING_PAYMENT"),

        PENDING_PAYMENT_APPROVAL("PENDING_PAYMENT_APPROVAL"),
        PENDING_BOOKING("PENDING_BOOKING"),
        PENDING_COLLECTION("PENDING_COLLECTION"),
        COLLECTED("COLLECTED");

        /**
         * Each label is the same text as its constant's name, so getLabel returns the same string
         * as name().
         */
        private final String label;

        PaymentStatus(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

    }


    public enum BookingStatus2 {


        READY_TO_BOOK("READY_TO_BOOK"),
        BICYCLE_IN_USE("BICYCLE_IN_USE"),
        BOOK_AND_UNLOCK("BOOK_AND_UNLOCK"),
        RELEASE_AND_UNLOCK("RELEASE_AND_UNLOCK");

        private final String label;

        BookingStatus2(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

    }

    public enum ResponseCode {

        /**
         * FAILURE carries 0, which is not an HTTP status, so it cannot match a real response code.
         */
        FAILURE(0, ""),
        SUCCESS(HttpURLConnection.HTTP_OK, ""),
        ERROR_LOGIN_CREDENTIAL_EXPIRED1(HttpURLConnection.HTTP_UNAUTHORIZED, "Your login credential has been expired. Please logout and login again!"),
        ERROR_UNDER_MAINTAINANCE(HttpURLConnection.HTTP_UNAVAILABLE, "Our server is under maintenance, please try again later."),
        ERROR_NO_ACCESS_PERMISSION1(HttpURLConnection.HTTP_FORBIDDEN, "You do not have the required permission to view the information.");

        private int code;

        /**
         * The message argument is taken but not kept, so only the numeric code is readable, e.g.
         * SUCCESS gives 200 and ERROR_UNDER_MAINTAINANCE gives 503.
         */
        ResponseCode(int code, String message) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }
    }
}
