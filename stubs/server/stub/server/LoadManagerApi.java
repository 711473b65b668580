// Stand-in for the app's REST service, not the real server: LoadManagerAPI endpoints (trip search,
// freight staging/packing, loading, containers), computed from State.
package stub.server;

import com.google.gson.*;
import java.util.*;
import java.util.function.Predicate;
import static stub.server.StandInServer.*;
import static stub.server.StandInServer.J.*;

class LoadManagerApi {
    private final State st;
    private LoadManagerApi(State st) { this.st = st; }

    static void register(StandInServer s, State st) {
        LoadManagerApi a = new LoadManagerApi(st);
        s.on("LoadManagerAPI/getTripByID", (q, u) -> a.trips(q, false, t -> num(t, "TRIP_INSTANCE_ID") == num(q, "TRIP_INSTANCE_ID")));
        s.on("LoadManagerAPI/getTripsByLocationAndDate", (q, u) -> a.trips(q, true, t -> list(t, "STOPS").stream().anyMatch(x -> same(str(x, "LOCATION_ALIAS"), str(q, "LOCATION_ALIAS")))));
        s.on("LoadManagerAPI/getTripsByRouteIDNumberAndDate", (q, u) -> a.trips(q, true, t -> same(str(t, "ROUTE_ID_NUMBER"), str(q, "ROUTE_ID_NUMBER"))));
        s.on("LoadManagerAPI/getTripsByConveyanceIDNumberAndDate", (q, u) -> a.trips(q, true, t -> same(str(t, "CONVEYANCE_ID_NUMBER"), str(q, "CONVEYANCE_ID_NUMBER"))));
        s.on("LoadManagerAPI/getTripsByMasterRouteIDNumberAndDate", (q, u) -> a.trips(q, true, t -> same(str(t, "MASTER_ROUTE_ID_NBR"), str(q, "MASTER_ROUTE_ID_NBR"))));
        s.on("LoadManagerAPI/getActiveFreightStagingPackagesForStop", a::activeForStop);
        s.on("LoadManagerAPI/initiateFreightStaging", a::initiate);
        s.on("LoadManagerAPI/insertFreightStaging", a::insertFreightStaging);
        s.on("LoadManagerAPI/getFreightStaging", (q, u) -> a.doc(a.delivery(num(q, "FREIGHT_STAGING_DELIVERY_ID")), false));
        s.on("LoadManagerAPI/releaseDelivery", (q, u) -> a.release(q, true));
        s.on("LoadManagerAPI/unreleaseDelivery", (q, u) -> a.release(q, false));
        s.on("LoadManagerAPI/movePackages", a::movePackages);
        s.on("LoadManagerAPI/removePackages", a::removePackages);
        s.on("LoadManagerAPI/insertShipment", a::insertShipment);
        s.on("LoadManagerAPI/UploadContainerShipmentVerify", a::containerShipment);
        s.on("LoadManagerAPI/UploadContainerReturnsVerify", a::containerReturns);
        s.on("LoadManagerAPI/BulkContainerAddVerify", a::containerBulkAdd);
        s.on("LoadManagerAPI/UpdateSerialNumber", a::updateSerialNumber);
    }

    /** GetTripRequest -> GetTripResponse{Trips}: trips of the BU (and customer) matching, starting within ROUTE_START_DATE_1..2 when dated. */
    JsonObject trips(JsonObject q, boolean dated, Predicate<JsonObject> match) {
        JsonArray out = new JsonArray();
        for (JsonElement e : st.trips()) {
            JsonObject t = e.getAsJsonObject();
            if (num(t, "BUSINESS_UNIT_ID") != num(q, "BUSINESS_UNIT_ID")) continue;
            if (num(q, "CUSTOMER_ID") > 0 && num(t, "CUSTOMER_ID") != num(q, "CUSTOMER_ID")) continue;
            if (dated && !CrossdockApi.inDates(day(t, "SCHED_START_DATETIME"), day(q, "ROUTE_START_DATE_1"), day(q, "ROUTE_START_DATE_2"))) continue;
            if (match.test(t)) out.add(t.deepCopy());
        }
        JsonObject r = ok(); r.add("Trips", out);
        return r;
    }

