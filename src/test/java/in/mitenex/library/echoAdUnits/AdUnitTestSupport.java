package in.mitenex.library.echoAdUnits;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import in.mitenex.library.echoAdUnits.builder.EchoAdUnitBuilder;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the library's tests: an ad server on 127.0.0.1, the caller's event listener and a
 * wait for the builder's background load.
 */
public final class AdUnitTestSupport {

    /** What the listener class received: {type, values...}. */
    public static final List<Object[]> EVENTS = Collections.synchronizedList(new ArrayList<Object[]>());

    public static class Events {
        public static void onEvent(Context context, int type, Object... values) {
            Object[] event = new Object[values.length + 1];
            event[0] = type;
            System.arraycopy(values, 0, event, 1, values.length);
            EVENTS.add(event);
        }
    }

    /** A small HTTP server: answers the bodies given by path and records every request URI. */
    public static class AdServer {
        public final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
        public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
        private final HttpServer server;

        public AdServer() throws Exception {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                requests.add(exchange.getRequestURI().toString());
                byte[] body = bodies.get(exchange.getRequestURI().getPath());
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) {
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                }
                exchange.close();
            });
            server.start();
        }

        public String url(String path) {
            return "http://127.0.0.1:" + server.getAddress().getPort() + path;
        }

        public void stop() {
            server.stop(0);
        }
    }

    public static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Runs the main looper until the condition holds (background threads do the real work). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Builds and waits for either listener; returns null on success, else the failure. */
    public static Exception load(EchoAdUnitBuilder builder) throws InterruptedException {
        final Exception[] failure = {null};
        final boolean[] done = {false};
        builder.setOnLoadCompleteListener(() -> done[0] = true)
                .setOnLoadFailedListener(e -> {
                    failure[0] = e;
                    done[0] = true;
                })
                .build();
        waitFor(() -> done[0]);
        return failure[0];
    }

    /** Static state the library keeps between tests of one JVM. */
    public static void reset() throws Exception {
        java.lang.reflect.Field cache = AdUnitCache.class.getDeclaredField("mAdUnitCache");
        cache.setAccessible(true);
        cache.set(null, null);
        Utility.setRxClass(null);
        Utility.setEventListener(null);
        Logger.EchoLogger = null;
        EVENTS.clear();
    }

    private AdUnitTestSupport() {
    }
}
