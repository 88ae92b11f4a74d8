/*
 * Parses a system-information message. It walks each entry of sys_info.systems_info and, inside
 * it, each entry of vip_units_info, adding one UnitInfo per unit to units in that order. The
 * gen_lib_info block is optional. Missing sys_info, systems_info or vip_units_info throws
 * JSONException.
 */
package app.gateway.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SystemInfo extends BaseMessage {
    /**
     * Integer.parseInt here throws NumberFormatException for a unit_id that is empty or not a
     * number, and that exception leaves the SystemInfo constructor.
     */
    private class UnitInfo {
        UnitInfo(String unitId, boolean vip_address, boolean alive) {
            int tmpUnitId = Integer.parseInt(unitId);
        }
    }

    private final List<UnitInfo> units = new ArrayList<>();

    public SystemInfo(JSONObject jobj) throws JSONException {
        super(jobj);
        JSONObject genLibInfo = msgData.optJSONObject("gen_lib_info");
        if (genLibInfo != null) {
            boolean engineAlive = genLibInfo.optBoolean("engine_alive", false);
            String ipAddr = genLibInfo.optString("ip_addr", "");
            String dstNetMask = genLibInfo.optString("net_mask", "");
            String bcastLim = genLibInfo.optString("bcast_lim", "");
        }
        JSONObject sysInfo = msgData.getJSONObject("sys_info");
        JSONArray systemsInfo = sysInfo.getJSONArray("systems_info");
        JSONArray vipUnitsInfo;
        for(int i = 0; i < systemsInfo.length(); i++){
            vipUnitsInfo = systemsInfo.getJSONObject(i).getJSONArray("vip_units_info");
            for(int j = 0; j < vipUnitsInfo.length(); j++){
                JSONObject ui = vipUnitsInfo.getJSONObject(j);
                // A missing unit_id becomes "", which fails parseInt in UnitInfo; missing
                // vip_address and alive default to false.
                String unitId = ui.optString("unit_id", "");
                boolean vipAddress = ui.optBoolean("vip_address", false);
                boolean alive = ui.optBoolean("alive", false);
                addUnit(unitId, vipAddress, alive);
            }
        }
    }

    private void addUnit(String unitId, boolean vipAddress, boolean alive) {
        this.units.add(new UnitInfo(unitId, vipAddress, alive));
    }
}
