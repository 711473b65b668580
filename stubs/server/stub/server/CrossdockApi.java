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
        CrossdockReceivingLoadingApi.register(s, st);
        s.on("CrossdockAPI/InsertPackageGC", a::insertPackageGC);
        s.on("CrossdockAPI/DeletePackageGC", a::deletePackageGC);
        s.on("CrossdockAPI/ClearGoodsCondition", a::clearGoodsCondition);
        s.on("CrossdockAPI/ScanNotFoundOnStop", a::scanNotFoundOnStop);
        // staging, quarantine and build master
        s.on("CrossdockAPI/GetLocationArea", a::getLocationArea);
        s.on("CrossdockAPI/GetPackagesForMasterLabel", (q, u) -> a.packages(p -> same(str(p, "MASTER_LABEL"), str(first(q), "MASTER_LABEL"))));
        s.on("CrossdockAPI/GetPackagesForPackageLabel", (q, u) -> a.packages(p -> same(str(p, "PACKAGE_LABEL"), str(first(q), "PACKAGE_LABEL"))));
        s.on("CrossdockAPI/GetPackageForRecvOrStaging", (q, u) -> a.nextLegs(a.packages(p -> bool(first(q), "MASTER_LABELIsNull")
                ? same(str(p, "PACKAGE_LABEL"), str(first(q), "PACKAGE_LABEL")) : same(str(p, "MASTER_LABEL"), str(first(q), "MASTER_LABEL")))));
        s.on("CrossdockAPI/GetPackagesForShipmentsInQuarantine", a::packagesForShipmentsInQuarantine);
        s.on("CrossdockAPI/QuarantinePackages", (q, u) -> a.move(q, true));
        s.on("CrossdockAPI/RemovePackagesFromQuarantine", (q, u) -> a.move(q, false));
        s.on("CrossdockAPI/GenerateMasterLabel", a::generateMasterLabel);
        s.on("CrossdockAPI/PrintMasterLabel", a::printMasterLabel);
        s.on("CrossdockAPI/AddPackagesToMaster", (q, u) -> a.setMaster(q, true));
        s.on("CrossdockAPI/RemovePackagesFromMaster", (q, u) -> a.setMaster(q, false));
        s.on("CrossdockAPI/GetRelatedMasterAndSO", (q, u) -> a.packages(p -> str(p, "MASTER_LABEL") != null
                && same(str(p, "SHIPPING_ORDER_NUMBER"), str(st.xdockPackage(first(q)), "SHIPPING_ORDER_NUMBER"))));
        // gateway and dock sweep look-ups, delivery exceptions, door check-in/out
        s.on("CrossdockAPI/GetPackagesForVAS", a::packagesForVAS);
        s.on("CrossdockAPI/GetPackagesForReceivingDeliveryExceptions", a::packagesForDeliveryExceptions);
        s.on("CrossdockAPI/DoorCheckIn", (q, u) -> a.door(q, u, true));
        s.on("CrossdockAPI/DoorCheckOut", (q, u) -> a.door(q, u, false));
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

    /**
     * CrossdockRequest{PACKAGES[0], GOODS_CONDITIONS} -> CrossdockResponse{GOODS_CONDITIONS}: stores each goods
     * condition (state "goodsConditions") on the package, with the user as author, and returns the stored ones.
     */
    JsonObject insertPackageGC(JsonObject req, String user) {
        List<JsonObject> pkgs = list(req, "PACKAGES");
        JsonArray added = new JsonArray();
        for (JsonObject gc : list(req, "GOODS_CONDITIONS")) {
            JsonObject g = gc.deepCopy();
            if (!pkgs.isEmpty()) {
                g.addProperty("EM_SHIPMENT_PACKAGE_ID", num(pkgs.get(0), "EM_SHIPMENT_PACKAGE_ID"));
                g.addProperty("EM_SHIPMENT_ID", num(pkgs.get(0), "EM_SHIPMENT_ID"));
            }
            g.addProperty("AUTHOR", user);
            st.array("goodsConditions").add(g);
            added.add(mine(g, user));
        }
        JsonObject r = ok(); r.add("GOODS_CONDITIONS", added);
        return r;
    }

    /** CrossdockRequest{GOODS_CONDITIONS} -> CrossdockResponse{GOODS_CONDITIONS}: removes the user's matching conditions. */
    JsonObject deletePackageGC(JsonObject req, String user) {
        JsonArray removed = new JsonArray();
        for (JsonObject gc : list(req, "GOODS_CONDITIONS")) {
            JsonObject stored = storedGC(gc);
            if (stored == null || !same(str(stored, "AUTHOR"), user)) return error("Goods condition not found");
            st.array("goodsConditions").remove(stored);
            removed.add(mine(stored, user));
        }
        JsonObject r = ok(); r.add("GOODS_CONDITIONS", removed);
        return r;
    }

    /**
     * CrossdockRequest{PACKAGES[0], GOODS_CONDITIONS with GOODS_CONDITION_STATUS_TYPE_ID, STATUS_COMMENTS} ->
     * CrossdockResponse{GOODS_CONDITIONS}: sets the status of each stored condition; resolved ones leave the package.
     */
    JsonObject clearGoodsCondition(JsonObject req, String user) {
        JsonArray changed = new JsonArray();
        for (JsonObject gc : list(req, "GOODS_CONDITIONS")) {
            JsonObject stored = storedGC(gc);
            if (stored == null) return error("Goods condition not found");
            stored.add("GOODS_CONDITION_STATUS_TYPE_ID", get(gc, "GOODS_CONDITION_STATUS_TYPE_ID"));
            stored.add("STATUS_COMMENTS", get(gc, "STATUS_COMMENTS") == null ? JsonNull.INSTANCE : get(gc, "STATUS_COMMENTS"));
            stored.addProperty("STATUS_COMMENTSIsNull", str(gc, "STATUS_COMMENTS") == null);
            if (num(gc, "GOODS_CONDITION_STATUS_TYPE_ID") == RESOLVED) st.array("goodsConditions").remove(stored);
            changed.add(mine(stored, user));
        }
        JsonObject r = ok(); r.add("GOODS_CONDITIONS", changed);
        return r;
    }

    /**
     * CrossdockRequest{STOP_DETAIL_INSTANCE_ID, PACKAGES} (sent through CrossdockWorker) -> BaseResponse: a package
     * scanned at the stop that no trip holds enters the crossdock (state "xdockPackages") in the area it was scanned
     * into, with its quarantine reason (139 when put in a quarantine area).
     */
    JsonObject scanNotFoundOnStop(JsonObject req, String user) {
        for (JsonObject p : list(req, "PACKAGES")) {
            if (st.packageByLabel(str(p, "PACKAGE_LABEL")) != null) return error(str(p, "PACKAGE_LABEL") + " is on a trip");
            JsonObject x = null;
            for (JsonObject k : list(st.root(), "xdockPackages")) if (same(str(k, "PACKAGE_LABEL"), str(p, "PACKAGE_LABEL"))) x = k;
            if (x == null) {
                x = new JsonObject();
                x.addProperty("EM_SHIPMENT_PACKAGE_ID", st.nextId());
                x.addProperty("PACKAGE_LABEL", str(p, "PACKAGE_LABEL"));
                st.array("xdockPackages").add(x);
            }
            x.addProperty("IB_STOP_DETAIL_INSTANCE_ID", num(req, "STOP_DETAIL_INSTANCE_ID"));
            x.addProperty("LOCATION_AREA_ID", num(p, "LOCATION_AREA_ID"));
            x.addProperty("QUARANTINE_REASON_CODE_ID", num(p, "QUARANTINE_REASON_CODE_ID"));
            x.addProperty("LAST_UPDATE_SOURCE", user);
            x.addProperty("EVENT_DATETIME", now());
        }
        return ok();
    }

    // ---- staging, quarantine and build master: crossdock packages at location areas (state "xdockPackages",
    // MBLXDockPkg fields; LOCATION_AREA_ID is the area it sits in, MASTER_LABEL the master it is on) ----

    /** CrossdockRequest{ENTITY_ID} -> CrossdockResponse{LOCATION_AREA}: the areas of that location. */
    JsonObject getLocationArea(JsonObject req, String user) {
        JsonObject loc = st.locationByEntity(num(req, "ENTITY_ID"));
        if (loc == null) return error("Location " + num(req, "ENTITY_ID") + " not found");
        JsonObject r = ok(); r.add("LOCATION_AREA", arr(loc, "LOCATION_AREAS").deepCopy());
        return r;
    }

    /** -> CrossdockResponse{PACKAGES, MILESTONES}: the crossdock packages that match, as MBLXDockPkg with their area. */
    JsonObject packages(java.util.function.Predicate<JsonObject> match) {
        JsonArray out = new JsonArray();
        for (JsonObject p : list(st.root(), "xdockPackages")) if (match.test(p)) out.add(out(p));
        JsonObject r = ok(); r.add("PACKAGES", out); r.add("MILESTONES", new JsonArray());
        return r;
    }

    /** Adds NEXT_LEGS to a packages response: the outbound trip of each returned package that has one. */
    JsonObject nextLegs(JsonObject r) {
        r.add("NEXT_LEGS", CrossdockReceivingLoadingApi.nextLegs(list(r, "PACKAGES")));
        return r;
    }

    /** {LOCATION_AREA_ID} -> {PACKAGES}: all packages of the shipments that have a quarantined package in that area. */
    JsonObject packagesForShipmentsInQuarantine(JsonObject req, String user) {
        Set<Integer> shipments = new HashSet<>();
        for (JsonObject p : list(st.root(), "xdockPackages"))
            if (num(p, "LOCATION_AREA_ID") == num(req, "LOCATION_AREA_ID") && str(p, "QUARANTINE_EVENT_DATETIME") != null) shipments.add(num(p, "EM_SHIPMENT_ID"));
        return packages(p -> shipments.contains(num(p, "EM_SHIPMENT_ID")));
    }

    /** QuarantinePackages / RemovePackagesFromQuarantine: {PACKAGES[]{PACKAGE_LABEL, LOCATION_AREA_ID (the new area)[,
     * QUARANTINE_REASON_CODE_ID]}} -> {PACKAGES}: each package moves to its area; quarantine true stamps the reason and date, false clears them. */
    JsonObject move(JsonObject req, boolean quarantine) {
        for (JsonObject q : list(req, "PACKAGES")) {
            if (st.xdockPackage(q) == null) return error("Package " + str(q, "PACKAGE_LABEL") + " not found");
            if (st.area(num(q, "LOCATION_AREA_ID")) == null) return error("Location area " + num(q, "LOCATION_AREA_ID") + " not found");
        }
        JsonArray out = new JsonArray();
        for (JsonObject q : list(req, "PACKAGES")) {
            JsonObject p = st.xdockPackage(q);
            p.addProperty("LOCATION_AREA_ID", num(q, "LOCATION_AREA_ID"));
            if (quarantine) {
                p.addProperty("QUARANTINE_REASON_CODE_ID", num(q, "QUARANTINE_REASON_CODE_ID"));
                p.addProperty("QUARANTINE_EVENT_DATETIME", now());
            } else {
                p.remove("QUARANTINE_REASON_CODE_ID");
                p.remove("QUARANTINE_EVENT_DATETIME");
            }
            out.add(out(p));
        }
        JsonObject r = ok(); r.add("PACKAGES", out);
        return r;
    }

    /** {LOCATION_AREA_ID, PRINTED_LABEL_TYPE, PRINT_LABEL} -> {PACKAGES[]{MASTER_LABEL}, MASTER_LABEL_ZPL}: a new master label
     * ("ML" + next id) at that area; PRINT_LABEL "Y" also queues it on the network printer (state "printJobs"). */
    JsonObject generateMasterLabel(JsonObject req, String user) {
        if (st.area(num(req, "LOCATION_AREA_ID")) == null) return error("Location area " + num(req, "LOCATION_AREA_ID") + " not found");
        JsonObject m = new JsonObject();
        m.addProperty("MASTER_LABEL", "ML" + st.nextId());
        m.addProperty("LOCATION_AREA_ID", num(req, "LOCATION_AREA_ID"));
        m.addProperty("PRINTED_LABEL_TYPE", str(req, "PRINTED_LABEL_TYPE"));
        st.array("masterLabels").add(m);
        return label(m, str(req, "PRINT_LABEL"));
    }

    /** {PRINT_LABEL, PACKAGES[0].MASTER_LABEL} -> {PACKAGES, MASTER_LABEL_ZPL} of a known master label (reprint). */
    JsonObject printMasterLabel(JsonObject req, String user) {
        String label = str(first(req), "MASTER_LABEL");
        for (JsonObject m : list(st.root(), "masterLabels")) if (same(str(m, "MASTER_LABEL"), label)) return label(m, str(req, "PRINT_LABEL"));
        for (JsonObject p : list(st.root(), "xdockPackages")) if (same(str(p, "MASTER_LABEL"), label)) return label(p, str(req, "PRINT_LABEL"));
        return error("Master " + label + " not found");
    }

    /** {PACKAGES[]{PACKAGE_LABEL[, MASTER_LABEL]}} -> {PACKAGES}: add puts each package on its MASTER_LABEL, remove takes it off. */
    JsonObject setMaster(JsonObject req, boolean add) {
        for (JsonObject q : list(req, "PACKAGES")) if (st.xdockPackage(q) == null) return error("Package " + str(q, "PACKAGE_LABEL") + " not found");
        JsonArray out = new JsonArray();
        for (JsonObject q : list(req, "PACKAGES")) {
            JsonObject p = st.xdockPackage(q);
            if (add) p.addProperty("MASTER_LABEL", str(q, "MASTER_LABEL")); else p.remove("MASTER_LABEL");
            out.add(out(p));
        }
        JsonObject r = ok(); r.add("PACKAGES", out);
        return r;
    }

    private JsonObject label(JsonObject master, String print) {
        String zpl = "^XA^FO50,50^BCN,100,Y,N,N^FD" + str(master, "MASTER_LABEL") + "^FS^XZ";
        if ("Y".equals(print)) { JsonObject job = new JsonObject(); job.addProperty("LOCATION_AREA_ID", num(master, "LOCATION_AREA_ID")); job.addProperty("ZPL", zpl); st.array("printJobs").add(job); }
        JsonObject p = new JsonObject();
        p.addProperty("MASTER_LABEL", str(master, "MASTER_LABEL")); p.addProperty("MASTER_LABELIsNull", false);
        p.addProperty("LOCATION_AREA_ID", num(master, "LOCATION_AREA_ID")); p.addProperty("LOCATION_AREA_IDIsNull", false);
        JsonArray pkgs = new JsonArray(); pkgs.add(p);
        JsonObject r = ok(); r.add("PACKAGES", pkgs); r.addProperty("MASTER_LABEL_ZPL", zpl);
        return r;
    }

    /** A stored package as MBLXDockPkg: its area's code and name, and the IsNull flag of every field that has a value. */
    private JsonObject out(JsonObject p) {
        JsonObject o = p.deepCopy(), a = st.area(num(p, "LOCATION_AREA_ID"));
        if (a != null) { o.addProperty("LOCATION_AREA_CODE", str(a, "LOCATION_AREA_CODE")); o.addProperty("LOCATION_AREA_NAME", str(a, "LOCATION_AREA_NAME")); }
        for (String k : new ArrayList<>(o.keySet())) o.addProperty(k + "IsNull", false);
        return o;
    }

    private static JsonObject first(JsonObject req) { List<JsonObject> l = list(req, "PACKAGES"); return l.isEmpty() ? null : l.get(0); }

    // ---- gateway and dock sweep look-ups, delivery exceptions and door check-in/out. A door visit is in state
    // "doorCheckIns": {TRIP_INSTANCE_ID, DOOR_LOCATION_AREA_ID, LOADING_LOCATION_AREA_ID, LOCATION_AREA_FUNCTION_TYPE_ID,
    // AUTHOR, CHECK_IN_DATETIME[, CHECK_OUT_DATETIME]} ----

    /**
     * CrossdockRequest{ACTION, PACKAGES[0]{MASTER_LABEL with MASTER_SCANNED "Y", else PACKAGE_LABEL}} -> {PACKAGES,
     * GOODS_CONDITIONS}: the crossdock's packages of that master or label, else the package that a trip's stop delivers.
     */
    JsonObject packagesForVAS(JsonObject req, String user) {
        String field = "Y".equals(str(first(req), "MASTER_SCANNED")) ? "MASTER_LABEL" : "PACKAGE_LABEL", label = str(first(req), field);
        JsonObject r = packages(p -> same(str(p, field), label)), pkg = st.packageByLabel(label), sh = st.shipmentOfPackage(label);
        if (arr(r, "PACKAGES").size() == 0 && field.equals("PACKAGE_LABEL") && pkg != null) {
            JsonObject x = new JsonObject();
            x.addProperty("EM_SHIPMENT_ID", num(sh, "EM_SHIPMENT_ID"));
            x.addProperty("EM_SHIPMENT_PACKAGE_ID", num(pkg, "EM_SHIPMENT_PACKAGE_ID"));
            x.addProperty("PACKAGE_LABEL", str(pkg, "PACKAGE_LABEL"));
            x.addProperty("ULTIMATE_DEST_ALIAS", str(sh, "SHIPTO_ALIAS"));
            x.addProperty("IB_STOP_DETAIL_INSTANCE_ID", num(st.stopOfPackage(label), "STOP_DETAIL_INSTANCE_ID"));
            arr(r, "PACKAGES").add(out(x));
        }
        if (arr(r, "PACKAGES").size() == 0) return error(label + " not found");
        Set<Integer> shipments = new HashSet<>();
        for (JsonObject p : list(r, "PACKAGES")) shipments.add(num(p, "EM_SHIPMENT_ID"));
        JsonArray gcs = new JsonArray();
        for (JsonObject gc : list(st.root(), "goodsConditions")) if (shipments.contains(num(gc, "EM_SHIPMENT_ID"))) gcs.add(gc);
        r.add("GOODS_CONDITIONS", gcs);
        return r;
    }

    /** CrossdockRequest{TRIP_INSTANCE_ID} -> {TRIP, PACKAGES}: the packages loaded on the trip, to be received back. */
    JsonObject packagesForDeliveryExceptions(JsonObject req, String user) {
        JsonObject trip = st.trip(num(req, "TRIP_INSTANCE_ID"));
        if (trip == null) return error("Trip " + num(req, "TRIP_INSTANCE_ID") + " not found");
        JsonObject r = packages(p -> num(p, "LOADED_TRIP_INSTANCE_ID") == num(trip, "TRIP_INSTANCE_ID"));
        r.add("TRIP", trip.deepCopy());
        return r;
    }

    /**
     * CrossdockRequest{SHIPMENT_ROUTING{TRIP_INSTANCE_ID, DOOR_LOCATION_AREA_ID, LOADING_LOCATION_AREA_ID},
     * LOCATION_AREA_FUNCTION_TYPE_ID} -> BaseResponse: check-in opens a visit of the trip at a check-in door, check-out
     * closes the trip's open visit.
     */
    JsonObject door(JsonObject req, String user, boolean in) {
        JsonObject routing = obj(req, "SHIPMENT_ROUTING"), open = null;
        int tripId = num(routing, "TRIP_INSTANCE_ID");
        if (st.trip(tripId) == null) return error("Trip " + tripId + " not found");
        for (JsonObject v : list(st.root(), "doorCheckIns")) if (num(v, "TRIP_INSTANCE_ID") == tripId && str(v, "CHECK_OUT_DATETIME") == null) open = v;
        if (!in) {
            if (open == null) return error("Trip " + tripId + " is not checked in");
            open.addProperty("CHECK_OUT_DATETIME", now());
            return ok();
        }
        if (open != null) return error("Trip " + tripId + " is already checked in");
        JsonObject door = st.area(num(routing, "DOOR_LOCATION_AREA_ID"));
        if (door == null || num(door, "LOCATION_AREA_FUNCTION_TYPE_ID") != 100009) return error("Location area " + num(routing, "DOOR_LOCATION_AREA_ID") + " is not a dock door");
        JsonObject v = new JsonObject();
        v.addProperty("TRIP_INSTANCE_ID", tripId);
        for (String k : new String[]{"DOOR_LOCATION_AREA_ID", "LOADING_LOCATION_AREA_ID"}) v.addProperty(k, num(routing, k));
        v.addProperty("LOCATION_AREA_FUNCTION_TYPE_ID", num(req, "LOCATION_AREA_FUNCTION_TYPE_ID"));
        v.addProperty("AUTHOR", user);
        v.addProperty("CHECK_IN_DATETIME", now());
        st.array("doorCheckIns").add(v);
        return ok();
    }

    // ---- helpers for crossdock endpoints ----

    /** GoodsConditionsStatusType.RESOLVED */
    static final int RESOLVED = 100001;

    /** The stored goods condition of the same package, code and comment, or null. */
    JsonObject storedGC(JsonObject gc) {
        for (JsonElement e : st.array("goodsConditions")) {
            JsonObject g = e.getAsJsonObject();
            if (num(g, "EM_SHIPMENT_PACKAGE_ID") == num(gc, "EM_SHIPMENT_PACKAGE_ID")
                    && num(g, "DISCREPANCY_STATUS_CODE_ID") == num(gc, "DISCREPANCY_STATUS_CODE_ID")
                    && Objects.equals(str(g, "COMMENTS"), str(gc, "COMMENTS"))) return g;
        }
        return null;
    }

    /** A copy of a goods condition as the user sees it: IS_MINE when the user is its author. */
    static JsonObject mine(JsonObject gc, String user) {
        JsonObject g = gc.deepCopy();
        g.addProperty("IS_MINE", same(str(gc, "AUTHOR"), user));
        return g;
    }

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
