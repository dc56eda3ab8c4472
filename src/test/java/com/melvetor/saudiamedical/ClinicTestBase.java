package com.melvetor.saudiamedical;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;

import com.melvetor.saudiamedical.Model.MainModel;
import com.melvetor.saudiamedical.Util.SplashCounter;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.ClinicServer;

/**
 * Starts the stand-in clinic server on a free port for each test and points the app at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ClinicTestBase {

    protected static final Path DATA = Paths.get("stubs", "clinic-data.txt");
    protected ClinicServer server;
    private HttpServer fixedReplyServer;
    /**
     * Read when the test instance is built, before any test calls recordCrashes, so stopServer can
     * put back the handler that was in place before.
     */
    private final Thread.UncaughtExceptionHandler systemCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
    private final List<Throwable> crashes = new ArrayList<>();

    @Before
    public void startServer() throws IOException {
        startServer(DATA);
        // setCounter is static, so its value would carry from one test into the next; it is reset
        // before each test.
        SplashCounter.setCounter(0);
    }

    protected void startServer(Path data) throws IOException {
        // A test that restarts with other data would otherwise leave the old server bound to its
        // port.
        if (server != null) {
            server.stop();
        }
        server = new ClinicServer(data);
        // Port 0 takes a free port, and start returns the port actually bound, so tests can run
        // side by side.
        System.setProperty("server.url", "http://localhost:" + server.start(0));
    }

    /** Points the app at a server that answers every request with the given body. */
    protected void serveFixedReply(final String body) throws IOException {
        fixedReplyServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        fixedReplyServer.createContext("/", exchange -> {
            byte[] reply = body.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, not the character count. An empty body gives 0,
            // which HttpServer sends as a chunked, empty reply.
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        fixedReplyServer.start();
        // This replaces the URL that startServer set. The clinic server keeps running but the app
        // no longer reaches it.
        System.setProperty("server.url", "http://localhost:" + fixedReplyServer.getAddress().getPort());
    }

    @After
    public void stopServer() {
        server.stop();
        if (fixedReplyServer != null) {
            fixedReplyServer.stop(0);
        }
        System.clearProperty("server.url");
        Thread.setDefaultUncaughtExceptionHandler(systemCrashHandler);
    }

    /** Puts a handler in the place of the system's crash handler, which ends the app and reports. */
    protected void recordCrashes() {
        Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> crashes.add(crash));
    }

    /** A crash after the app's error handling still reaches the handler that recordCrashes put. */
    protected void assertLaterCrashReachesSystemHandler() {
        RuntimeException crash = new RuntimeException("Later crash");
        // This calls whatever handler is the default by now. The assertion fails if any earlier
        // crash was recorded or if the crash went elsewhere.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertEquals(List.of(crash), crashes);
    }

    /** Copies the starting data with one line replaced. */
    protected static Path dataWith(String line, String replacement) throws IOException {
        Path copy = Files.createTempFile("clinic-data", ".txt");
        // Every occurrence of line is replaced. If line is absent, the copy is the starting data
        // unchanged.
        Files.writeString(copy, Files.readString(DATA).replace(line, replacement));
        return copy;
    }

    /** Asks the stand-in server directly, as the app would. */
    protected String ask(String prn, String... fields) {
        Map<String, String> form = new HashMap<>();
        form.put("LID", prn);
        // An odd trailing field has no value and is dropped. A "LID" pair in fields overrides prn.
        for (int i = 0; i + 1 < fields.length; i += 2) {
            form.put(fields[i], fields[i + 1]);
        }
        // This calls handle directly, so no HTTP or URL decoding takes place.
        return server.handle(form);
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Idling runs the tasks that background work posted to the main looper since the last
            // check.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits for an alert dialog other than a progress dialog, and gives its message. */
    protected static String alertMessage() {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog with no message gives "null".
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Presses a button of the latest alert dialog and lets its handler run. */
    protected static void pressAlertButton(int which) {
        // getButton gives null for a button the dialog does not have, and the click then throws.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static MainModel user1001() {
        MainModel mainModel = new MainModel();
        mainModel.setPRN("1001");
        // Stored in upper case; getEmpName gives it title-cased.
        mainModel.setEmpName("AHMED ALI HASSAN");
        mainModel.setTelephoneNum("0111234567");
        mainModel.setMobileNum("0501234567");
        mainModel.setEmail("ahmed.ali@mail.example");
        return mainModel;
    }
}
