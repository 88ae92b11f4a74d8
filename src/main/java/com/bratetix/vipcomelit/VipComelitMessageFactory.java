/*
 * Turns a JSON message from the native layer into a typed BaseMessage. parse branches on
 * unit_type_id: NONE messages are decoded by msg_type_id as MsgType, VIP messages by msg_type_id
 * as VipMsgTypeId, and RTSP messages are handed to JsonMessageParser. For VIP call and open-door
 * events a further branch reads event_id from msg_data. Codes without a case give null instead of
 * an exception, while missing or malformed required fields raise JSONException to the caller.
 * VipComelitSession installs it as the parser of its SocketHandler.
 */
package com.bratetix.vipcomelit;

import com.bratetix.vipcomelit.events.alert.FireAlertEvent;
import com.bratetix.vipcomelit.events.alert.SetVirtualInputEvent;
import com.bratetix.vipcomelit.events.connection.PeerCallEvent;
import com.bratetix.vipcomelit.events.connection.ConnectionFailureEvent;
import com.bratetix.vipcomelit.events.connection.DisconnectCauseEvent;
import com.bratetix.vipcomelit.events.connection.CapabilitiesEvent;
import com.bratetix.vipcomelit.events.connection.ChannelActionEvent;
import com.bratetix.vipcomelit.events.cfp.CfpEvent;
import com.bratetix.vipcomelit.events.status.ReleaseEvent;
import com.bratetix.vipcomelit.events.status.ReceivedStatusEvent;
import com.bratetix.vipcomelit.events.ooc.OocEvent;
import com.bratetix.vipcomelit.events.call.CallEvent;
import com.bratetix.vipcomelit.events.vip.subunit.SubunitFsmStatusEvent;
import com.bratetix.vipcomelit.events.channel.ChannelMessage;
import com.bratetix.vipcomelit.events.channel.ChannelOpenResponse;
import com.bratetix.vipcomelit.events.connection.ConnectionEvent;
import com.bratetix.vipcomelit.types.vip.VipMsgTypeId;

import app.gateway.model.BaseMessage;
import app.gateway.model.EventMessage;
import app.gateway.model.SystemInfo;
import app.gateway.parse.JsonUtils;
import app.gateway.parse.MessageParser;
import app.gateway.parse.json.JsonMessageParser;
import app.gateway.types.EventKind;
import app.gateway.core.types.MsgType;
import app.gateway.types.EventId;
import app.gateway.types.UnitType;

import org.json.JSONException;
import org.json.JSONObject;

public class VipComelitMessageFactory implements MessageParser {
    @Override
    public BaseMessage parse(JSONObject messageIn) throws JSONException {

        // getInt throws JSONException when unit_type_id is absent or not convertible to an int, so
        // every message must carry it.
        int unitType = messageIn.getInt("unit_type_id");
        UnitType utype = UnitType.fromCode(unitType);

        switch (utype) {
            case NONE:
                return parseMsgType(messageIn);
            case VIP:
                return parseVipMessage(messageIn);
            case RTSP:
                // A fresh JsonMessageParser is created for each RTSP message, and its result is
                // returned as is.
                JsonMessageParser p = new JsonMessageParser();
                return p.parse(messageIn);
            // Any other unit type ends in null, so callers of parse must expect a null message.
            default:
                return null;
        }
    }

    private BaseMessage parseMsgType(JSONObject messageIn) throws JSONException{

        // msg_type_id is decoded as MsgType here but as VipMsgTypeId in parseVipMessage, so its
        // meaning depends on unit_type_id.
        MsgType msgId = MsgType.fromCode(messageIn.getInt("msg_type_id"));
        BaseMessage result = null;
        switch (msgId){
            case VIPER_CONNECTION_EVENT:
                result = new ConnectionEvent(messageIn);
                break;
            case VIPER_CHANNEL_OPEN_RES:
                result = new ChannelOpenResponse(messageIn);
                break;
            case VIPER_CHANNEL_MSG:
                result = new ChannelMessage(messageIn);
                break;
            case LIBRARY_STATUS_MSG:
                result = new SystemInfo(messageIn);
                break;

        }
        // Message types without a case fall through the switch and return null.
        return result;
    }

