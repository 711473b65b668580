// Stand-in for the app's REST service, not the real server: CrossdockAPI endpoints, computed from
// State. Add further CrossdockAPI endpoints here: one s.on(...) line in register plus a method.
package stub.server;

import com.google.gson.*;
import java.util.*;
import static stub.server.StandInServer.*;
import static stub.server.StandInServer.J.*;

class CrossdockApi {
    private final State st;
    private CrossdockApi(State st) { this.st = st; }

    static void register(StandInServer s, State st) {
        CrossdockApi a = new CrossdockApi(st);
        s.on("CrossdockAPI/GetShipmentsToBeReceivedForStop", a::getShipmentsToBeReceivedForStop);
        s.on("CrossdockAPI/ReceiveShipmentsForStop", a::receiveShipmentsForStop);
        s.on("CrossdockAPI/GetPackagesForReceiving", a::packagesForReceiving);
        s.on("CrossdockAPI/GetPackagesForLoading", a::packagesForLoading);
        s.on("CrossdockAPI/GetActivePackagesForLocationArea", a::activePackagesForLocationArea);
        s.on("CrossdockAPI/ReceivePackages", (r, u) -> a.receive(r, u, true));
        s.on("CrossdockAPI/CancelReceivedPackages", (r, u) -> a.receive(r, u, false));
        s.on("CrossdockAPI/LoadPackages", (r, u) -> a.load(r, u, true));
        s.on("CrossdockAPI/CancelLoadedPackages", (r, u) -> a.load(r, u, false));
        s.on("CrossdockAPI/StagePackages", a::stagePackages);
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
    }

    /**
     * ShipmentReceiptRequest{BUSINESS_UNIT_ID, LOCATION_ALIAS, TRIP_INSTANCE_ID | PACKAGE_LABEL, DATE_BEGIN, DATE_END}
     * -> ShipmentReceiptResponse{Trips}: trips of the BU with a stop at the alias (by id, or holding the label
     * and starting within the dates); each trip carries only that stop, with its shipments still to be received.
     */
    JsonObject getShipmentsToBeReceivedForStop(JsonObject req, String user) {
        int tripId = num(req, "TRIP_INSTANCE_ID");
        String label = str(req, "PACKAGE_LABEL"), from = day(req, "DATE_BEGIN"), to = day(req, "DATE_END");
        JsonArray trips = new JsonArray();
        for (JsonElement e : st.trips()) {
            JsonObject t = e.getAsJsonObject();
            if (num(t, "BUSINESS_UNIT_ID") != num(req, "BUSINESS_UNIT_ID")) continue;
            JsonObject stop = null;
            for (JsonObject s : list(t, "STOPS")) if (same(str(s, "LOCATION_ALIAS"), str(req, "LOCATION_ALIAS"))) stop = s;
            if (stop == null) continue;
            if (tripId > 0 ? num(t, "TRIP_INSTANCE_ID") != tripId
                    : !hasLabel(stop, label) || !inDates(day(t, "SCHED_START_DATETIME"), from, to)) continue;
            JsonObject copy = t.deepCopy(), s = stop.deepCopy();
            JsonArray open = new JsonArray();
            for (JsonObject sh : list(s, "DELIVERY_SHIPMENTS")) if (!allReceived(sh)) open.add(sh);
            s.add("DELIVERY_SHIPMENTS", open);
            JsonArray stops = new JsonArray(); stops.add(s);
            copy.add("STOPS", stops);
            trips.add(copy);
        }
        JsonObject r = ok(); r.add("Trips", trips);
        return r;
    }

