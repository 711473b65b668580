// Stand-in for the app's REST service, not the real server: the CrossdockAPI endpoints of ReceivingLoadingActivity's
// modes (receiving, loading, blind receiving, gateway VAS, trip changes), computed from State.
package stub.server;

import com.google.gson.*;
import java.util.*;
import static stub.server.StandInServer.*;
import static stub.server.StandInServer.J.*;

/**
 * A trip's stop lists the packages it delivers (trips/STOPS/DELIVERY_SHIPMENTS/Packages). Receiving one puts it in
 * the crossdock: state "xdockPackages" (MBLXDockPkg fields: LOCATION_AREA_ID, MILESTONE_INSTANCE_ID of the receipt,
 * IB_STOP_DETAIL_INSTANCE_ID...). It leaves on the trip in its OB_TRIP_INSTANCE_ID (a shipment's outbound trip):
 * loading sets LOADED_MILESTONE_ID there. Milestones 341 (receipt verified) and 342 (load verified) of a stop are in
 * state "milestones", blind receipts in "blindReceipts".
 */
class CrossdockReceivingLoadingApi {
    private final State st;
    private CrossdockReceivingLoadingApi(State st) { this.st = st; }

    static final int STOP_TYPE = 2;

    static void register(StandInServer s, State st) {
        CrossdockReceivingLoadingApi a = new CrossdockReceivingLoadingApi(st);
        s.on("CrossdockAPI/GetPackagesForReceiving", a::packagesForReceiving);
        s.on("CrossdockAPI/GetPackagesForLoading", a::packagesForLoading);
        s.on("CrossdockAPI/ReceivePackages", (r, u) -> a.receive(r, u, true));
        s.on("CrossdockAPI/CancelReceivedPackages", (r, u) -> a.receive(r, u, false));
        s.on("CrossdockAPI/LoadPackages", (r, u) -> a.load(r, u, true));
        s.on("CrossdockAPI/CancelLoadedPackages", (r, u) -> a.load(r, u, false));
        s.on("CrossdockAPI/VerifyReceipt", (r, u) -> a.verify(r, 341, true));
        s.on("CrossdockAPI/CancelReceiptVerified", (r, u) -> a.verify(r, 341, false));
        s.on("CrossdockAPI/VerifyLoad", (r, u) -> a.verify(r, 342, true));
        s.on("CrossdockAPI/CancelLoadVerified", (r, u) -> a.verify(r, 342, false));
        s.on("CrossdockAPI/AddShipmentsToTrip", (r, u) -> a.shipmentsOnTrip(r, true));
        s.on("CrossdockAPI/RemoveShipmentsFromTrip", (r, u) -> a.shipmentsOnTrip(r, false));
        s.on("CrossdockAPI/CreateBlindReceipt", a::createBlindReceipt);
        s.on("CrossdockAPI/GetActiveBlindReceipts", a::activeBlindReceipts);
        s.on("CrossdockAPI/BlindReceivePackages", (r, u) -> a.blindReceive(r, true));
        s.on("CrossdockAPI/CancelBlindReceivedPackages", (r, u) -> a.blindReceive(r, false));
        s.on("CrossdockAPI/GetBlindReceiptForReview", a::blindReceiptForReview);
        s.on("CrossdockAPI/VerifyBlindReceipt", (r, u) -> a.closeBlindReceipt(r, "VERIFIED"));
        s.on("CrossdockAPI/CancelBlindReceipt", (r, u) -> a.closeBlindReceipt(r, "CANCELLED"));
        s.on("CrossdockAPI/VASReceivePackages", (r, u) -> a.vas(r, "IB_VAS"));
        s.on("CrossdockAPI/VASReleasePackages", (r, u) -> a.vas(r, "OB_VAS"));
        s.on("CrossdockAPI/GetActivePackagesForLocationArea", a::activePackagesForLocationArea);
        s.on("CrossdockAPI/StagePackages", a::stagePackages);
    }

