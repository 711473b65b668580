// Stand-in for the app's REST service, not the real server: its in-memory data (users, business
// units, config, locations, trips, packages, containers, orders...). Loaded from data.json (path
// from -Dstub.server.data, default stubs/server/data.json relative to the working directory).
// Strings starting "@TODAY" get today's date in place of that token, so seeded trips are current.
package stub.server;

import com.google.gson.*;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.LocalDate;
import java.util.*;
import static stub.server.StandInServer.J.*;

public class State {
    private final JsonObject root;

    State(JsonObject root) { this.root = root; }

    static State load() throws IOException {
        String text = new String(Files.readAllBytes(Paths.get(System.getProperty("stub.server.data", "stubs/server/data.json"))), StandardCharsets.UTF_8);
        return new State(JsonParser.parseString(text.replace("@TODAY", LocalDate.now().toString())).getAsJsonObject());
    }

    /** Back to the seed data, so that each test starts from the same state. */
    public synchronized void reset() throws IOException {
        JsonObject fresh = load().root;
        for (String k : new ArrayList<>(root.keySet())) root.remove(k);
        for (Map.Entry<String, JsonElement> e : fresh.entrySet()) root.add(e.getKey(), e.getValue());
    }

    /** The whole state tree; tests may read or change it. */
    public JsonObject root() { return root; }
    public JsonArray users() { return root.getAsJsonArray("users"); }
    public JsonObject configs() { return root.getAsJsonObject("configs"); }
    public JsonArray locations() { return root.getAsJsonArray("locations"); }
    public JsonArray trips() { return root.getAsJsonArray("trips"); }
    public JsonArray containers() { return root.getAsJsonArray("containers"); }
    public JsonArray freightStaging() { return root.getAsJsonArray("freightStaging"); }
    public JsonArray loadedShipments() { return root.getAsJsonArray("loadedShipments"); }
    public JsonArray fgOrders() { return root.getAsJsonArray("fgOrders"); }
    /** Anything else by name (created empty on first use), e.g. array("audits"). */
    public JsonArray array(String name) {
        if (!root.has(name)) root.add(name, new JsonArray());
        return root.getAsJsonArray(name);
    }

    public synchronized int nextId() {
        int id = root.get("nextId").getAsInt();
        root.addProperty("nextId", id + 1);
        return id;
    }

    public JsonObject user(String name, String password) {
        for (JsonElement e : users()) {
            JsonObject u = e.getAsJsonObject();
            if (same(str(u, "UserName"), name) && str(u, "Password").equals(password)) return u;
        }
        return null;
    }

    public JsonObject location(int businessUnitId, String alias) {
        for (JsonElement e : locations()) {
            JsonObject l = e.getAsJsonObject();
            if (num(l, "BUSINESS_UNIT_ID") == businessUnitId && same(str(l, "LOCATION_ALIAS"), alias)) return l;
        }
        return null;
    }

    public JsonObject locationByEntity(int entityId) {
        for (JsonElement e : locations()) if (num(e.getAsJsonObject(), "ENTITY_ID") == entityId) return e.getAsJsonObject();
        return null;
    }

    public JsonObject trip(int tripId) {
        for (JsonElement e : trips()) if (num(e.getAsJsonObject(), "TRIP_INSTANCE_ID") == tripId) return e.getAsJsonObject();
        return null;
    }

    public List<JsonObject> stops() {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement t : trips()) l.addAll(list(t.getAsJsonObject(), "STOPS"));
        return l;
    }

    public JsonObject stop(int stopId) {
        for (JsonObject s : stops()) if (num(s, "STOP_DETAIL_INSTANCE_ID") == stopId) return s;
        return null;
    }

    public JsonObject tripOfStop(int stopId) {
        for (JsonElement t : trips())
            for (JsonObject s : list(t.getAsJsonObject(), "STOPS")) if (num(s, "STOP_DETAIL_INSTANCE_ID") == stopId) return t.getAsJsonObject();
        return null;
    }

    /** All shipments delivered at a stop. */
    public List<JsonObject> shipments(JsonObject stop) { return list(stop, "DELIVERY_SHIPMENTS"); }

    /** Package (ShipmentPackage) with this label on any trip, or null. */
    public JsonObject packageByLabel(String label) {
        for (JsonObject s : stops()) for (JsonObject sh : shipments(s))
            for (JsonObject p : list(sh, "Packages")) if (same(str(p, "PACKAGE_LABEL"), label)) return p;
        return null;
    }

    /** Shipment holding the package with this label, or null. */
    public JsonObject shipmentOfPackage(String label) {
        for (JsonObject s : stops()) for (JsonObject sh : shipments(s))
            for (JsonObject p : list(sh, "Packages")) if (same(str(p, "PACKAGE_LABEL"), label)) return sh;
        return null;
    }

    /** Stop whose delivery shipments hold the package with this label, or null. */
    public JsonObject stopOfPackage(String label) {
        for (JsonObject s : stops()) for (JsonObject sh : shipments(s))
            for (JsonObject p : list(sh, "Packages")) if (same(str(p, "PACKAGE_LABEL"), label)) return s;
        return null;
    }

    /** The crossdock package (state "xdockPackages") that a request package names (by EM_SHIPMENT_PACKAGE_ID, else PACKAGE_LABEL), or null. */
    public JsonObject xdockPackage(JsonObject q) {
        for (JsonObject p : list(root, "xdockPackages"))
            if (num(q, "EM_SHIPMENT_PACKAGE_ID") > 0 ? num(p, "EM_SHIPMENT_PACKAGE_ID") == num(q, "EM_SHIPMENT_PACKAGE_ID")
                    : same(str(p, "PACKAGE_LABEL"), str(q, "PACKAGE_LABEL"))) return p;
        return null;
    }

    /** The location area with this id, at any location, or null. */
    public JsonObject area(int areaId) {
        for (JsonElement l : locations()) for (JsonObject a : list(l.getAsJsonObject(), "LOCATION_AREAS")) if (num(a, "LOCATION_AREA_ID") == areaId) return a;
        return null;
    }

    public JsonObject container(String serial) {
        for (JsonElement e : containers()) if (same(str(e.getAsJsonObject(), "SERIAL_NUMBER"), serial)) return e.getAsJsonObject();
        return null;
    }

    @Override public String toString() { return root.toString(); }
}
