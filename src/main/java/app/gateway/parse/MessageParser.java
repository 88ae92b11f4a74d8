/*
 * Turns one decoded JSON object into a message; JsonSocketReader posts only non-null results.
 */
package app.gateway.parse;

import app.gateway.model.BaseMessage;

import org.json.JSONException;
import org.json.JSONObject;

public interface MessageParser {
    BaseMessage parse(JSONObject jobj) throws JSONException;
}
