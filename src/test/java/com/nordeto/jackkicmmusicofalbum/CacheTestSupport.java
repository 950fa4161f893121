/*
 * Per-test plumbing for the cache tests. startServer binds the server to a free port and builds
 * base from it. stopAll releases any blocked slow response, destroys kept services, unregisters
 * receivers and then stops the server. Tests start code under test and take its started intents
 * with started. They run those intents in the test thread with run, and poll for asynchronous
 * results with await.
 */
package com.nordeto.jackkicmmusicofalbum;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * What the cache tests share: an HTTP server on 127.0.0.1 serving /track.mp3 (audio), /page.mp3
 * (text/html), /slow.mp3 (audio whose second half waits for {@link #release}) and 404 elsewhere;
 * recording of local broadcasts; running of the services the code under test starts.
 */
public abstract class CacheTestSupport {
    /**
     * Served as the body of every 200 response, so its length fixes each Content-Length.
     */
    static final byte[] TRACK = new byte[20000];

    Application app;
    HttpServer server;
    String base;
    /**
     * One-shot: once counted down, no later /slow.mp3 response in the same test blocks.
     */
    final CountDownLatch release = new CountDownLatch(1);
    /**
     * Paths in arrival order; guarded by synchronized because the server's pool threads add to it.
     */
    final List<String> requested = new ArrayList<>();
    private final List<ServiceController<?>> services = new ArrayList<>();
    private final List<BroadcastReceiver> receivers = new ArrayList<>();

    @Before
    public void startServer() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, and base uses the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool keeps a /slow.mp3 response blocked on release from holding up other
        // requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopAll() {
        // Counting down first lets any slow response still waiting finish before its services and
        // the server are torn down.
        release.countDown();
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        for (BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }
        server.stop(0);
    }

    private void serve(final HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        synchronized (requested) {
            requested.add(path);
        }
        final String type = path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg";
        if (!path.equals("/track.mp3") && !path.equals("/page.mp3") && !path.equals("/slow.mp3")) {
            // A length of -1 sends no response body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        // Content-Length is the full length even for /slow.mp3, so the client gets the first half
        // and then waits for the rest.
        exchange.sendResponseHeaders(200, TRACK.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (path.equals("/slow.mp3")) {
                out.write(TRACK, 0, TRACK.length / 2);
                out.flush();
                // The wait lasts at most 10 seconds; after that the second half is sent whether or
                // not release fired.
                release.await(10, TimeUnit.SECONDS);
                out.write(TRACK, TRACK.length / 2, TRACK.length - TRACK.length / 2);
            } else {
                out.write(TRACK);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag. The response then ends with only the bytes written so
            // far, since try-with-resources closes the stream.
            Thread.currentThread().interrupt();
        }
    }

    /** A created AudioCacheService, destroyed after the test. */
    AudioCacheService startCacheService() {
        // Only create() is called; tests drive onStartCommand or the service's methods themselves.
        return keep(Robolectric.buildService(AudioCacheService.class).create()).get();
    }

    <T extends ServiceController<?>> T keep(final T service) {
        services.add(service);
        return service;
    }

    /** Local broadcasts of these actions, in the order they arrive. */
    List<Intent> record(final String... actions) {
        final List<Intent> received = new ArrayList<>();
        listen(received::add, actions);
        return received;
    }

    /** Hands each local broadcast of these actions to each, after the receivers registered before. */
    void listen(final Consumer<Intent> each, final String... actions) {
        final IntentFilter filter = new IntentFilter();
        // With the default category in the filter, broadcasts that carry that category still
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                each.accept(intent);
            }
        };
        receivers.add(receiver);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /** The next intent the app started for cls; those for other services before it are dropped. */
    Intent started(final Class<?> cls) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Intents for other services are consumed here and are no longer available to later
            // calls.
            if (intent.getComponent().getClassName().equals(cls.getName())) {
                return intent;
            }
        }
        fail("no start of " + cls.getSimpleName());
        // Never reached, because fail throws.
        return null;
    }

    /** Runs the next request the app started for cls in the test's thread, then delivers broadcasts. */
    <T extends IntentService> Intent run(final Class<T> cls, final BiConsumer<T, Intent> onHandleIntent) {
        final Intent intent = started(cls);
        // The service is created with the intent and onHandleIntent is invoked directly, bypassing
        // the worker thread, then the service is destroyed.
        final IntentServiceController<T> service = Robolectric.buildIntentService(cls, intent).create();
        onHandleIntent.accept(service.get(), intent);
        service.destroy();
        // Delivers the broadcasts and other main-thread work the run posted.
        idle();
        return intent;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers main-thread work until done holds, for at most 10 seconds. */
    static void await(final BooleanSupplier done) throws InterruptedException {
        final long end = System.currentTimeMillis() + 10000;
        // Each pass delivers main-thread work and sleeps 10 ms so background threads can progress.
        // The final assert checks again, so a condition met right at the deadline still passes.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
