/*
 * Reads which media and door capabilities a unit announces, and the role it plays, from a
 * connection event message.
 */
package com.bratetix.vipcomelit.events.connection;

import app.gateway.model.EventMessage;
import app.gateway.parse.JsonUtils;
import app.gateway.types.StreamFlags;
import app.gateway.types.UnitKind;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public final class CapabilitiesEvent extends EventMessage {

    public CapabilitiesEvent(JSONObject jsonObject) throws JSONException {
        super(jsonObject);

        // Each capab_ field is read with parseIntField, and only the value 1 adds its flag. The
        // list therefore follows this order: audio_dst=1 and opendoor=1 give [AUDIO_DST,
        // OPENDOOR].
        if (JsonUtils.parseIntField(msgData, "capab_audio_dst") == 1) capabilities.add(StreamFlags.AUDIO_DST);
        if (JsonUtils.parseIntField(msgData, "capab_audio_src") == 1) capabilities.add(StreamFlags.AUDIO_SRC);
        if (JsonUtils.parseIntField(msgData, "capab_video_dst") == 1) capabilities.add(StreamFlags.VIDEO_DST);
        if (JsonUtils.parseIntField(msgData, "capab_video_src") == 1) capabilities.add(StreamFlags.VIDEO_SRC);
        if (JsonUtils.parseIntField(msgData, "capab_opendoor") == 1) capabilities.add(StreamFlags.OPENDOOR);
        if (JsonUtils.parseIntField(msgData, "capab_mstream") == 1) capabilities.add(StreamFlags.MSTREAM);

        role = UnitKind.fromCode(JsonUtils.parseIntField(msgData, "role_id"));
    }

    private final LinkedList<StreamFlags> capabilities = new LinkedList<>();

    /**
     * what role is the unit acting
     */
    private final UnitKind role;

    /**
     * Returns the internal list itself, so changes made by a caller show in this event.
     */
    public LinkedList<StreamFlags> getCapabilities() {
        return capabilities;
    }

    public UnitKind getRole() {
        return role;
    }

    @Override
    public boolean isRoutable() {
        return true;
    }
}