    /**
     * StopArriveDepartDoc{arriveDoc, departDoc, deliveryDoc{STOP_DETAIL_INSTANCE_ID, Shipments, Audits...}} ->
     * BaseResponse: stores the stop's arrival/departure times and each package's scanned time as sent.
     */
    JsonObject receiveShipmentsForStop(JsonObject req, String user) {
        JsonObject delivery = obj(req, "deliveryDoc"), arrive = obj(req, "arriveDoc"), depart = obj(req, "departDoc");
        JsonObject stop = st.stop(num(delivery, "STOP_DETAIL_INSTANCE_ID"));
        if (stop == null) return error("Stop " + num(delivery, "STOP_DETAIL_INSTANCE_ID") + " not found");
        if (str(arrive, "ACTUAL_ARRIVAL_DATETIME") != null) setDate(stop, "ACTUAL_ARRV_DATETIME", str(arrive, "ACTUAL_ARRIVAL_DATETIME"));
        if (str(depart, "ACTUAL_DEPARTURE_DATETIME") != null) setDate(stop, "ACTUAL_DEPART_DATETIME", str(depart, "ACTUAL_DEPARTURE_DATETIME"));
        for (JsonObject sh : list(delivery, "Shipments"))
            for (JsonObject p : list(sh, "Packages")) {
                JsonObject mine = st.packageByLabel(str(p, "PACKAGE_LABEL"));
                if (mine == null) continue;
                boolean scanned = get(p, "PACKAGE_SCANNED_DATETIMEIsNull") != null && !bool(p, "PACKAGE_SCANNED_DATETIMEIsNull");
                setDate(mine, "PACKAGE_SCANNED_DATETIME", scanned ? (str(p, "PACKAGE_SCANNED_DATETIME") != null ? str(p, "PACKAGE_SCANNED_DATETIME") : now()) : null);
            }
        for (JsonObject a : list(delivery, "Audits")) st.array("audits").add(a);
        return ok();
    }

    // ---- crossdock package state (ReceivingLoadingActivity's modes) ----
    // A crossdock package is a package of a trip's stop (trips/STOPS/DELIVERY_SHIPMENTS/Packages). Its crossdock
    // state lives on it: RECEIVED_MILESTONE_ID, LOADED_MILESTONE_ID, LOCATION_AREA_ID, QUARANTINE_REASON_CODE_ID,
    // LAST_UPDATE_SOURCE; a shipment's outbound trip is its OB_TRIP_INSTANCE_ID. Milestones (341 receipt verified,
    // 342 load verified, on a stop) are kept in array("milestones"), goods conditions in array("goodsConditions").

    static final int STOP_TYPE = 2, SHIPMENT_TYPE = 3;

    /** A package with its shipment and inbound stop. */
    static final class P { JsonObject pkg, sh, stop; P(JsonObject p, JsonObject sh, JsonObject st) { pkg = p; this.sh = sh; stop = st; } }

    List<P> all() {
        List<P> l = new ArrayList<>();
        for (JsonObject s : st.stops()) for (JsonObject sh : st.shipments(s)) for (JsonObject p : list(sh, "Packages")) l.add(new P(p, sh, s));
        return l;
    }

    /** The request's packages found in the state, by id or label (null where unknown). */
    List<P> requested(JsonObject req) {
        List<P> l = new ArrayList<>();
        for (JsonObject rp : list(req, "PACKAGES")) {
            P found = null;
            for (P p : all()) if ((num(rp, "EM_SHIPMENT_PACKAGE_ID") > 0 && num(rp, "EM_SHIPMENT_PACKAGE_ID") == num(p.pkg, "EM_SHIPMENT_PACKAGE_ID"))
                    || same(str(rp, "PACKAGE_LABEL"), str(p.pkg, "PACKAGE_LABEL"))) found = p;
            l.add(found);
        }
        return l;
    }

    /** Location area by id from the locations' areas; id 1 is the truck of a trip. */
    JsonObject area(int id) {
        for (JsonElement l : st.locations()) for (JsonObject a : list(l.getAsJsonObject(), "LOCATION_AREAS")) if (num(a, "LOCATION_AREA_ID") == id) return a;
        return null;
    }

    void place(JsonObject pkg, int areaId, String areaName) {
        JsonObject a = area(areaId);
        pkg.addProperty("LOCATION_AREA_ID", areaId);
        pkg.addProperty("LOCATION_AREA_NAME", a != null ? str(a, "LOCATION_AREA_NAME") : areaName);
        pkg.addProperty("LOCATION_AREA_CODE", a != null ? str(a, "LOCATION_AREA_CODE") : "Truck");
    }