    /** A package a stop delivers, as a crossdock package (its received copy once received). */
    JsonObject inbound(JsonObject stop, JsonObject sh, JsonObject p) {
        JsonObject x = st.xdockPackage(p);
        if (x != null) return x;
        x = new JsonObject();
        x.addProperty("EM_SHIPMENT_ID", num(sh, "EM_SHIPMENT_ID"));
        x.addProperty("EM_SHIPMENT_PACKAGE_ID", num(p, "EM_SHIPMENT_PACKAGE_ID"));
        x.addProperty("PACKAGE_LABEL", str(p, "PACKAGE_LABEL"));
        x.addProperty("SHIPMENT_ID_NUMBER", str(sh, "SHIPMENT_ID_NUMBER"));
        x.addProperty("ULTIMATE_DEST_ALIAS", str(sh, "SHIPTO_ALIAS"));
        x.addProperty("IB_STOP_DETAIL_INSTANCE_ID", num(stop, "STOP_DETAIL_INSTANCE_ID"));
        if (num(sh, "OB_TRIP_INSTANCE_ID") > 0) x.addProperty("OB_TRIP_INSTANCE_ID", num(sh, "OB_TRIP_INSTANCE_ID"));
        return x;
    }

    /** Every package known: the crossdock's, then those still expected at a stop. */
    List<JsonObject> all() {
        List<JsonObject> l = new ArrayList<>(list(st.root(), "xdockPackages"));
        for (JsonObject s : st.stops()) for (JsonObject sh : st.shipments(s))
            for (JsonObject p : list(sh, "Packages")) if (st.xdockPackage(p) == null) l.add(inbound(s, sh, p));
        return l;
    }

    /** MBLXDockPkg of a crossdock package: MILESTONE_INSTANCE_ID is its load when loading, else its receipt. */
    JsonObject out(JsonObject p, boolean loading) {
        JsonObject o = p.deepCopy(), a = st.area(num(p, "LOCATION_AREA_ID"));
        int received = num(p, "MILESTONE_INSTANCE_ID");
        o.addProperty("MILESTONE_INSTANCE_ID", loading ? num(p, "LOADED_MILESTONE_ID") : received);
        o.addProperty("IB_RECEIVED_MILESTONE_ID", received);
        if (a != null) { o.addProperty("LOCATION_AREA_CODE", str(a, "LOCATION_AREA_CODE")); o.addProperty("LOCATION_AREA_NAME", str(a, "LOCATION_AREA_NAME")); }
        for (String k : new ArrayList<>(o.keySet())) {
            JsonElement v = o.get(k);
            o.addProperty(k + "IsNull", v.isJsonNull() || v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber() && v.getAsInt() <= 0);
        }
        return o;
    }

    JsonArray milestones(Collection<Integer> stopIds) {
        JsonArray a = new JsonArray();
        for (JsonObject m : list(st.root(), "milestones")) if (stopIds.contains(num(m, "TMS_ENTITY_ID"))) a.add(m);
        return a;
    }

    /** The trip carrying only its stop at the request's location (else its first stop). */
    JsonObject tripAt(JsonObject trip, JsonObject req) {
        List<JsonObject> stops = list(trip, "STOPS");
        JsonObject stop = stops.isEmpty() ? null : stops.get(0);
        for (JsonObject s : stops) if (same(str(s, "LOCATION_ALIAS"), str(req, "LOCATION_ALIAS"))) stop = s;
        JsonObject copy = trip.deepCopy();
        JsonArray one = new JsonArray();
        if (stop != null) one.add(stop.deepCopy());
        copy.add("STOPS", one);
        return copy;
    }

    /** CrossdockResponse{TRIP, PACKAGES, MILESTONES (of the stops given and the packages' stops), NEXT_LEGS, GOODS_CONDITIONS}. */
    JsonObject listResponse(JsonObject trip, List<JsonObject> pkgs, boolean loading) {
        JsonObject r = ok();
        JsonArray xs = new JsonArray(), gcs = new JsonArray();
        Set<Integer> shipments = new HashSet<>(), stops = new HashSet<>();
        if (trip != null) for (JsonObject s : list(trip, "STOPS")) stops.add(num(s, "STOP_DETAIL_INSTANCE_ID"));
        for (JsonObject p : pkgs) {
            xs.add(out(p, loading));
            stops.add(num(p, "IB_STOP_DETAIL_INSTANCE_ID"));
            shipments.add(num(p, "EM_SHIPMENT_ID"));
        }
        for (JsonObject gc : list(st.root(), "goodsConditions")) if (shipments.contains(num(gc, "EM_SHIPMENT_ID"))) gcs.add(gc);
        if (trip != null) r.add("TRIP", trip);
        r.add("PACKAGES", xs);
        r.add("MILESTONES", milestones(stops));
        r.add("NEXT_LEGS", nextLegs(pkgs));
        r.add("GOODS_CONDITIONS", gcs);
        r.add("FREIGHT_BONDS", new JsonArray());
        return r;
    }

