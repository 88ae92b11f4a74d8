/*
 * Maps failed calls to LibApiError the same way ErrorMapper does, but uses NetworkClient's
 * Retrofit. fromThrowable chooses a fixed message by exception type, and fromResponse takes the
 * first value of the error body parsed as a map. Because LibApiError keeps only a message, the
 * HTTP code and key set here are not retained.
 */
package com.jalletia.sphlib.api;

import java.lang.annotation.Annotation;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import retrofit2.Converter;
import retrofit2.Response;

public class LibErrorMapper {

    /**
     * The first call to NetworkClient.getRetrofit builds the shared Retrofit instance as a side
     * effect.
     */
    public static LibApiError fromThrowable(Throwable throwable) {
        // Builds the shared Retrofit instance if needed; the converter itself is unused here
        NetworkClient.getRetrofit().responseBodyConverter(Map.class, new Annotation[0]);
        LibApiError error = new LibApiError();

        try {
            // Timeouts are checked first, then connection failures; null or any other throwable
            // gets the generic loading message.
            if (throwable != null && throwable instanceof SocketTimeoutException) {
                error.setMessage("Connection Timeout. Please try again later.");
            } else if (throwable != null && throwable instanceof TimeoutException) {
                error.setMessage("Connection Timeout. Please try again later.");
            } else if (throwable != null && throwable instanceof ConnectException) {
                error.setMessage("Please check your internet connection.");
            } else {
                error.setMessage("Error in loading data.");
            }

        } catch (Exception e) {
            error = new LibApiError();
            error.setMessage("The server encountered an error processing the request. Please try again.");
            return error;
        }
        return error;
    }

    public static LibApiError fromResponse(Response<?> response) {
        // The Gson converter registered in NetworkClient reads the error body into a Map.
        Converter errorConverter = NetworkClient.getRetrofit().responseBodyConverter(Map.class, new Annotation[0]);
        try {
            Map<String, String> reponse_error = (Map<String, String>) errorConverter.convert(response.errorBody());
            LibApiError error = new LibApiError();
            error.setCode(response.code());
            // The key and the first value are taken in map iteration order; for {"error":"Bad
            // key"} the message becomes "Bad key".
            error.setKey((String) reponse_error.keySet().toArray()[0]);
            error.setMessage((String) reponse_error.values().toArray()[0]);
            return error;
        } catch (Exception e) {
            LibApiError error = new LibApiError();
            error.setCode(response.code());
            error.setMessage("The server encountered an error processing the request. Please try again.");
            return error;
        }
    }
}