    /** MBLXDockPkg of a package; its MILESTONE_INSTANCE_ID is the load when loading, else the receipt. */
    JsonObject xpkg(P p, boolean loading) {
        JsonObject x = new JsonObject();
        int received = num(p.pkg, "RECEIVED_MILESTONE_ID"), loaded = num(p.pkg, "LOADED_MILESTONE_ID"), ms = loading ? loaded : received;
        x.addProperty("EM_SHIPMENT_ID", num(p.sh, "EM_SHIPMENT_ID"));
        x.addProperty("EM_SHIPMENT_PACKAGE_ID", num(p.pkg, "EM_SHIPMENT_PACKAGE_ID"));
        x.addProperty("SHIPMENT_ID_NUMBER", str(p.sh, "SHIPMENT_ID_NUMBER"));
        x.addProperty("SHIPMENT_ID_NUMBERIsNull", false);
        x.addProperty("ULTIMATE_DEST_ALIAS", str(p.sh, "SHIPTO_ALIAS"));
        x.addProperty("ULTIMATE_DEST_ALIASIsNull", str(p.sh, "SHIPTO_ALIAS") == null);
        for (String f : new String[]{"PACKAGE_LABEL", "MASTER_LABEL", "LOCATION_AREA_NAME", "LOCATION_AREA_CODE", "LAST_UPDATE_SOURCE"}) {
            x.addProperty(f, str(p.pkg, f));
            x.addProperty(f + "IsNull", str(p.pkg, f) == null);
        }
        for (String f : new String[]{"LOCATION_AREA_ID", "QUARANTINE_REASON_CODE_ID", "REASON_CODE_ID"}) {
            x.addProperty(f, num(p.pkg, f));
            x.addProperty(f + "IsNull", num(p.pkg, f) <= 0);
        }
        x.addProperty("MILESTONE_INSTANCE_ID", ms);
        x.addProperty("MILESTONE_INSTANCE_IDIsNull", ms <= 0);
        x.addProperty("IB_STOP_DETAIL_INSTANCE_ID", num(p.stop, "STOP_DETAIL_INSTANCE_ID"));
        x.addProperty("IB_STOP_DETAIL_INSTANCE_IDIsNull", false);
        x.addProperty("IB_RECEIVED_MILESTONE_ID", received);
        x.addProperty("IB_RECEIVED_MILESTONE_IDIsNull", received <= 0);
        return x;
    }

    JsonArray milestones(Collection<Integer> stopIds) {
        JsonArray a = new JsonArray();
        for (JsonObject m : list(st.root(), "milestones")) if (stopIds.contains(num(m, "TMS_ENTITY_ID"))) a.add(m);
        return a;
    }

    /** The trip's stop at the request's location (else its first stop), and the trip carrying only that stop. */
    JsonObject tripAtStop(JsonObject trip, JsonObject req, JsonObject[] stopOut) {
        List<JsonObject> stops = list(trip, "STOPS");
        JsonObject stop = stops.isEmpty() ? null : stops.get(0);
        for (JsonObject s : stops) if (same(str(s, "LOCATION_ALIAS"), str(req, "LOCATION_ALIAS"))) stop = s;
        stopOut[0] = stop;
        JsonObject copy = trip.deepCopy();
        JsonArray one = new JsonArray();
        if (stop != null) one.add(stop.deepCopy());
        copy.add("STOPS", one);
        return copy;
    }

    JsonObject listResponse(JsonObject trip, List<P> pkgs, boolean loading, Set<Integer> stopIds) {
        JsonObject r = ok();
        JsonArray xs = new JsonArray(), legs = new JsonArray(), gcs = new JsonArray();
        Set<Integer> shipments = new HashSet<>();
        for (P p : pkgs) {
            xs.add(xpkg(p, loading));
            stopIds.add(num(p.stop, "STOP_DETAIL_INSTANCE_ID"));
            if (shipments.add(num(p.sh, "EM_SHIPMENT_ID")) && num(p.sh, "OB_TRIP_INSTANCE_ID") > 0) {
                JsonObject leg = new JsonObject();
                leg.addProperty("EM_SHIPMENT_ID", num(p.sh, "EM_SHIPMENT_ID"));
                leg.addProperty("TRIP_INSTANCE_ID", num(p.sh, "OB_TRIP_INSTANCE_ID"));
                leg.addProperty("TRIP_INSTANCE_IDIsNull", false);
                legs.add(leg);
            }
        }
        for (JsonObject gc : list(st.root(), "goodsConditions")) if (shipments.contains(num(gc, "EM_SHIPMENT_ID"))) gcs.add(gc);
        if (trip != null) r.add("TRIP", trip);
        r.add("PACKAGES", xs);
        r.add("MILESTONES", milestones(stopIds));
        r.add("NEXT_LEGS", legs);
        r.add("GOODS_CONDITIONS", gcs);
        r.add("FREIGHT_BONDS", new JsonArray());
        return r;
    }

