/*
 * The start: does the host's part for AiChatActivity and no more. It starts the stub backend
 * (stubs/), then runs the screen in Robolectric, which stands in for Android, from a main of its
 * own, because surefire hands no standard input to a test. Each line of standard input acts as a
 * person would: a button's text presses it, a number picks that item of an open list, /recreate
 * rotates, anything else is typed and sent. The screen is printed as text whenever it changes.
 */
package com.fenvatia.health;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import backend.AiBackend;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public final class Start {
    // How long a line waits for what it acts on, and the end of input for a running answer.
    static final long BOUND = 120000;

    public static void main(String[] args) throws Exception {
        Result result = new JUnitCore().run(Console.class); result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Signs in in sign-in's stead: the server, the person and the token, where the activity reads them. */
    static void signIn(String base, String person, String token) {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().putString("base", base).putString("self", person).commit();
        app.getSharedPreferences("TokenVault", Context.MODE_PRIVATE).edit().putString("token", token).commit();
    }

    /** Launches the screen as tapping the app's icon does: the manifest's launcher intent. */
    static ActivityController<AiChatActivity> launch() {
        Context app = RuntimeEnvironment.getApplication();
        return Robolectric.buildActivity(AiChatActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
    }

    /** Runs the main looper, to which the activity's network threads post, until ok holds or ms pass. */
    static boolean until(BooleanSupplier ok, long ms) {
        for (long end = System.currentTimeMillis() + ms; !ok.getAsBoolean(); ) { if (System.currentTimeMillis() > end) return false;
            shadowOf(Looper.getMainLooper()).idle(); try { Thread.sleep(10); } catch (InterruptedException e) { return false; } }
        return true;
    }

    static AlertDialog dialog() { AlertDialog d = ShadowAlertDialog.getLatestAlertDialog(); return d != null && d.isShowing() ? d : null; }
    /** The open dialog's list, null when it has none (a question has only a message). */
    static CharSequence[] items() { AlertDialog d = dialog(); return d == null || d.getListView() == null ? null : shadowOf(d).getItems(); }

    static <T extends View> List<T> views(View v, Class<T> type, List<T> found) {
        if (type.isInstance(v)) found.add(type.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), type, found);
        return found;
    }

    /** The button with this text on the open dialog, else on the screen, shown or not; null if none. */
    static Button button(AiChatActivity a, String label) {
        AlertDialog d = dialog(); List<Button> all = views(a.getWindow().getDecorView(), Button.class, new ArrayList<>());
        if (d != null) for (int w : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) all.add(0, d.getButton(w));
        for (Button b : all) if (b != null && label.equals(b.getText().toString())) return b;
        return null;
    }

    static EditText composer(AiChatActivity a) { return views(a.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0); }
    static String status(AiChatActivity a) { List<TextView> t = views(a.getWindow().getDecorView(), TextView.class, new ArrayList<>()); return t.get(t.size() - 5).getText().toString(); }

    /** The screen as the views hold it: rows on one line, a bubble as who and text, then an open dialog. */
    static String screen(AiChatActivity a) {
        if (a.isFinishing()) return "（已关闭，输入一行即重新打开）";
        StringBuilder out = new StringBuilder(text(a.findViewById(android.R.id.content)));
        AlertDialog d = dialog(); if (d == null) return out.toString();
        out.append(TextUtils.isEmpty(shadowOf(d).getTitle()) ? "\n" : "\n【" + shadowOf(d).getTitle() + "】").append(shadowOf(d).getMessage() == null ? "" : shadowOf(d).getMessage());
        CharSequence[] items = items(); for (int i = 0; items != null && i < items.length; i++) out.append("\n ").append(i + 1).append(". ").append(items[i]);
        out.append('\n'); for (int w : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) if (d.getButton(w) != null && d.getButton(w).isShown()) out.append(text(d.getButton(w))).append(' ');
        return out.toString();
    }

    static String text(View v) {
        if (!v.isShown()) return "";
        if (v instanceof Spinner) return "模型：" + (((Spinner) v).getSelectedItem() == null ? "（未加载）" : ((Spinner) v).getSelectedItem()) + (v.isEnabled() ? "" : "（不可选）");
        if (v instanceof EditText) return "输入框：" + ((EditText) v).getText() + (v.isEnabled() ? "" : "（不可用）");
        if (v instanceof Button) return "[" + ((Button) v).getText() + (v.isEnabled() ? "]" : "（不可用）]");
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        if (!(v instanceof ViewGroup)) return "";
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { String part = text(((ViewGroup) v).getChildAt(i)); if (!part.isEmpty()) parts.add(part); }
        boolean row = v instanceof LinearLayout && ((LinearLayout) v).getOrientation() == LinearLayout.HORIZONTAL;
        return String.join(row ? "  " : v.getBackground() instanceof GradientDrawable ? "：" : "\n", parts);
    }

    @RunWith(RobolectricTestRunner.class)
    public static final class Console {
        final BlockingQueue<String> input = new LinkedBlockingQueue<>();
        ActivityController<AiChatActivity> controller; String shown = "";

        @Test public void run() throws Exception {
            // The backend starts inside Robolectric, so that it serves TLS through the same providers as the app.
            AiBackend backend = AiBackend.fromSettings(); System.out.println("AI backend stub listening on https://localhost:" + backend.port());
            try { console(backend); } finally { backend.stop(); }
        }

        void console(AiBackend backend) throws Exception {
            signIn("https://localhost:" + backend.port(), "person-1", backend.token);
            // Its own thread reads the lines, so that a line can stop an answer while the looper runs.
            Thread reader = new Thread(() -> { try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) input.put(line); } catch (Exception ignored) { } input.add("\0"); });
            reader.setDaemon(true); reader.start();
            controller = launch();
            // After each line the looper runs a moment, as a person's pace would let the screen settle.
            for (String line; !(line = next()).equals("\0"); ) { act(line.strip()); until(() -> { show(); return false; }, 300); }
            until(() -> { show(); AiChatActivity a = controller.get(); return a.isFinishing() || !status(a).contains("正在") && button(a, "停止生成").getVisibility() != View.VISIBLE; }, BOUND);
            show(); controller.pause().stop().destroy();
        }

        String next() throws InterruptedException { while (true) { shadowOf(Looper.getMainLooper()).idle(); show(); String line = input.poll(20, TimeUnit.MILLISECONDS); if (line != null) return line; } }

        void show() { String now = screen(controller.get()); if (!now.equals(shown)) System.out.println("──────────\n" + (shown = now)); }

        void act(String line) {
            System.out.println("> " + line); AiChatActivity a = controller.get();
            if (a.isFinishing()) { controller.pause().stop().destroy(); controller = launch(); return; }
            if (line.equals("/recreate")) { controller.recreate(); return; }
            Button pressed = button(a, line);
            // A number waits a little for a list that is loading (历史); with none it is a message like any other.
            if (pressed == null && line.matches("\\d{1,3}") && until(() -> { show(); return items() != null && items().length > 0; }, 5000)) {
                CharSequence[] items = items(); int pick = Integer.parseInt(line) - 1;
                if (pick >= 0 && pick < items.length) shadowOf(dialog()).clickOnItem(pick); else System.out.println("没有第 " + line + " 项"); return; }
            Button target = pressed != null ? pressed : button(a, "发送");
            EditText composer = composer(a);
            if (!until(() -> { show(); return target.isShown() && target.isEnabled() && (pressed != null || composer.isEnabled()); }, BOUND)) { System.out.println("（" + target.getText() + " 仍不可用）"); return; }
            if (pressed == null) composer.setText(line);
            target.performClick();
        }
    }
}