    /** NEXT_LEGS: one per shipment of these packages that leaves on an outbound trip. */
    static JsonArray nextLegs(List<JsonObject> pkgs) {
        JsonArray legs = new JsonArray();
        Set<Integer> shipments = new HashSet<>();
        for (JsonObject p : pkgs) if (shipments.add(num(p, "EM_SHIPMENT_ID")) && num(p, "OB_TRIP_INSTANCE_ID") > 0) {
            JsonObject leg = new JsonObject();
            leg.addProperty("EM_SHIPMENT_ID", num(p, "EM_SHIPMENT_ID"));
            leg.addProperty("TRIP_INSTANCE_ID", num(p, "OB_TRIP_INSTANCE_ID"));
            leg.addProperty("TRIP_INSTANCE_IDIsNull", false);
            legs.add(leg);
        }
        return legs;
    }

    /** CrossdockRequest{TRIP_INSTANCE_ID, LOCATION_ALIAS} -> the trip at that stop and the packages it delivers there. */
    JsonObject packagesForReceiving(JsonObject req, String user) {
        JsonObject trip = st.trip(num(req, "TRIP_INSTANCE_ID"));
        if (trip == null) return error("Trip " + num(req, "TRIP_INSTANCE_ID") + " not found");
        JsonObject at = tripAt(trip, req);
        List<JsonObject> pkgs = new ArrayList<>();
        for (JsonObject s : list(at, "STOPS")) for (JsonObject sh : st.shipments(st.stop(num(s, "STOP_DETAIL_INSTANCE_ID"))))
            for (JsonObject p : list(sh, "Packages")) pkgs.add(inbound(s, sh, p));
        return listResponse(at, pkgs, false);
    }

    /** CrossdockRequest{TRIP_INSTANCE_ID, LOCATION_ALIAS} -> the trip at that stop and the packages it is to carry out. */
    JsonObject packagesForLoading(JsonObject req, String user) {
        JsonObject trip = st.trip(num(req, "TRIP_INSTANCE_ID"));
        if (trip == null) return error("Trip " + num(req, "TRIP_INSTANCE_ID") + " not found");
        List<JsonObject> pkgs = new ArrayList<>();
        for (JsonObject p : all()) if (num(p, "OB_TRIP_INSTANCE_ID") == num(trip, "TRIP_INSTANCE_ID")) pkgs.add(p);
        return listResponse(tripAt(trip, req), pkgs, true);
    }

    /** CrossdockRequest{LOCATION_AREA_ID} -> the crossdock packages in that area, not loaded. */
    JsonObject activePackagesForLocationArea(JsonObject req, String user) {
        List<JsonObject> pkgs = new ArrayList<>();
        for (JsonObject p : list(st.root(), "xdockPackages"))
            if (num(p, "LOCATION_AREA_ID") == num(req, "LOCATION_AREA_ID") && num(p, "LOADED_MILESTONE_ID") <= 0) pkgs.add(p);
        return listResponse(null, pkgs, false);
    }

    /** CrossdockRequest{PACKAGES (each with the LOCATION_AREA_ID it moves to)} -> moves the crossdock packages there. */
    JsonObject stagePackages(JsonObject req, String user) {
        JsonArray out = new JsonArray();
        for (JsonObject q : list(req, "PACKAGES")) {
            JsonObject p = st.xdockPackage(q);
            if (p == null) return error("Package " + str(q, "PACKAGE_LABEL") + " not found");
            p.addProperty("LOCATION_AREA_ID", num(q, "LOCATION_AREA_ID"));
            p.addProperty("LAST_UPDATE_SOURCE", user);
            out.add(out(p, false));
        }
        JsonObject r = ok(); r.add("PACKAGES", out);
        return r;
    }