    /** CrossdockRequest{TRIP_INSTANCE_ID, LOCATION_ALIAS} -> the trip (at that stop) and the packages delivered there. */
    JsonObject packagesForReceiving(JsonObject req, String user) {
        JsonObject trip = st.trip(num(req, "TRIP_INSTANCE_ID"));
        if (trip == null) return error("Trip " + num(req, "TRIP_INSTANCE_ID") + " not found");
        JsonObject[] stop = new JsonObject[1];
        JsonObject copy = tripAtStop(trip, req, stop);
        List<P> pkgs = new ArrayList<>();
        for (P p : all()) if (p.stop == stop[0]) pkgs.add(p);
        return listResponse(copy, pkgs, false, new HashSet<>());
    }

    /** CrossdockRequest{TRIP_INSTANCE_ID, LOCATION_ALIAS} -> the trip (at that stop) and the packages of the shipments it carries out. */
    JsonObject packagesForLoading(JsonObject req, String user) {
        JsonObject trip = st.trip(num(req, "TRIP_INSTANCE_ID"));
        if (trip == null) return error("Trip " + num(req, "TRIP_INSTANCE_ID") + " not found");
        JsonObject[] stop = new JsonObject[1];
        JsonObject copy = tripAtStop(trip, req, stop);
        List<P> pkgs = new ArrayList<>();
        for (P p : all()) if (num(p.sh, "OB_TRIP_INSTANCE_ID") == num(trip, "TRIP_INSTANCE_ID")) pkgs.add(p);
        Set<Integer> stops = new HashSet<>();
        if (stop[0] != null) stops.add(num(stop[0], "STOP_DETAIL_INSTANCE_ID"));
        return listResponse(copy, pkgs, true, stops);
    }

    /** CrossdockRequest{LOCATION_AREA_ID} -> received, not loaded packages standing in that area. */
    JsonObject activePackagesForLocationArea(JsonObject req, String user) {
        List<P> pkgs = new ArrayList<>();
        for (P p : all()) if (num(p.pkg, "RECEIVED_MILESTONE_ID") > 0 && num(p.pkg, "LOADED_MILESTONE_ID") <= 0
                && num(p.pkg, "LOCATION_AREA_ID") == num(req, "LOCATION_AREA_ID")) pkgs.add(p);
        return listResponse(null, pkgs, false, new HashSet<>());
    }

    JsonObject unknown(JsonObject req, List<P> found) {
        JsonObject r = error("Packages not found");
        JsonArray msgs = new JsonArray();
        List<JsonObject> asked = list(req, "PACKAGES");
        for (int i = 0; i < found.size(); i++) if (found.get(i) == null) {
            JsonObject m = new JsonObject();
            m.addProperty("MESSAGE", "Package not found");
            m.addProperty("PACKAGE_LABEL", str(asked.get(i), "PACKAGE_LABEL"));
            msgs.add(m);
        }
        r.add("MESSAGES", msgs);
        return msgs.size() == 0 ? null : r;
    }

    /** CrossdockRequest{PACKAGES (each with its LOCATION_AREA_ID), LOCATION_AREA_ID} -> receives (or undoes) them there. */
    JsonObject receive(JsonObject req, String user, boolean on) {
        List<P> found = requested(req);
        JsonObject err = unknown(req, found);
        if (err != null) return err;
        List<JsonObject> asked = list(req, "PACKAGES");
        JsonArray out = new JsonArray();
        for (int i = 0; i < found.size(); i++) {
            JsonObject pkg = found.get(i).pkg, rp = asked.get(i);
            if (on) {
                if (num(pkg, "RECEIVED_MILESTONE_ID") <= 0) pkg.addProperty("RECEIVED_MILESTONE_ID", st.nextId());
                int areaId = num(rp, "LOCATION_AREA_ID") > 0 ? num(rp, "LOCATION_AREA_ID") : num(req, "LOCATION_AREA_ID");
                place(pkg, areaId, str(rp, "LOCATION_AREA_NAME"));
                pkg.addProperty("QUARANTINE_REASON_CODE_ID", num(rp, "QUARANTINE_REASON_CODE_ID"));
                pkg.addProperty("REASON_CODE_ID", num(rp, "REASON_CODE_ID"));
            } else {
                for (String f : new String[]{"RECEIVED_MILESTONE_ID", "LOCATION_AREA_ID", "LOCATION_AREA_NAME", "LOCATION_AREA_CODE", "QUARANTINE_REASON_CODE_ID"}) pkg.remove(f);
            }
            pkg.addProperty("LAST_UPDATE_SOURCE", str(req, "AUTHOR") != null ? str(req, "AUTHOR") : user);
            out.add(xpkg(found.get(i), false));
        }
        JsonObject r = ok(); r.add("PACKAGES", out);
        return r;
    }