    // ---- freight staging (packing): state "freightStaging" holds deliveries
    // {FREIGHT_STAGING_DELIVERY_ID, TRIP_INSTANCE_ID, STOP_DETAIL_INSTANCE_ID, CUSTOMER_ID, BUSINESS_UNIT_ID, SHIPFROM_ALIAS, RELEASED, Packages[AdHocPackage]}

    JsonObject delivery(int id) {
        for (JsonElement e : st.freightStaging()) if (num(e.getAsJsonObject(), "FREIGHT_STAGING_DELIVERY_ID") == id) return e.getAsJsonObject();
        return null;
    }

    JsonObject deliveryForStop(int stopId, int customerId) {
        for (JsonElement e : st.freightStaging()) {
            JsonObject d = e.getAsJsonObject();
            if (num(d, "STOP_DETAIL_INSTANCE_ID") == stopId && (customerId == 0 || num(d, "CUSTOMER_ID") == customerId)) return d;
        }
        return null;
    }

    /** FreightStagingResponse{FreightStagingDoc} for a delivery (parents only: packages without a parent label). */
    JsonObject doc(JsonObject d, boolean parentOnly) {
        if (d == null) return error("Freight staging delivery not found");
        JsonObject doc = new JsonObject();
        doc.addProperty("FREIGHT_STAGING_DELIVERY_ID", num(d, "FREIGHT_STAGING_DELIVERY_ID"));
        doc.addProperty("RELEASED", bool(d, "RELEASED"));
        doc.addProperty("RELEASEDIsNull", false);
        JsonArray pk = new JsonArray();
        for (JsonObject p : list(d, "Packages")) if (!parentOnly || isBlank(str(p, "PARENT_PACKAGE_LABEL"))) pk.add(flagged(p.deepCopy()));
        doc.add("Packages", pk);
        JsonObject r = ok(); r.add("FreightStagingDoc", doc);
        return r;
    }

    /** The AdHocPackage values that have an IsNull flag. */
    private static final String[] PACKAGE_VALUES = {"PACKAGE_LABEL", "PARENT_PACKAGE_LABEL", "PACKAGE_PREAMBLE", "CONTAINER_TYPE", "MANUAL_ENTRY",
            "CONTAINMENT_TYPE_ID", "PACKAGE_TYPE_ID", "FREIGHT_STAGING_SHIPMENT_CREATED"};

    /** A sent package as a service stores it: a value sent with its IsNull flag true is not held. */
    private static void held(JsonObject p) {
        for (String k : PACKAGE_VALUES) if (bool(p, k + "IsNull")) p.remove(k);
        for (JsonObject x : list(p, "Details")) if (bool(x, "QUANTITYIsNull")) x.remove("QUANTITY");
    }

    /** A held package as a service hands it back: each IsNull flag is true exactly when that value is not held. */
    private static JsonObject flagged(JsonObject p) {
        for (String k : PACKAGE_VALUES) p.addProperty(k + "IsNull", get(p, k) == null);
        for (JsonObject x : list(p, "Details")) x.addProperty("QUANTITYIsNull", get(x, "QUANTITY") == null);
        return p;
    }

    /** FreightStagingRequest{STOP_DETAIL_INSTANCE_ID, CUSTOMER_ID, PARENT_ONLY} -> that stop's delivery doc (ErrorCode 0 and no doc when none). */
    JsonObject activeForStop(JsonObject q, String u) {
        JsonObject d = deliveryForStop(num(q, "STOP_DETAIL_INSTANCE_ID"), num(q, "CUSTOMER_ID"));
        return d == null ? ok() : doc(d, bool(q, "PARENT_ONLY"));
    }