    /** The request's packages, or an error naming those that nobody knows. */
    List<JsonObject> requested(JsonObject req, JsonObject[] error) {
        List<JsonObject> l = new ArrayList<>();
        JsonArray msgs = new JsonArray();
        for (JsonObject q : list(req, "PACKAGES")) {
            JsonObject found = null;
            for (JsonObject p : all()) if (num(q, "EM_SHIPMENT_PACKAGE_ID") > 0 ? num(p, "EM_SHIPMENT_PACKAGE_ID") == num(q, "EM_SHIPMENT_PACKAGE_ID")
                    : same(str(p, "PACKAGE_LABEL"), str(q, "PACKAGE_LABEL"))) found = p;
            if (found == null) {
                JsonObject m = new JsonObject();
                m.addProperty("MESSAGE", "Package not found");
                m.addProperty("PACKAGE_LABEL", str(q, "PACKAGE_LABEL"));
                msgs.add(m);
            }
            l.add(found);
        }
        if (msgs.size() > 0) { error[0] = error("Packages not found"); error[0].add("MESSAGES", msgs); }
        return l;
    }

    /** Puts a package in the crossdock (once). */
    JsonObject keep(JsonObject p) {
        if (st.xdockPackage(p) == null) st.array("xdockPackages").add(p);
        return p;
    }

    /** CrossdockRequest{PACKAGES (each with the LOCATION_AREA_ID it was scanned into), LOCATION_AREA_ID} -> receives them (or undoes it). */
    JsonObject receive(JsonObject req, String user, boolean on) {
        JsonObject[] err = new JsonObject[1];
        List<JsonObject> found = requested(req, err);
        if (err[0] != null) return err[0];
        List<JsonObject> asked = list(req, "PACKAGES");
        JsonArray out = new JsonArray();
        for (int i = 0; i < found.size(); i++) {
            JsonObject p = found.get(i), q = asked.get(i);
            if (on) {
                if (num(p, "MILESTONE_INSTANCE_ID") <= 0) p.addProperty("MILESTONE_INSTANCE_ID", st.nextId());
                p.addProperty("LOCATION_AREA_ID", num(q, "LOCATION_AREA_ID") > 0 ? num(q, "LOCATION_AREA_ID") : num(req, "LOCATION_AREA_ID"));
                p.addProperty("QUARANTINE_REASON_CODE_ID", num(q, "QUARANTINE_REASON_CODE_ID"));
                p.addProperty("EVENT_DATETIME", now());
                keep(p); // listed once complete: tests read the state while the server writes it
            } else {
                st.array("xdockPackages").remove(p);
                p.remove("MILESTONE_INSTANCE_ID");
                p.remove("LOCATION_AREA_ID");
            }
            p.addProperty("LAST_UPDATE_SOURCE", user);
            out.add(out(p, false));
        }
        JsonObject r = ok(); r.add("PACKAGES", out);
        return r;
    }

    /** CrossdockRequest{TRIP_INSTANCE_ID (or SHIPMENT_ROUTING.TRIP_INSTANCE_ID), PACKAGES} -> loads them onto the trip (or unloads). */
    JsonObject load(JsonObject req, String user, boolean on) {
        JsonObject[] err = new JsonObject[1];
        List<JsonObject> found = requested(req, err);
        if (err[0] != null) return err[0];
        int tripId = num(req, "TRIP_INSTANCE_ID") > 0 ? num(req, "TRIP_INSTANCE_ID") : num(obj(req, "SHIPMENT_ROUTING"), "TRIP_INSTANCE_ID");
        JsonArray out = new JsonArray();
        for (JsonObject p : found) {
            if (on) {
                keep(p);
                if (num(p, "LOADED_MILESTONE_ID") <= 0) p.addProperty("LOADED_MILESTONE_ID", st.nextId());
                p.addProperty("LOADED_TRIP_INSTANCE_ID", tripId);
                p.addProperty("LOCATION_AREA_ID", 1);
            } else {
                p.remove("LOADED_MILESTONE_ID");
                p.remove("LOADED_TRIP_INSTANCE_ID");
            }
            p.addProperty("LAST_UPDATE_SOURCE", user);
            out.add(out(p, true));
        }
        JsonObject r = ok(); r.add("PACKAGES", out);
        return r;
    }