    /** CrossdockRequest{TRIP_INSTANCE_ID, PACKAGES} -> loads (or unloads) them onto the trip. */
    JsonObject load(JsonObject req, String user, boolean on) {
        List<P> found = requested(req);
        JsonObject err = unknown(req, found);
        if (err != null) return err;
        int tripId = num(req, "TRIP_INSTANCE_ID") > 0 ? num(req, "TRIP_INSTANCE_ID") : num(obj(req, "SHIPMENT_ROUTING"), "TRIP_INSTANCE_ID");
        JsonArray out = new JsonArray();
        for (P p : found) {
            if (on) {
                if (num(p.pkg, "LOADED_MILESTONE_ID") <= 0) p.pkg.addProperty("LOADED_MILESTONE_ID", st.nextId());
                p.pkg.addProperty("LOADED_TRIP_INSTANCE_ID", tripId);
                place(p.pkg, 1, String.valueOf(tripId));
            } else {
                p.pkg.remove("LOADED_MILESTONE_ID");
                p.pkg.remove("LOADED_TRIP_INSTANCE_ID");
            }
            p.pkg.addProperty("LAST_UPDATE_SOURCE", str(req, "AUTHOR") != null ? str(req, "AUTHOR") : user);
            out.add(xpkg(p, true));
        }
        JsonObject r = ok(); r.add("PACKAGES", out);
        return r;
    }

    /** CrossdockRequest{LOCATION_AREA_ID, PACKAGES} -> moves received packages to that area. */
    JsonObject stagePackages(JsonObject req, String user) {
        List<P> found = requested(req);
        JsonObject err = unknown(req, found);
        if (err != null) return err;
        JsonArray out = new JsonArray();
        for (P p : found) {
            place(p.pkg, num(req, "LOCATION_AREA_ID"), null);
            out.add(xpkg(p, false));
        }
        JsonObject r = ok(); r.add("PACKAGES", out);
        return r;
    }