    /** FreightStagingInitateDoc -> FreightStagingInitateResultDoc{FREIGHT_STAGING_DELIVERY_ID, RELEASED}: the stop's delivery, created on first call. */
    JsonObject initiate(JsonObject q, String u) {
        JsonObject in = obj(q, "FreightStagingInitateDoc");
        int stopId = num(in, "STOP_DETAIL_INSTANCE_ID");
        if (st.stop(stopId) == null) return error("Stop " + stopId + " not found");
        JsonObject d = deliveryForStop(stopId, num(in, "CUSTOMER_ID"));
        if (d == null) {
            d = new JsonObject();
            d.addProperty("FREIGHT_STAGING_DELIVERY_ID", st.nextId());
            for (String k : new String[]{"TRIP_INSTANCE_ID", "STOP_DETAIL_INSTANCE_ID", "CUSTOMER_ID", "BUSINESS_UNIT_ID"}) d.addProperty(k, num(in, k));
            d.addProperty("SHIPFROM_ALIAS", str(in, "SHIPFROM_ALIAS"));
            d.addProperty("RELEASED", false);
            d.add("Packages", new JsonArray());
            st.freightStaging().add(d);
        }
        JsonObject res = new JsonObject();
        res.addProperty("FREIGHT_STAGING_DELIVERY_ID", num(d, "FREIGHT_STAGING_DELIVERY_ID"));
        res.addProperty("RELEASED", bool(d, "RELEASED"));
        JsonObject r = ok(); r.add("FreightStagingInitateResultDoc", res);
        return r;
    }

    /** FreightStagingDoc{FREIGHT_STAGING_DELIVERY_ID, Packages} -> adds (or replaces by label) the packages of an unreleased delivery. */
    JsonObject insertFreightStaging(JsonObject q, String u) {
        JsonObject in = obj(q, "FreightStagingDoc");
        JsonObject d = delivery(num(in, "FREIGHT_STAGING_DELIVERY_ID"));
        if (d == null) return error("Freight staging delivery " + num(in, "FREIGHT_STAGING_DELIVERY_ID") + " not found");
        if (bool(d, "RELEASED")) return error("Delivery " + num(d, "FREIGHT_STAGING_DELIVERY_ID") + " is released");
        JsonArray pk = arr(d, "Packages");
        for (JsonObject p : list(in, "Packages")) {
            held(p);
            JsonObject old = find(pk, str(p, "PACKAGE_LABEL"));
            if (old != null) pk.remove(old);
            pk.add(p);
        }
        return doc(d, false);
    }

    /** FreightStagingRequest{FreightStagingDoc{FREIGHT_STAGING_DELIVERY_ID}} -> sets RELEASED. */
    JsonObject release(JsonObject q, boolean released) {
        JsonObject in = obj(q, "FreightStagingDoc");
        JsonObject d = delivery(in != null ? num(in, "FREIGHT_STAGING_DELIVERY_ID") : num(q, "FREIGHT_STAGING_DELIVERY_ID"));
        if (d == null) return error("Freight staging delivery not found");
        d.addProperty("RELEASED", released);
        return doc(d, false);
    }

    /** FreightStagingMovePackageDoc{FREIGHT_STAGING_DELIVERY_ID, PARENT_PACKAGE_LABEL, CHILD_PACKAGE_LABEL[]} -> re-parents the children. */
    JsonObject movePackages(JsonObject q, String u) {
        JsonObject in = obj(q, "FreightStagingMovePackageDoc");
        JsonObject d = delivery(num(in, "FREIGHT_STAGING_DELIVERY_ID"));
        if (d == null) return error("Freight staging delivery not found");
        if (bool(d, "RELEASED")) return error("Delivery " + num(d, "FREIGHT_STAGING_DELIVERY_ID") + " is released");
        String parent = str(in, "PARENT_PACKAGE_LABEL");
        if (find(arr(d, "Packages"), parent) == null) return error("Package " + parent + " not found");
        for (String c : strings(in, "CHILD_PACKAGE_LABEL")) {
            JsonObject p = find(arr(d, "Packages"), c);
            if (p == null) return error("Package " + c + " not found");
            p.addProperty("PARENT_PACKAGE_LABEL", parent);
            p.addProperty("PARENT_PACKAGE_LABELIsNull", false);
        }
        return doc(d, false);
    }

