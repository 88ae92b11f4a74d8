/*
 * Pulls single fields out of JSON text; each call parses the whole string again, and a parse
 * failure returns null or -1 instead of throwing.
 */
package com.bratetix.module.messageparser;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageJson {

    public static String getMessage(String into){
        try {
            JSONObject jObjectType = new JSONObject(new String(into));
            // A missing key gives an empty string, so null means only that the text was not valid
            // JSON.
            return jObjectType.optString("message");
        }catch (JSONException e){
            return null;
        }
    }

    public static String getMessageType(String into){
        try {
            JSONObject jObjectType = new JSONObject(new String(into));
            return jObjectType.optString("message-type");
        }catch (JSONException e){
            return null;
        }
    }

    public static int getMessageId(String into){
        try {
            JSONObject jObjectType = new JSONObject(new String(into));
            // A missing or non-numeric id gives 0, so only -1 signals unparsable text.
            return jObjectType.optInt("message-id");
        }catch (JSONException e){
            return -1;
        }
    }


}