    /** CrossdockRequest{STOP_DETAIL_INSTANCE_ID} -> verifies the receipt (341) or load (342) of the stop, or cancels it. */
    JsonObject verify(JsonObject req, int type, boolean on) {
        int stopId = num(req, "STOP_DETAIL_INSTANCE_ID");
        JsonObject stop = st.stop(stopId), trip = st.tripOfStop(stopId);
        if (stop == null) return error("Stop " + stopId + " not found");
        JsonArray ms = st.array("milestones");
        for (int i = ms.size() - 1; i >= 0; i--) {
            JsonObject m = ms.get(i).getAsJsonObject();
            if (num(m, "TMS_ENTITY_ID") == stopId && num(m, "MILESTONE_TYPE_ID") == type) ms.remove(i);
        }
        if (on) {
            int remaining = 0;
            for (P p : all()) {
                boolean mine = type == 341 ? p.stop == stop : num(p.sh, "OB_TRIP_INSTANCE_ID") == num(trip, "TRIP_INSTANCE_ID");
                int q = num(p.pkg, "QUARANTINE_REASON_CODE_ID");
                if (mine && num(p.pkg, type == 341 ? "RECEIVED_MILESTONE_ID" : "LOADED_MILESTONE_ID") <= 0 && q != 101703 && q != 139) remaining++;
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
        JsonArray msgs = new JsonArray();
        JsonObject msg = new JsonObject();
        msg.addProperty("MESSAGE", (type == 341 ? "Receipt" : "Load") + (on ? " verified" : " verification cancelled"));
        msgs.add(msg);
        r.add("MESSAGES", msgs);
        return r;
    }

    /**
     * CrossdockRequest{TRIP_INSTANCE_ID (or SHIPMENT_ROUTING.TRIP_INSTANCE_ID), PACKAGES} -> puts the packages'
     * shipments on the trip, ACTION "ADD"; when they all are on it already (or on false) takes them off, "REMOVE".
     */
    JsonObject shipmentsOnTrip(JsonObject req, boolean add) {
        List<P> found = requested(req);
        JsonObject err = unknown(req, found);
        if (err != null) return err;
        int tripId = num(req, "TRIP_INSTANCE_ID");
        boolean allOn = true;
        for (P p : found) allOn &= num(p.sh, "OB_TRIP_INSTANCE_ID") == tripId;
        boolean on = add && !allOn;
        List<P> moved = new ArrayList<>();
        for (P p : found) {
            if (on) p.sh.addProperty("OB_TRIP_INSTANCE_ID", tripId); else p.sh.remove("OB_TRIP_INSTANCE_ID");
            for (P q : all()) if (q.sh == p.sh && !moved.contains(q)) moved.add(q);
        }
        JsonObject r = listResponse(null, moved, true, new HashSet<>());
        r.addProperty("ACTION", on ? "ADD" : "REMOVE");
        return r;
    }

    // ---- blind receipts: array("blindReceipts") of {BLIND_RECEIPT_ID, CONVEYANCE_ID_NBR, STATUS, PACKAGES} ----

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

    /** CrossdockRequest{CONVEYANCE_ID_NUMBER} -> a new active blind receipt. */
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

    /** CrossdockRequest{LOCATION_ALIAS} -> the active blind receipts there. */
    JsonObject activeBlindReceipts(JsonObject req, String user) {
        JsonArray a = new JsonArray();
        for (JsonObject b : list(st.root(), "blindReceipts"))
            if ("ACTIVE".equals(str(b, "STATUS")) && (str(req, "LOCATION_ALIAS") == null || same(str(b, "LOCATION_ALIAS"), str(req, "LOCATION_ALIAS")))) {
                JsonObject c = b.deepCopy(); c.remove("PACKAGES"); a.add(c);
            }
        JsonObject r = ok(); r.add("BLIND_RECEIPT", a);
        return r;
    }

    /** CrossdockRequest{BLIND_RECEIPT_ID, LOCATION_AREA_ID, PACKAGES} -> adds (or removes) the labels on the receipt. */
    JsonObject blindReceive(JsonObject req, boolean on) {
        JsonObject b = blindReceipt(req);
        if (b == null || !"ACTIVE".equals(str(b, "STATUS"))) return error("Blind receipt " + num(req, "BLIND_RECEIPT_ID") + " is not active");
        JsonArray pkgs = arr(b, "PACKAGES");
        for (JsonObject rp : list(req, "PACKAGES")) {
            String label = str(rp, "PACKAGE_LABEL") != null ? str(rp, "PACKAGE_LABEL") : str(rp, "MASTER_LABEL");
            for (int i = pkgs.size() - 1; i >= 0; i--) {
                JsonObject p = pkgs.get(i).getAsJsonObject();
                if (same(str(p, "PACKAGE_LABEL") != null ? str(p, "PACKAGE_LABEL") : str(p, "MASTER_LABEL"), label)) pkgs.remove(i);
            }
            if (on) {
                JsonObject p = rp.deepCopy();
                place(p, num(req, "LOCATION_AREA_ID"), null);
                p.addProperty("LOCATION_AREA_NAMEIsNull", false);
                pkgs.add(p);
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

    /** CrossdockRequest{ACTION IB_VAS/OB_VAS, PACKAGES} -> records the gateway's value-added service on each package. */
    JsonObject vas(JsonObject req, String action) {
        List<P> found = requested(req);
        JsonArray out = new JsonArray();
        for (P p : found) {
            if (p == null) continue;
            p.pkg.addProperty(action, now());
            out.add(xpkg(p, action.equals("OB_VAS")));
        }
        if (found.contains(null) && out.size() == 0) return unknown(req, found);
        JsonObject r = ok(); r.add("PACKAGES", out);
        return r;
    }

    // ---- helpers for crossdock endpoints ----

    /** Sets a date field and its "IsNull" flag (null clears it). */
    static void setDate(JsonObject o, String field, String value) {
        if (value == null) o.add(field, JsonNull.INSTANCE); else o.addProperty(field, value);
        o.addProperty(field + "IsNull", value == null);
    }

    static boolean received(JsonObject pkg) {
        return str(pkg, "PACKAGE_SCANNED_DATETIME") != null && !bool(pkg, "PACKAGE_SCANNED_DATETIMEIsNull");
    }

    static boolean allReceived(JsonObject shipment) {
        for (JsonObject p : list(shipment, "Packages")) if (!received(p)) return false;
        return true;
    }

    static boolean hasLabel(JsonObject stop, String label) {
        for (JsonObject sh : list(stop, "DELIVERY_SHIPMENTS"))
            for (JsonObject p : list(sh, "Packages")) if (same(str(p, "PACKAGE_LABEL"), label)) return true;
        return false;
    }

    /** Day "yyyy-MM-dd" within [from, to]; a missing bound does not limit. */
    static boolean inDates(String day, String from, String to) {
        return day != null && (from == null || day.compareTo(from) >= 0) && (to == null || day.compareTo(to) <= 0);
    }
}