    /** FreightStagingRemoveMultiPackageDoc{FREIGHT_STAGING_DELIVERY_ID, PACKAGE_LABELS[]} -> removes them and their children. */
    JsonObject removePackages(JsonObject q, String u) {
        JsonObject in = obj(q, "FreightStagingRemoveMultiPackageDoc");
        JsonObject d = delivery(num(in, "FREIGHT_STAGING_DELIVERY_ID"));
        if (d == null) return error("Freight staging delivery not found");
        if (bool(d, "RELEASED")) return error("Delivery " + num(d, "FREIGHT_STAGING_DELIVERY_ID") + " is released");
        Set<String> gone = new HashSet<>();
        for (String l : strings(in, "PACKAGE_LABELS")) gone.add(l.toUpperCase());
        JsonArray keep = new JsonArray();
        for (JsonObject p : list(d, "Packages")) {
            String l = String.valueOf(str(p, "PACKAGE_LABEL")).toUpperCase(), par = String.valueOf(str(p, "PARENT_PACKAGE_LABEL")).toUpperCase();
            if (!gone.contains(l) && !gone.contains(par)) keep.add(p);
        }
        d.add("Packages", keep);
        return doc(d, false);
    }

    /**
     * FreightLoadingRequest{AdHocShipmentLoadedDoc{TRIP_INSTANCE_ID, STOP_DETAIL_INSTANCE_ID, SHIPMENT{PACKAGES...}}} -> BaseResponse:
     * stores the shipment (new EM_SHIPMENT_ID) unless a package is already loaded on the trip; marks staged packages shipped.
     */
    JsonObject insertShipment(JsonObject q, String u) {
        JsonObject in = obj(q, "AdHocShipmentLoadedDoc");
        int tripId = num(in, "TRIP_INSTANCE_ID"), stopId = num(in, "STOP_DETAIL_INSTANCE_ID");
        if (st.tripOfStop(stopId) == null || num(st.tripOfStop(stopId), "TRIP_INSTANCE_ID") != tripId)
            return error("Stop " + stopId + " is not on trip " + tripId);
        JsonObject shipment = obj(in, "SHIPMENT");
        List<JsonObject> packages = list(shipment, "PACKAGES");
        for (JsonElement e : st.loadedShipments()) {
            JsonObject l = e.getAsJsonObject();
            if (num(l, "TRIP_INSTANCE_ID") != tripId) continue;
            for (JsonObject p : packages) if (find(arr(obj(l, "SHIPMENT"), "PACKAGES"), str(p, "PACKAGE_LABEL")) != null)
                return error("Package " + str(p, "PACKAGE_LABEL") + " is already loaded");
        }
        JsonObject rec = in.deepCopy();
        rec.addProperty("EM_SHIPMENT_ID", st.nextId());
        st.loadedShipments().add(rec);
        JsonObject d = deliveryForStop(stopId, 0);
        if (d != null) for (JsonObject p : packages) {
            JsonObject staged = find(arr(d, "Packages"), str(p, "PACKAGE_LABEL"));
            if (staged != null) { staged.addProperty("FREIGHT_STAGING_SHIPMENT_CREATED", true); staged.addProperty("FREIGHT_STAGING_SHIPMENT_CREATEDIsNull", false); }
        }
        return ok();
    }

    // ---- containers: state "containers" holds {SERIAL_NUMBER, CONTAINER_TYPE, CUSTOMER_ID, LOCATION_ALIAS, STATUS}

    /** ContainerRequest{ContainerShipmentUpload{OriginAlias, DestAlias, CustomerId, Containers, References}} -> ContainerResponse. */
    JsonObject containerShipment(JsonObject q, String u) {
        JsonObject in = obj(q, "ContainerShipmentUpload");
        JsonObject r = containers(in, num(q, "CUSTOMER_ID"), false);
        if (num(r, "ErrorCode") != 0 || arr(r, "CONTAINER_ID_NBRS").size() > 0) return r;
        for (JsonObject c : list(in, "Containers")) move(st.container(str(c, "SerialNumber")), str(in, "DestAlias"), "SHIPPED");
        st.array("containerShipments").add(in.deepCopy());
        return r;
    }

