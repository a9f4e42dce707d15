package com.quarera.phoenix2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.function.BooleanSupplier;

import app.model.ConfigDownloadTask;
import app.model.ProgramConfig;
import stubs.OrderServer;

/**
 * What the tests share: the replacement order server with the sample data, the program data
 * loaded as a download loads it, and waiting for background tasks.
 */
public final class TestSupport {

    /**
     * At most one server runs at a time. startServer stops the previous one.
     */
    private static OrderServer server;

    /**
     * Starts the server on this machine, with fresh tracks, and points the app's setting at it.
     */
    public static void startServer() throws Exception {
        // Makes startServer safe to call repeatedly, without leaving an older server running.
        stopServer();
        server = new OrderServer(new File("stubs/data"));
        server.start();
        // commit rather than apply, so the values are stored before any activity reads them.
        App.getPreferences().edit().putString("server", "127.0.0.1")
                .putString("user", OrderServer.FTP_USER).putString("password", OrderServer.FTP_USER).commit();
    }

    public static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /**
     * Downloads the sample program data from the running server, as the sign-on menu's Download
     * does, and waits until it is loaded.
     */
    public static void loadProgram(Context context) throws Exception {
        ProgramConfig.instance().clear();
        // The task starts when it is constructed. No reference is needed.
        new ConfigDownloadTask(context, "127.0.0.1", OrderServer.FTP_USER, OrderServer.FTP_USER);
        idleUntil(() -> !ProgramConfig.instance().getClerks().isEmpty() && !context.getFileStreamPath("AX.prg").exists());
    }

    /** The view itself or the first of its descendants of that type, or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        // Depth-first, with children in order. A view that matches is returned without searching
        // its children. A view that is not a ViewGroup is checked only itself.
        for (int i = 0; !type.isInstance(view) && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return type.isInstance(view) ? type.cast(view) : null;
    }

    /** Types the text into the emptied field key by key, as the keyboard does: its input filters see each key. */
    public static void type(EditText field, String text) {
        field.setText("");
        for (char key : text.toCharArray()) {
            // Each character is appended separately so input filters see one key at a time.
            field.append(String.valueOf(key));
        }
    }

    /**
     * Runs the main looper until the condition holds (background tasks run on their own threads).
     */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds of 50 ms, about 10 seconds, before giving up.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.shadowMainLooper().idle();
        }
        // One more idle runs callbacks posted just as the condition became true. The condition is
        // then checked again.
        ShadowLooper.shadowMainLooper().idle();
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }
}
