/*
 * Defines the endpoints as static strings: each API URL is built once at class load by appending a
 * path to the shared base, so a later change to baseUrl would not alter them.
 */
package app.brarofen;

public class EndpointUrls {
    public static String appCode = "PS";

    private static String baseUrl = "https://api-host.example/Corp.MatrixMobile.WebService";

    public static String scanCommonApiUrl = baseUrl + "/ScanCommonAPI";
    public static String crossdockApiUrl = baseUrl + "/CrossdockAPI";
    public static String loadManagerApiUrl = baseUrl + "/LoadManagerAPI";
    public static String teldaViaApiUrl = baseUrl + "/TeldaViaAPI";

    public static String messagingBrokerUrl = "tcp://broker-host.example:1883";
}