    private BaseMessage parseVipMessage(JSONObject messageIn) throws JSONException {
        VipMsgTypeId vmsgId = VipMsgTypeId.fromCode(messageIn.getInt("msg_type_id"));
        BaseMessage result = null;

        switch (vmsgId) {
            // A state change builds CallEvent directly, whereas CALL_EVENT needs a second dispatch
            // on msg_data.event_id in parseCallEvent.
            case CALL_FSM_STATUS_CHANGE:
                result = new CallEvent(messageIn);
                break;
            case CALL_EVENT:
                result = this.parseCallEvent(messageIn);
                break;
            case SUBUNIT_FSM_STATUS_CHANGE:
                result = new SubunitFsmStatusEvent(messageIn);
                break;
            case OPEN_DOOR_EVENT:
                result = this.parseOpenDoorEvent(messageIn);
                break;
            case SET_OUTPUT_EVENT:
                result = new OocEvent(messageIn);
                break;
            case CFP_EVENT:
                result = new CfpEvent(messageIn);
                break;
            case FIRE_ALERT_EVENT:
                result = new FireAlertEvent(messageIn);
                break;
            case SET_VIRT_INP_EVENT:
                result = new SetVirtualInputEvent(messageIn);
                break;


            default:
                break;
        }

        // Unknown VIP types, and call or open-door events whose event_id has no case, all end here
        // as null.
        return result;
    }

    private BaseMessage parseOpenDoorEvent(JSONObject messageIn) throws JSONException {

        // getJSONObject throws JSONException when msg_data is missing or not an object, and that
        // exception propagates out of parse.
        JSONObject msgData = messageIn.getJSONObject("msg_data");

        int eventId = JsonUtils.parseIntField(msgData, "event_id");
        // Open-door event ids are decoded with EventId, while call events use EventKind.
        EventId evtId = EventId.fromCode(eventId);
        BaseMessage event = null;

        switch (evtId) {
            case RECEIVED_STATUS:
                // Event classes receive the whole message, not only msg_data, so they see the unit
                // and type ids too.
                event = new ReceivedStatusEvent(messageIn);
                break;
            // RELEASE, UNEXPECTED_MSG and CTP_DISCONNECTED all build ReleaseEvent.
            // Consumers cannot tell them apart by class and must read event_id from msg_data.
            case RELEASE:

                event = new ReleaseEvent(messageIn);
                break;
            case UNEXPECTED_MSG:

                event = new ReleaseEvent(messageIn);
                break;

            case CTP_DISCONNECTED:

                event = new ReleaseEvent(messageIn);
                break;


            default:
                break;
        }

        return event;
    }

    /**
     * Returns EventMessage, which parseVipMessage stores as a BaseMessage. Example trace:
     * unit_type_id for VIP, msg_type_id for CALL_EVENT and msg_data.event_id for RELEASED yield a
     * DisconnectCauseEvent.
     */
    private EventMessage parseCallEvent(JSONObject messageIn) throws JSONException {

        JSONObject msgData = messageIn.getJSONObject("msg_data");

        int eventId = JsonUtils.parseIntField(msgData, "event_id");
        EventKind evtId = EventKind.fromCode(eventId);
        EventMessage event = null;

        switch (evtId) {
            // TIMER_EXPIRED and CONNECTION_ERROR both become ConnectionFailureEvent, and both divert
            // directions become PeerCallEvent. The event_id inside msg_data is what
            // distinguishes them.
            case TIMER_EXPIRED:

                event = new ConnectionFailureEvent(messageIn);
                break;
            case CONNECTION_ERROR:

                event = new ConnectionFailureEvent(messageIn);
                break;
            case HANDLE_MEDIAREQ:

                // A media request on a call is reported as ChannelActionEvent.
                event = new ChannelActionEvent(messageIn);
                break;

            case RELEASED:

                event = new DisconnectCauseEvent(messageIn);
                break;

            case CAP_REPORT:

                event = new CapabilitiesEvent(messageIn);
                break;
            case IN_DIVERTED:

                event = new PeerCallEvent(messageIn);
                break;
            case OUT_DIVERTED:

                event = new PeerCallEvent(messageIn);
                break;

            default:
                break;
        }

        return event;
    }
}
