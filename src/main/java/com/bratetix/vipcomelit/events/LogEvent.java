/*
 * Base for log-addressed events. After the parent constructor parses the message, it splits the
 * required logaddr string into owner and unit parts and maps event_id to an EventId, which
 * subclasses then check against their expected kind.
 */
package com.bratetix.vipcomelit.events;

import app.gateway.model.BaseMessage;
import app.gateway.parse.JsonUtils;
import app.gateway.types.EventId;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class LogEvent extends BaseMessage {
    public LogEvent(JSONObject jsonObject) throws JSONException {
        super(jsonObject);

        // getString throws JSONException when logaddr is absent, so construction fails before
        // event_id is read.
        String logAddr = msgData.getString("logaddr");
        logAddrOwner = JsonUtils.beforeHash(logAddr);
        logAddrUnit = JsonUtils.afterHash(logAddr);
        eventId = EventId.fromCode(JsonUtils.parseIntField(msgData, "event_id"));
    }

    private final String logAddrUnit;
    private final String logAddrOwner;

    /**
     * the event id
     */
    protected final EventId eventId;

    public String getLogAddrUnit() {
        return logAddrUnit;
    }

    public String getLogAddrOwner() {
        return logAddrOwner;
    }

}
