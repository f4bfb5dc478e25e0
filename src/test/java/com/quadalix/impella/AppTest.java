package com.quadalix.impella;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import android.widget.EditText;

import com.quadalix.impella.avtivitiy.Impella;
import com.quadalix.impella.avtivitiy.SignInActivity;
import com.quadalix.impella.utility.TinyDB;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import stubs.ImpellaServer;

/**
 * Runs each test against a fresh server stand-in, as the app's host would have it.
 */
public abstract class AppTest {

    protected ImpellaServer server;
    protected HttpServer errorPage;
    protected TinyDB tinyDB;

    @Before
    public void startServer() throws Exception {
        server = new ImpellaServer(new File("stubs/data/content.json")).start();
        tinyDB = new TinyDB(Impella.getAppContext());
    }

    @After
    public void stopServer() {
        server.stop();
        if (errorPage != null) {
            errorPage.stop(0);
        }
    }

    /** Puts a server in the stand-in's place that answers every call with a page that is not JSON. */
    protected void answerWithErrorPage() throws IOException {
        server.stop();
        errorPage = HttpServer.create(new InetSocketAddress("localhost", ImpellaServer.PORT), 0);
        errorPage.createContext("/", exchange -> {
            byte[] page = "<html><body>502 Bad Gateway</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        errorPage.start();
    }

    /** Runs the main looper until the condition holds, while background tasks talk to the server. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            Thread.sleep(20);
        }
    }

    public static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Signs in through the sign-in screen, as the user would. */
    public void signIn(String user, String password) throws InterruptedException {
        SignInActivity signIn = Robolectric.setupActivity(SignInActivity.class);
        type(signIn, R.id.sign_in_email_editText, user);
        type(signIn, R.id.sign_in_password_editText, password);
        signIn.findViewById(R.id.sign_in_button).performClick();
        waitFor(signIn::isFinishing);
    }

    /** The class of the next screen that from started. */
    public static String started(Activity from) {
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    /** Asserts that from started the expected screen and opens it as the system would. */
    public static <T extends Activity> T opened(Activity from, Class<T> expected) throws InterruptedException {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }
}
