package cm.inet.vas.mycb.sofina.network;

import cm.inet.vas.mycb.sofina.Helpers.TrustAllCertificates;
import cm.inet.vas.mycb.sofina.config.ApiConfig;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Calls to the bank's server, with the session cookie that signin set. Must run off the UI thread.
 */
public class CBHttpClient {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final MediaType FORM = MediaType.parse("application/x-www-form-urlencoded");
    private static final int DEFAULT_TIMEOUT = 30000;

    public static HttpResponse get(String path) throws IOException {
        return get(path, DEFAULT_TIMEOUT);
    }

    /**
     * GET on the access API. Returns null when the server doesn't answer within timeout ms; any
     * other failure throws.
     */
    public static HttpResponse get(String path, int timeout) throws IOException {
        return _execute(_accessRequest(path).build(), timeout);
    }

    /**
     * Form POST on the access API, for the calls that carry a password: the URL-encoded form goes
     * in the body, never in the URL. Timeouts as for get.
     */
    public static HttpResponse post(String path, String form) throws IOException {
        return _execute(_accessRequest(path).post(RequestBody.create(FORM, form)).build(), DEFAULT_TIMEOUT);
    }

    private static Request.Builder _accessRequest(String path) {
        return new Request.Builder()
                .url(ApiConfig.getBaseUrl() + path)
                .header("User-Agent", "From Mobile")
                .header("App-Version", "1.7.0");
    }

    /**
     * Mobile money transfer, JSON POST on the payment API.
     */
    public static HttpResponse postCBMoMo(String json, String locale) throws IOException {
        return _postPayment("transfer", json, locale);
    }

    /**
     * Looks a wallet's holder up, JSON POST on the payment API.
     */
    public static HttpResponse postCBMoMoConfirmation(String json, String locale) throws IOException {
        return _postPayment("holder", json, locale);
    }

    private static HttpResponse _postPayment(String path, String json, String locale) throws IOException {
        Request request = new Request.Builder()
                .url(ApiConfig.getPaymentUrl() + path)
                .header("User-Agent", "From Mobile")
                .header("App-Version", "1.7.0")
                .header("Accept-Language", locale)
                .post(RequestBody.create(JSON, json))
                .build();
        return _execute(request, DEFAULT_TIMEOUT);
    }

    private static HttpResponse _execute(Request request, int timeout) throws IOException {
        try (Response response = TrustAllCertificates.getOkHttpClientWithCookie(null).newBuilder()
                .callTimeout(timeout, TimeUnit.MILLISECONDS)
                .build()
                .newCall(request)
                .execute()) {
            return new HttpResponse(response.code(), response.body().string());
        } catch (InterruptedIOException e) {
            // connection timeout
            return null;
        }
    }
}
