/*
 * Runs the W1 login screen against a separate server process. startServer launches that process
 * once for the class. Each test types an account and password into W1ConfigAuthActivity and clicks
 * login, then checks the toasts, the loading dialog, the next started activity and the lines the
 * server printed. A daemon thread drains the server's output into the shared logins queue, which
 * tests poll to see what was sent. The queue is never cleared, so any test that makes the server
 * print a line must consume it, because emptyFieldsAreRefusedBeforeSending expects the queue to be
 * empty.
 */
package com.cyvilor.netconfig;

import static com.cyvilor.netconfig.StartScreensTest.fragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.cyvilor.netconfig.ui.SelectNetworkActivity;
import com.cyvilor.netconfig.ui.W1ConfigAuthActivity;
import com.cyvilor.netconfig.ui.dialog.LoadingDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Logs in against the W1 login stand-in (stubs/server), which listens on 127.0.0.1:443; the
 * surefire settings map the app's host to it and trust its certificate, made here with keytool.
 */
@RunWith(RobolectricTestRunner.class)
public class W1LoginTest {
    private static Process server;
    /**
     * Filled with one entry per output line; it outlives server restarts because each new reader
     * thread adds to this same queue.
     */
    private static final BlockingQueue<String> logins = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs keytool and java from the JDK that runs the tests.
        String bin = System.getProperty("java.home") + "/bin/";
        File keyStore = new File("target/w1-login.p12");
        // The keystore is made once under target and reused on later runs; keytool must exit with
        // 0.
        if (!keyStore.exists()) {
            assertEquals(0, new ProcessBuilder(bin + "keytool", "-genkeypair", "-alias", "w1", "-keyalg", "RSA",
                    "-dname", "CN=netconfig.example", "-ext", "SAN=dns:netconfig.example", "-validity", "2",
                    "-storetype", "PKCS12", "-keystore", keyStore.getPath(), "-storepass", "changeit")
                    .inheritIO().start().waitFor());
        }
        // Starts the server from its source file with the port, keystore, store password, and the
        // account and password the tests log in with. Stderr is merged, so error output reaches
        // the queue too.
        server = new ProcessBuilder(bin + "java", "stubs/server/W1LoginServer.java", "443", keyStore.getPath(),
                "changeit", "13800000000", "secret1").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        // Blocks until the first line arrives and requires it to mention listening, so no test
        // runs before the server is ready. That line is read here and never queued.
        assertTrue(out.readLine().contains("listening"));
        Thread reader = new Thread(() -> out.lines().forEach(logins::add));
        // A daemon thread cannot keep the JVM alive; it ends when the stream closes after destroy.
        reader.setDaemon(true);
        reader.start();
    }

    @AfterClass
    public static void stopServer() {
        // unreachableServerEndsLoadingWithAToast also calls this and then restarts the server, so
        // stopServer can run more than once per class.
        server.destroy();
    }

    /**
     * Opens the login page for type 9, fills both fields and clicks login without waiting;
     * awaitReply does the waiting.
     */
    private W1ConfigAuthActivity login(String account, String password) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), W1ConfigAuthActivity.class).putExtra("extra_hardware_type", 9);
        W1ConfigAuthActivity activity = Robolectric.buildActivity(W1ConfigAuthActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.et_account)).setText(account);
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        activity.findViewById(R.id.btn_login).performClick();
        return activity;
    }

    /**
     * Waits up to 200 rounds of 50 ms, about 10 seconds, while a LoadingDialog is shown; fragment
     * idles the main looper each round so a posted reply can close it. The final idle runs what
     * the reply queued, such as a toast or a new activity. After the limit it returns without
     * failing and leaves that to the assertions.
     */
    private static void awaitReply(W1ConfigAuthActivity activity) throws Exception {
        for (int i = 0; i < 200 && fragment(activity, LoadingDialog.class) != null; i++) {
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void emptyFieldsAreRefusedBeforeSending() throws Exception {
        login("", "secret1");
        assertEquals("账号不能为空", ShadowToast.getTextOfLatestToast());
        W1ConfigAuthActivity activity = login("13800000000", "");
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
        assertNull(fragment(activity, LoadingDialog.class));
        // No line within 300 ms shows the server received nothing.
        assertNull(logins.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void rightAccountOpensNetworkSelectionAndIsRemembered() throws Exception {
        W1ConfigAuthActivity activity = login("13800000000", "secret1");
        // The loading dialog must be up straight after the click, before the server answers.
        assertTrue(fragment(activity, LoadingDialog.class) != null);
        assertEquals("login phone=13800000000 password=secret1", logins.poll(10, TimeUnit.SECONDS));
        awaitReply(activity);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelectNetworkActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(9, next.getIntExtra("extra_hardware_type", 0));
        assertTrue(activity.isFinishing());

        // A fresh activity with no extras must show the same account and password, so a successful
        // login stores them.
        W1ConfigAuthActivity again = Robolectric.setupActivity(W1ConfigAuthActivity.class);
        assertEquals("13800000000", ((EditText) again.findViewById(R.id.et_account)).getText().toString());
        assertEquals("secret1", ((EditText) again.findViewById(R.id.et_password)).getText().toString());
    }

    @Test
    public void unreachableServerEndsLoadingWithAToast() throws Exception {
        // Waits for the process to exit so the port is closed before logging in; finally starts a
        // new server for the tests that follow.
        stopServer();
        server.waitFor();
        try {
            W1ConfigAuthActivity activity = login("13800000000", "secret1");
            awaitReply(activity);
            assertNull(fragment(activity, LoadingDialog.class));
            // The expected text is read from toast_login_failed through the activity, so it
            // matches the app's own string.
            assertEquals(activity.getString(R.string.toast_login_failed), ShadowToast.getTextOfLatestToast());
        } finally {
            startServer();
        }
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        W1ConfigAuthActivity activity = login("13800000000", "wrong");
        assertEquals("login phone=13800000000 password=wrong", logins.poll(10, TimeUnit.SECONDS));
        awaitReply(activity);
        // The toast must carry the server's own error text, and the page stays open for another
        // try.
        assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