    /** ContainerRequest{ContainerReturnedUpload{LocationAlias, CustomerId, Containers}} -> ContainerResponse; known containers return to the location. */
    JsonObject containerReturns(JsonObject q, String u) {
        JsonObject in = obj(q, "ContainerReturnedUpload");
        JsonObject r = containers(in, num(q, "CUSTOMER_ID"), false);
        if (arr(r, "CONTAINER_ID_NBRS").size() == 0)
            for (JsonObject c : list(in, "Containers")) move(st.container(str(c, "SerialNumber")), str(in, "LocationAlias"), "RETURNED");
        return r;
    }

    /** ContainerRequest{ContainerBulkAdd{CurrentLocationAlias, CustomerId, Containers}} -> ContainerResponse; new serials are added. */
    JsonObject containerBulkAdd(JsonObject q, String u) {
        JsonObject in = obj(q, "ContainerBulkAdd");
        JsonObject r = containers(in, num(q, "CUSTOMER_ID"), true);
        if (arr(r, "CONTAINER_ID_NBRS").size() == 0)
            for (JsonObject c : list(in, "Containers")) {
                JsonObject n = new JsonObject();
                n.addProperty("SERIAL_NUMBER", str(c, "SerialNumber").toUpperCase());
                n.addProperty("CONTAINER_TYPE", str(c, "ContainerType"));
                n.addProperty("CUSTOMER_ID", num(q, "CUSTOMER_ID"));
                n.addProperty("LOCATION_ALIAS", str(in, "CurrentLocationAlias"));
                n.addProperty("STATUS", "AVAILABLE");
                st.containers().add(n);
            }
        return r;
    }

    /** ContainerResponse listing serials that are unknown / not the customer's (or, for a bulk add, already known). */
    JsonObject containers(JsonObject upload, int customerId, boolean mustBeNew) {
        if (upload == null) return error("No containers sent");
        JsonArray bad = new JsonArray();
        for (JsonObject c : list(upload, "Containers")) {
            JsonObject have = st.container(str(c, "SerialNumber"));
            if (mustBeNew ? have != null : have == null || num(have, "CUSTOMER_ID") != customerId) bad.add(str(c, "SerialNumber"));
        }
        JsonObject r = ok();
        String dest = str(upload, "DestAlias");
        boolean valid = dest == null || st.locations().asList().stream().anyMatch(l -> same(str(l.getAsJsonObject(), "LOCATION_ALIAS"), dest));
        r.addProperty("IS_VALID_LOCATION", valid);
        if (!valid) { r.addProperty("ErrorCode", 1); r.addProperty("ErrorMessage", "Location " + dest + " not found"); }
        r.add("CONTAINER_ID_NBRS", bad);
        return r;
    }

    /** ContainerRequest{OLD_SERIAL_NBR, NEW_SERIAL_NBR, CUSTOMER_ID, COMMENTS} -> ContainerResponse; renames the container. */
    JsonObject updateSerialNumber(JsonObject q, String u) {
        JsonObject c = st.container(str(q, "OLD_SERIAL_NBR"));
        if (c == null || num(c, "CUSTOMER_ID") != num(q, "CUSTOMER_ID")) return error("Container " + str(q, "OLD_SERIAL_NBR") + " not found");
        if (isBlank(str(q, "NEW_SERIAL_NBR")) || st.container(str(q, "NEW_SERIAL_NBR")) != null) return error("Container " + str(q, "NEW_SERIAL_NBR") + " already exists");
        c.addProperty("SERIAL_NUMBER", str(q, "NEW_SERIAL_NBR").toUpperCase());
        c.addProperty("COMMENTS", str(q, "COMMENTS"));
        JsonObject r = ok(); r.add("CONTAINER_ID_NBRS", new JsonArray());
        return r;
    }

    private static void move(JsonObject c, String alias, String status) { c.addProperty("LOCATION_ALIAS", alias); c.addProperty("STATUS", status); }
    private static boolean isBlank(String s) { return s == null || s.isBlank() || s.equals("null"); }
    private static JsonObject find(JsonArray packages, String label) {
        for (JsonElement e : packages) if (same(str(e.getAsJsonObject(), "PACKAGE_LABEL"), label)) return e.getAsJsonObject();
        return null;
    }
}
