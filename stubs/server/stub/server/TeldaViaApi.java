// Stand-in for the app's REST service, not the real server: TeldaViaAPI (finished goods orders)
// endpoints, computed from State ("fgOrders": [{FG_OMS_ORDER{...OMS_ORDER_ID}, FG_OMS_PARTS[...]}]).
package stub.server;

import com.google.gson.*;
import static stub.server.StandInServer.*;
import static stub.server.StandInServer.J.*;

class TeldaViaApi {
    static final int PUT_AWAY = 1, SPLIT = 2; // OrderUpdateType values
    private final State st;
    private TeldaViaApi(State st) { this.st = st; }

    static void register(StandInServer s, State st) {
        TeldaViaApi a = new TeldaViaApi(st);
        s.on("TeldaViaAPI/GetFGOMSOrderByReference", a::getByReference);
        s.on("TeldaViaAPI/FGOMSOrderUpdate", a::update);
    }

    /** FGOMSOrderRequest{BUSINESS_UNIT_ID, REFERENCE_NUMBER} -> FGOMSOrderResponse of the BU's order whose serial or work unit number matches; no FG_OMS_ORDER when none. */
    JsonObject getByReference(JsonObject q, String u) {
        String ref = str(q, "REFERENCE_NUMBER");
        for (JsonElement e : st.fgOrders()) {
            JsonObject o = obj(e.getAsJsonObject(), "FG_OMS_ORDER");
            if (num(o, "BUSINESS_UNIT_ID") == num(q, "BUSINESS_UNIT_ID") && (same(str(o, "SERIAL_NUMBER"), ref) || same(str(o, "WORK_UNIT_NUMBER"), ref)))
                return response(e.getAsJsonObject());
        }
        return ok();
    }

    /**
     * FGOMSOrderRequest{FGOrderUpdateType, AUTHOR, FG_OMS_PART} -> FGOMSOrderResponse.
     * PUT_AWAY: the part (OMS_PART_ID) gets the new UNIT_LOCATION; SPLIT: a new part is added to the order and its id is
     * returned in FG_OMS_ORDER_ID (the app reads the new part id from there) with FG_OMS_PARTS = [new part].
     */
    JsonObject update(JsonObject q, String u) {
        JsonObject part = obj(q, "FG_OMS_PART");
        if (part == null) return error("No part sent");
        JsonObject order = order(num(part, "OMS_ORDER_ID"));
        if (order == null) return error("Order " + num(part, "OMS_ORDER_ID") + " not found");
        if (num(q, "FGOrderUpdateType") == PUT_AWAY) {
            for (JsonObject p : list(order, "FG_OMS_PARTS"))
                if (num(p, "OMS_PART_ID") == num(part, "OMS_PART_ID")) {
                    p.addProperty("UNIT_LOCATION", str(part, "UNIT_LOCATION"));
                    p.addProperty("UNIT_LOCATIONIsNull", false);
                    p.addProperty("AUTHOR", str(q, "AUTHOR"));
                    p.addProperty("AUTHORIsNull", false);
                    return response(order);
                }
            return error("Part " + num(part, "OMS_PART_ID") + " not found");
        }
        if (num(q, "FGOrderUpdateType") == SPLIT) {
            JsonObject n = part.deepCopy();
            n.addProperty("OMS_PART_ID", st.nextId());
            if (num(n, "QUANTITY") == 0) n.addProperty("QUANTITY", 1);
            n.addProperty("UNIT_LOCATIONIsNull", str(n, "UNIT_LOCATION") == null);
            arr(order, "FG_OMS_PARTS").add(n);
            JsonObject r = ok();
            r.addProperty("FG_OMS_ORDER_ID", num(n, "OMS_PART_ID"));
            r.add("FG_OMS_ORDER", obj(order, "FG_OMS_ORDER").deepCopy());
            JsonArray parts = new JsonArray(); parts.add(n.deepCopy());
            r.add("FG_OMS_PARTS", parts);
            return r;
        }
        return error("Unknown update type " + num(q, "FGOrderUpdateType"));
    }

    private JsonObject order(int orderId) {
        for (JsonElement e : st.fgOrders()) if (num(obj(e.getAsJsonObject(), "FG_OMS_ORDER"), "OMS_ORDER_ID") == orderId) return e.getAsJsonObject();
        return null;
    }

    private static JsonObject response(JsonObject order) {
        JsonObject r = ok();
        r.addProperty("FG_OMS_ORDER_ID", num(obj(order, "FG_OMS_ORDER"), "OMS_ORDER_ID"));
        r.add("FG_OMS_ORDER", obj(order, "FG_OMS_ORDER").deepCopy());
        r.add("FG_OMS_PARTS", arr(order, "FG_OMS_PARTS").deepCopy());
        return r;
    }
}
