// Stand-in for the app's REST service, not the real server: ScanCommonAPI endpoints
// (sign-in, configuration, server date, location check, app version), computed from State.
package stub.server;

import com.google.gson.*;
import static stub.server.StandInServer.*;
import static stub.server.StandInServer.J.*;

class ScanCommonApi {
    private final State st;
    private ScanCommonApi(State st) { this.st = st; }

    static void register(StandInServer s, State st) {
        ScanCommonApi a = new ScanCommonApi(st);
        s.on("ScanCommonAPI/AuthenticateUser", a::authenticateUser);
        s.on("ScanCommonAPI/GetConfiguration", a::getConfiguration);
        s.onOpen("ScanCommonAPI/IsAlive", (req, user) -> { JsonObject r = ok(); r.addProperty("Date", now()); return r; });
        s.on("ScanCommonAPI/IsLocationValidForBusinessUnit", a::isLocationValid);
        s.onOpen("ScanCommonAPI/GetAppVersion", a::getAppVersion);
    }

    /** AuthenticateUserRequest{UserName, Password} -> MatrixMobileUserDoc; unknown user/password -> 401. */
    JsonObject authenticateUser(JsonObject req, String user) {
        JsonObject u = st.user(str(req, "UserName"), String.valueOf(str(req, "Password")));
        if (u == null) throw new Unauthorized();
        JsonObject r = ok();
        // A user without a MobileUser has no role for the app: ErrorCode 0 and no MobileUser.
        if (u.has("MobileUser")) r.add("MobileUser", u.get("MobileUser").deepCopy());
        return r;
    }

    /** GetMatrixMobileUserConfigDataParams -> the BU's MatrixBraroFenConfigDataDoc, with the entity's location areas. */
    JsonObject getConfiguration(JsonObject req, String user) {
        int bu = num(req, "BUSINESS_UNIT_ID");
        if (!hasBusinessUnit(user, bu)) return error("User " + user + " has no access to business unit " + bu);
        JsonElement c = configs().get(String.valueOf(bu));
        JsonObject r = c == null ? new JsonObject() : c.getAsJsonObject().deepCopy();
        r.addProperty("ErrorCode", 0);
        if (c == null) { // no config for the BU: APPS "-1", which the app reads as "no config"
            JsonObject b = new JsonObject(); JsonArray apps = new JsonArray(); apps.add("-1");
            b.add("APPS", apps); r.add("BraroFenResponse", b);
        }
        JsonObject loc = st.locationByEntity(num(req, "EntityId"));
        JsonObject xd = obj(r, "CrossdockResponse");
        if (xd != null) xd.add("LocationAreas", loc == null ? new JsonArray() : arr(loc, "LOCATION_AREAS").deepCopy());
        return r;
    }

    /** MasterDataRequest{BUSINESS_UNIT_ID, LOCATION_ALIAS[, CUSTOMER_ID]} -> MasterDataResponse{IS_VALID_LOCATION, ENTITY_ID}. */
    JsonObject isLocationValid(JsonObject req, String user) {
        JsonObject l = st.location(num(req, "BUSINESS_UNIT_ID"), str(req, "LOCATION_ALIAS"));
        int customer = num(req, "CUSTOMER_ID");
        if (l != null && customer > 0 && l.has("CUSTOMER_IDS") && !arr(l, "CUSTOMER_IDS").contains(new JsonPrimitive(customer))) l = null;
        JsonObject r = ok();
        r.addProperty("IS_VALID_LOCATION", l != null);
        r.addProperty("ENTITY_ID", l == null ? 0 : num(l, "ENTITY_ID"));
        return r;
    }

    /** {APP_CODE, BUSINESS_UNIT_ID} -> the newest version record of the app code (a BU's own record first), or no VERSION_NAME. */
    JsonObject getAppVersion(JsonObject req, String user) {
        JsonObject r = ok(), found = null;
        for (JsonObject v : list(st.root(), "appVersions"))
            if (same(str(v, "APP_CODE"), str(req, "APP_CODE")) && (found == null || num(v, "BUSINESS_UNIT_ID") == num(req, "BUSINESS_UNIT_ID"))) found = v;
        if (found != null) for (String k : found.keySet()) r.add(k, found.get(k).deepCopy());
        return r;
    }

    private JsonObject configs() { return st.configs(); }

    private boolean hasBusinessUnit(String user, int bu) {
        for (JsonElement e : st.users()) {
            JsonObject u = e.getAsJsonObject();
            if (same(str(u, "UserName"), user))
                for (JsonObject sc : list(obj(u, "MobileUser"), "SecurityContext")) if (num(sc, "BUSINESS_UNIT_ID") == bu) return true;
        }
        return false;
    }
}
