/*
 * Turns failed Retrofit calls into ApiError values. fromThrowable picks a fixed message from the
 * exception type. fromResponse parses the error body as a map through the shared Retrofit's
 * converter and keeps its first value as the message. Both methods fetch the shared Retrofit from
 * RetrofitClient first, which builds it if it does not exist yet.
 */
package com.jalletia.drareza.api;

import java.lang.annotation.Annotation;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import retrofit2.Converter;
import retrofit2.Response;

public class ErrorMapper {

    public static ApiError fromThrowable(Throwable throwable) {
        // Builds the shared Retrofit instance if needed; the converter itself is unused here
        RetrofitClient.getRetrofit().responseBodyConverter(Map.class, new Annotation[0]);
        ApiError error = new ApiError();

        try {
            // Timeout types are tested before ConnectException; a null throwable fails every
            // instanceof test and gets the generic loading message.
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
            error = new ApiError();
            error.setMessage("The server encountered an error processing the request. Please try again.");
            return error;
        }
        return error;
    }

    /**
     * The returned error always carries the HTTP code, even when parsing the body fails.
     */
    public static ApiError fromResponse(Response<?> response) {
        // The converter comes from the Gson factory registered on the shared Retrofit, asked to
        // read the body as a Map.
        Converter errorConverter = RetrofitClient.getRetrofit().responseBodyConverter(Map.class, new Annotation[0]);
        try {
            Map<String, String> reponse_error = (Map<String, String>) errorConverter.convert(response.errorBody());
            ApiError error = new ApiError();
            error.setCode(response.code());
            // Only the first entry in the map's iteration order is used; for a body such as
            // {"detail":"Not found"} the message becomes "Not found".
            error.setKey((String) reponse_error.keySet().toArray()[0]);
            error.setMessage((String) reponse_error.values().toArray()[0]);
            return error;
        } catch (Exception e) {
            ApiError error = new ApiError();
            error.setCode(response.code());
            error.setMessage("The server encountered an error processing the request. Please try again.");
            return error;
        }
    }
}
