package com.beltetix.app.exercise;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import info.ishared.qyrlzys3.R;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts the app as its launcher does, with the stand-in server of stubs/ running as the README
 * starts it, and follows the screens the app opens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    public static final int PORT = Integer.getInteger("stub.port", 8765);
    private static final Map<Activity, ActivityController<? extends Activity>> CONTROLLERS = new HashMap<>();

    public static final String DATA = "stubs/server-data.properties";
    private static Process server;
    private static String serverData;
    private static boolean stopped;

    /** Starts the stand-in server as the README does, unless one runs already. */
    public static synchronized void startStandIn() throws Exception {
        if (!stopped && (server == null || !server.isAlive())) {
            standIn(DATA);
        }
    }

    /** The stand-in with the given data file; one started by hand is used as it is. */
    public static synchronized void standIn(String data) throws Exception {
        if (server != null && server.isAlive() && data.equals(serverData)) {
            return;
        }
        if (server == null && answers(PORT)) {
            return;
        }
        stopStandIn();
        stopped = false;
        server = new ProcessBuilder("java", "stubs/StubServer.java", "--port", "" + PORT,
                "--dir", "stubs/files", "--data", data)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/stub-server.log"))).start();
        serverData = data;
        final Process started = server;
        Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
        for (int i = 0; i < 300 && server.isAlive() && !answers(PORT); i++) {
            Thread.sleep(100);
        }
    }

    /** Stops the stand-in; launches go without it until standIn is called. */
    public static synchronized void stopStandIn() throws Exception {
        stopped = true;
        if (server != null) {
            server.destroy();
            server.waitFor();
            server = null;
        }
    }

    static boolean answers(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 200);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Reads one HTTP request from a socket the test accepted, and sends the given reply. */
    static void reply(Socket request, String head, byte[]... body) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(request.getInputStream()));
        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
            // the request line and headers
        }
        OutputStream out = request.getOutputStream();
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        for (byte[] part : body) {
            out.write(part);
        }
        out.flush();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The launcher intent of the package, started like the host starts it. */
    protected static Activity launch() throws Exception {
        startStandIn();
        Context context = context();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull("no launcher activity", intent);
        return start(intent);
    }

    /** Home → 章节练习 → the first book, which opens its only chapter directly. */
    protected static Activity openFirstChapter() throws Exception {
        Activity home = launch();
        clickItem((GridView) home.findViewById(R.id.gridview), 1);
        Activity books = next(home);
        clickItem((ListView) books.findViewById(R.id.list_view), 0);
        return next(books);
    }

    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T start(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        T activity = (T) controller.get();
        CONTROLLERS.put(activity, controller);
        idle();
        // A device measures a new window again once its frame (less the system bars) is known;
        // Robolectric measures once. The pagers of the read screens fill their page from that
        // second pass.
        relayout(activity.getWindow().getDecorView());
        idle();
        return activity;
    }

    private static void relayout(View view) {
        view.forceLayout();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                relayout(((ViewGroup) view).getChildAt(i));
            }
        }
        view.requestLayout();
    }

    /** Starts the screen that `from` asked for (permission requests aside); `from` goes behind it. */
    protected static <T extends Activity> T next(Activity from) throws Exception {
        idle();
        Intent intent;
        do {
            intent = shadowOf(from).getNextStartedActivity();
            assertNotNull("no screen was opened", intent);
        } while (intent.getComponent() == null);
        if (CONTROLLERS.containsKey(from)) {
            CONTROLLERS.get(from).pause().stop();
        }
        return start(intent);
    }

    /** Destroys a screen, as the host does once it has finished. */
    protected static void destroy(Activity activity) {
        CONTROLLERS.get(activity).pause().stop().destroy();
        idle();
    }

    /** Comes back to a screen that went behind another. */
    protected static void back(Activity to) {
        CONTROLLERS.get(to).restart().start().resume();
        idle();
    }

    /** Runs what the main thread has due, frames included. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static void click(View view) {
        view.performClick();
        idle();
    }

    protected static void clickItem(AdapterView<?> list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        idle();
    }

    protected static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static String dialogText() {
        AlertDialog dialog = dialog();
        return dialog == null ? null : shadowOf(dialog).getTitle() + "|" + shadowOf(dialog).getMessage();
    }

    protected static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    protected static void ok() {
        press(DialogInterface.BUTTON_POSITIVE);
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** VIP as the app reads it (AppUtils.hasVipAccess); set by test code only. */
    protected static void setVip(String mobile) {
        context().getSharedPreferences("user", Context.MODE_PRIVATE).edit()
                .putString("com.beltetix.app.exercise.activity.User_type", "2")
                .putString("com.beltetix.app.exercise.activity.User_mobile", mobile)
                .putString("com.beltetix.app.exercise.activity.User_isexpire", "0")
                .commit();
    }
}