    /** CrossdockRequest{STOP_DETAIL_INSTANCE_ID} -> verifies the stop's receipt (341) or load (342), or cancels that. */
    JsonObject verify(JsonObject req, int type, boolean on) {
        int stopId = num(req, "STOP_DETAIL_INSTANCE_ID");
        JsonObject trip = st.tripOfStop(stopId);
        if (trip == null) return error("Stop " + stopId + " not found");
        JsonArray ms = st.array("milestones");
        for (int i = ms.size() - 1; i >= 0; i--) {
            JsonObject m = ms.get(i).getAsJsonObject();
            if (num(m, "TMS_ENTITY_ID") == stopId && num(m, "MILESTONE_TYPE_ID") == type) ms.remove(i);
        }
        if (on) {
            int remaining = 0;
            for (JsonObject p : all()) {
                boolean mine = type == 341 ? num(p, "IB_STOP_DETAIL_INSTANCE_ID") == stopId : num(p, "OB_TRIP_INSTANCE_ID") == num(trip, "TRIP_INSTANCE_ID");
                int q = num(p, "QUARANTINE_REASON_CODE_ID");
                if (mine && num(p, type == 341 ? "MILESTONE_INSTANCE_ID" : "LOADED_MILESTONE_ID") <= 0 && q != 101703 && q != 139) remaining++;
            }
            if (remaining > 0) return error(remaining + " packages remaining");
            JsonObject m = new JsonObject();
            m.addProperty("MILESTONE_INSTANCE_ID", st.nextId());
            m.addProperty("MILESTONE_TYPE_ID", type);
            m.addProperty("TMS_ENTITY_ID", stopId);
            m.addProperty("TMS_ENTITY_TYPE_ID", STOP_TYPE);
            m.addProperty("PROCESS_STATE_TYPE_ID", 100001);
            ms.add(m);
        }
        JsonObject r = ok();
        r.add("MILESTONES", milestones(Collections.singleton(stopId)));
        JsonObject msg = new JsonObject();
        msg.addProperty("MESSAGE", (type == 341 ? "Receipt" : "Load") + (on ? " verified" : " verification cancelled"));
        JsonArray msgs = new JsonArray(); msgs.add(msg);
        r.add("MESSAGES", msgs);
        return r;
    }

    /**
     * CrossdockRequest{TRIP_INSTANCE_ID, PACKAGES} -> puts the packages' shipments on the trip, ACTION "ADD"; when all
     * are on it already (or for RemoveShipmentsFromTrip) takes them off, "REMOVE". Returns the shipments' packages.
     */
    JsonObject shipmentsOnTrip(JsonObject req, boolean add) {
        JsonObject[] err = new JsonObject[1];
        List<JsonObject> found = requested(req, err);
        if (err[0] != null) return err[0];
        int tripId = num(req, "TRIP_INSTANCE_ID");
        boolean allOn = true;
        Set<Integer> shipments = new HashSet<>();
        for (JsonObject p : found) { allOn &= num(p, "OB_TRIP_INSTANCE_ID") == tripId; shipments.add(num(p, "EM_SHIPMENT_ID")); }
        boolean on = add && !allOn;
        List<JsonObject> moved = new ArrayList<>();
        for (JsonObject p : all()) if (shipments.contains(num(p, "EM_SHIPMENT_ID"))) {
            if (on) p.addProperty("OB_TRIP_INSTANCE_ID", tripId); else p.remove("OB_TRIP_INSTANCE_ID");
            moved.add(p);
        }
        for (JsonObject s : st.stops()) for (JsonObject sh : st.shipments(s)) if (shipments.contains(num(sh, "EM_SHIPMENT_ID"))) {
            if (on) sh.addProperty("OB_TRIP_INSTANCE_ID", tripId); else sh.remove("OB_TRIP_INSTANCE_ID");
        }
        JsonObject r = listResponse(null, moved, true);
        r.addProperty("ACTION", on ? "ADD" : "REMOVE");
        return r;
    }

    // ---- blind receipts: {BLIND_RECEIPT_ID, CONVEYANCE_ID_NBR, LOCATION_ALIAS, STATUS, PACKAGES} ----

    JsonObject blindReceipt(JsonObject req) {
        for (JsonObject b : list(st.root(), "blindReceipts")) if (num(b, "BLIND_RECEIPT_ID") == num(req, "BLIND_RECEIPT_ID")) return b;
        return null;
    }

    JsonObject blindResponse(JsonObject b) {
        JsonObject r = ok(), copy = b.deepCopy();
        copy.remove("PACKAGES");
        JsonArray one = new JsonArray(); one.add(copy);
        r.add("BLIND_RECEIPT", one);
        r.add("PACKAGES", arr(b, "PACKAGES").deepCopy());
        return r;
    }

