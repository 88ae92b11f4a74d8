/*
 * Turns failures from Retrofit calls into ApiError values whose messages are ready to show.
 * fromThrowable sorts transport exceptions by type. fromResponse parses an unsuccessful response's
 * error body through the shared Retrofit's Gson converter. Both fall back to a generic
 * server-error message instead of throwing.
 */
package net.torlevia.tcc.api;

import java.lang.annotation.Annotation;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import retrofit2.Converter;
import retrofit2.Response;

public class ErrorMapper {

    public static ApiError fromThrowable(Throwable th) {
        ApiClient.getRetrofit().responseBodyConverter(Map.class, new Annotation[0]);
        ApiError error = new ApiError();
        try {
            // Both timeout types get the same text. A null or unrecognised throwable falls through
            // to "Error in loading data.", and the code stays 0.
            if (th != null && th instanceof SocketTimeoutException) {
                error.setMessage("Connection Timeout. Please try again later.");
            } else if (th != null && th instanceof TimeoutException) {
                error.setMessage("Connection Timeout. Please try again later.");
            } else if (th != null && th instanceof ConnectException) {
                error.setMessage("Please check your internet connection.");
            } else {
                error.setMessage("Error in loading data.");
            }
        } catch (Exception e) {
            error = new ApiError();
            error.setMessage("The server encountered an error processing the request. Please try again.");
        }
        return error;
    }

    public static ApiError fromResponse(Response<?> response) {
        Converter converter = ApiClient.getRetrofit().responseBodyConverter(Map.class, new Annotation[0]);
        ApiError error;
        try {
            // The error body is read as a JSON object into a Map, whose first entry's key becomes
            // the title and whose value becomes the message. Example: a 404 with body {"Not
            // Found":"No slot"} gives code 404 and message "No slot".
            Map map = (Map) converter.convert(response.errorBody());
            error = new ApiError();
            error.setCode(response.code());
            error.setTitle((String) map.keySet().toArray()[0]);
            error.setMessage((String) map.values().toArray()[0]);

        } catch (Exception e) {
            // An empty object (index 0 out of range), a non-string value or an unparseable body
            // all end up here, keeping the HTTP code with the fallback text.
            error = new ApiError();
            error.setCode(response.code());
            error.setMessage("The server encountered an error processing the request. Please try again.");
        }
        return error;
    }
}
