package it.genova.amt.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Routes every request of the app's Volley queues to the stand-in server (stubs/server.py) on
 * 127.0.0.1, at the port of the "stub.port" setting: the app's URLs stay as written, only their
 * scheme, host and port are swapped. URLs that the app opens itself (ticket images) take the
 * same way through a URL handler for https, set once for the JVM.
 */
@Implements(Volley.class)
public class ShadowVolley {
    /** The requests of the app's queues that are queued or on the network, not yet answered. */
    private static final Set<Request<?>> unanswered = ConcurrentHashMap.newKeySet();

    static {
        if (System.getProperty("stub.routed") == null) {
            System.setProperty("stub.routed", "https");
            URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    if (!url.getHost().endsWith(".example")) {
                        throw new IOException("no network here: " + url.getHost());
                    }
                    return new URL(rewrite(url.toString(), standInPort())).openConnection();
                }
            });
        }
    }

    private static int standInPort() {
        return Integer.getInteger("stub.port", 8765);
    }

    /** The stand-in's port, or the one a test pointed the app's queues at. */
    public static int port() {
        return Integer.getInteger("stub.port.test", standInPort());
    }

    /**
     * Points the app's queues at another port (a closed one takes the server away) until putBack;
     * the URLs that the app opens itself (the tickets' images, loaded in the background at any
     * time) stay with the stand-in. The queues and their threads outlive a case, so the calls
     * already made are answered first and none of them follows the redirect.
     */
    public static void pointAt(int port) {
        settle();
        System.setProperty("stub.port.test", String.valueOf(port));
    }

    /** Waits for the answers of the calls made meanwhile, so that none reaches a later case. */
    public static void putBack() {
        settle();
        System.clearProperty("stub.port.test");
    }

    /**
     * Waits until every call is answered and the answers are handed to the app on the main looper,
     * including the calls that those answers make.
     */
    private static void settle() {
        do {
            Waiting.until(unanswered::isEmpty);
            shadowOf(Looper.getMainLooper()).idle();
        } while (!unanswered.isEmpty());
    }

    public static String rewrite(String url) {
        return rewrite(url, port());
    }

    private static String rewrite(String url, int port) {
        return url.replaceFirst("^https?://[^/]+", "http://127.0.0.1:" + port);
    }

    /** A test's own call to the stand-in (a POST when body isn't null); returns the answer's body. */
    public static String call(String url, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(rewrite(url)).openConnection();
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Implementation
    public static RequestQueue newRequestQueue(Context context) {
        RequestQueue queue = Volley.newRequestQueue(context, new HurlStack(ShadowVolley::rewrite));
        queue.addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                unanswered.add(request);
            } else if (event == RequestQueue.RequestEvent.REQUEST_NETWORK_DISPATCH_FINISHED
                    || event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                unanswered.remove(request);
            }
        });
        return queue;
    }
}
