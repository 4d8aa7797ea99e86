package cm.inet.vas.mycb.sofina.config;

/**
 * Where the bank's server is. The system property mycb.server overrides the address, e.g.
 * -Dmycb.server=http://127.0.0.1:8080 for the stub in stubs/; every URL of the app derives from it.
 */
public class ApiConfig {

    private static final String DEFAULT_SERVER = "https://203.0.113.10:446";
    private static final String EMF_CODE = "007";

    private static String _server() {
        return System.getProperty("mycb.server", DEFAULT_SERVER);
    }

    /**
     * The access API, with its trailing slash.
     */
    public static String getBaseUrl() {
        return _server() + "/v3/" + EMF_CODE + "/cb-vas/api/access/";
    }

    /**
     * The payment API, with its trailing slash.
     */
    public static String getPaymentUrl() {
        return _server() + "/v3/" + EMF_CODE + "/payment-api/";
    }

    /**
     * The bank's code, as the server knows this client.
     */
    public static String getClientId() {
        return EMF_CODE;
    }
}
