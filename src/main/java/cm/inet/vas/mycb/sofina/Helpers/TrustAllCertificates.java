/*
 * Holds one lazily built OkHttpClient for the process, with an in-memory cookie jar, so a cookie
 * the server sets on one response goes out with later requests to matching URLs. CBHttpClient
 * derives each call's client from it with newBuilder, which keeps the same jar, so those calls
 * share the cookies.
 */
package cm.inet.vas.mycb.sofina.Helpers;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

/**
 * The one HTTP client of the app: it checks the bank's server certificate and host name as the
 * platform does, and keeps the session cookie for every call, CBHttpClient's included. The context
 * is not needed.
 */
public class TrustAllCertificates {

    private static OkHttpClient client;

    /**
     * Synchronized so that two first callers cannot build two clients with separate jars; the
     * context argument is ignored.
     */
    public static synchronized OkHttpClient getOkHttpClientWithCookie(Context context) {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .cookieJar(new SessionCookieJar())
                    .build();
        }
        return client;
    }

    private static class SessionCookieJar implements CookieJar {

        private final List<Cookie> cookies = new ArrayList<>();

        @Override
        public synchronized void saveFromResponse(HttpUrl url, List<Cookie> received) {
            for (Cookie cookie : received) {
                Iterator<Cookie> it = cookies.iterator();
                while (it.hasNext()) {
                    Cookie kept = it.next();
                    // A received cookie replaces any kept one with the same name, domain and path,
                    // so a renewed session cookie is not sent twice.
                    if (kept.name().equals(cookie.name()) && kept.domain().equals(cookie.domain())
                            && kept.path().equals(cookie.path())) {
                        it.remove();
                    }
                }
                cookies.add(cookie);
            }
        }

        @Override
        public synchronized List<Cookie> loadForRequest(HttpUrl url) {
            List<Cookie> matching = new ArrayList<>();
            for (Cookie cookie : cookies) {
                // Only cookies not yet expired whose domain, path and secure rules match the URL
                // are sent.
                if (cookie.expiresAt() > System.currentTimeMillis() && cookie.matches(url)) {
                    matching.add(cookie);
                }
            }
            return matching;
        }
    }
}