    /** CrossdockRequest{CONVEYANCE_ID_NUMBER, LOCATION_ALIAS} -> a new active blind receipt. */
    JsonObject createBlindReceipt(JsonObject req, String user) {
        if (str(req, "CONVEYANCE_ID_NUMBER") == null || str(req, "CONVEYANCE_ID_NUMBER").isEmpty()) return error("Conveyance id required");
        JsonObject b = new JsonObject();
        b.addProperty("BLIND_RECEIPT_ID", st.nextId());
        b.addProperty("CONVEYANCE_ID_NBR", str(req, "CONVEYANCE_ID_NUMBER"));
        b.addProperty("LOCATION_ALIAS", str(req, "LOCATION_ALIAS"));
        b.addProperty("STATUS", "ACTIVE");
        b.add("PACKAGES", new JsonArray());
        st.array("blindReceipts").add(b);
        return blindResponse(b);
    }

    /** CrossdockRequest{LOCATION_ALIAS} -> BLIND_RECEIPT: the active blind receipts there. */
    JsonObject activeBlindReceipts(JsonObject req, String user) {
        JsonArray a = new JsonArray();
        for (JsonObject b : list(st.root(), "blindReceipts"))
            if ("ACTIVE".equals(str(b, "STATUS")) && (str(req, "LOCATION_ALIAS") == null || same(str(b, "LOCATION_ALIAS"), str(req, "LOCATION_ALIAS")))) {
                JsonObject c = b.deepCopy(); c.remove("PACKAGES"); a.add(c);
            }
        JsonObject r = ok(); r.add("BLIND_RECEIPT", a);
        return r;
    }

    static String label(JsonObject p) { return str(p, "PACKAGE_LABEL") != null ? str(p, "PACKAGE_LABEL") : str(p, "MASTER_LABEL"); }

    /** CrossdockRequest{BLIND_RECEIPT_ID, LOCATION_AREA_ID, PACKAGES} -> adds the labels to the receipt (or removes them). */
    JsonObject blindReceive(JsonObject req, boolean on) {
        JsonObject b = blindReceipt(req);
        if (b == null || !"ACTIVE".equals(str(b, "STATUS"))) return error("Blind receipt " + num(req, "BLIND_RECEIPT_ID") + " is not active");
        JsonArray pkgs = arr(b, "PACKAGES");
        for (JsonObject q : list(req, "PACKAGES")) {
            for (int i = pkgs.size() - 1; i >= 0; i--) if (same(label(pkgs.get(i).getAsJsonObject()), label(q))) pkgs.remove(i);
            if (on) {
                JsonObject p = q.deepCopy();
                p.addProperty("LOCATION_AREA_ID", num(req, "LOCATION_AREA_ID"));
                pkgs.add(out(p, false));
            }
        }
        b.add("PACKAGES", pkgs);
        return blindResponse(b);
    }

    /** CrossdockRequest{BLIND_RECEIPT_ID} -> the receipt's packages for review. */
    JsonObject blindReceiptForReview(JsonObject req, String user) {
        JsonObject b = blindReceipt(req);
        if (b == null) return error("Blind receipt " + num(req, "BLIND_RECEIPT_ID") + " not found");
        JsonObject r = blindResponse(b);
        r.add("BLIND_RECEIPT_AUDIT", new JsonArray());
        return r;
    }

    JsonObject closeBlindReceipt(JsonObject req, String status) {
        JsonObject b = blindReceipt(req);
        if (b == null || !"ACTIVE".equals(str(b, "STATUS"))) return error("Blind receipt " + num(req, "BLIND_RECEIPT_ID") + " is not active");
        b.addProperty("STATUS", status);
        return blindResponse(b);
    }

    /** CrossdockRequest{ACTION IB_VAS or OB_VAS, PACKAGES (by label or MASTER_LABEL)} -> stamps the value-added service on each package. */
    JsonObject vas(JsonObject req, String action) {
        JsonArray out = new JsonArray();
        for (JsonObject q : list(req, "PACKAGES"))
            for (JsonObject p : all())
                if (same(str(p, "PACKAGE_LABEL"), str(q, "PACKAGE_LABEL")) || str(q, "PACKAGE_LABEL") == null && same(str(p, "MASTER_LABEL"), str(q, "MASTER_LABEL"))) {
                    keep(p).addProperty(action, now());
                    out.add(out(p, action.equals("OB_VAS")));
                }
        if (out.size() == 0) return error("Packages not found");
        JsonObject r = ok(); r.add("PACKAGES", out);
        return r;
    }
}
