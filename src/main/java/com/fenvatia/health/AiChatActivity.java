/*
 * Runs a chat screen that sends the user's messages to an AI backend over HTTPS and then follows
 * the server-side task's event stream until the reply settles. Views are built in code. Network
 * work runs on two single-thread executors: one for request/response calls and one for the
 * long-lived stream. Every result is posted back to the main looper before it touches a view. A
 * generation counter and the destroyed flag let callbacks from a replaced conversation or a dead
 * activity discard themselves. The session id, chosen model and pending request key persist in
 * SharedPreferences and the saved state, and sending stays disabled until models load.
 */
package com.fenvatia.health;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AiChatActivity extends Activity {
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Commands and streams use separate executors, so a stream blocked in a read never delays a
     * cancel, retry or history call. Each executor runs one job at a time, so commands run in the
     * order they were submitted.
     */
    private final ExecutorService commands = Executors.newSingleThreadExecutor();
    private final ExecutorService streams = Executors.newSingleThreadExecutor();
    private final int ink = Color.rgb(32, 38, 48), blue = Color.rgb(66, 99, 221), muted = Color.rgb(107, 114, 128);

    private SharedPreferences prefs;
    /**
     * requestId, requestText and requestModel hold the pending idempotency key and the exact text
     * and model it was minted for. They are cleared once the server accepts the message.
     */
    private String base, person, token, sessionId = "", taskId = "", requestId = "", requestText = "", requestModel = "";
    private JSONArray models = new JSONArray();
    private ScrollView scroll; private LinearLayout messages; private TextView partial, status;
    private EditText composer; private Spinner modelPicker; private Button send, stop, retry;
    // Bumped whenever the visible conversation changes so stale callbacks are ignored. Volatile
    // because the stream loop reads it off the main thread.
    private volatile int generation = 0;
    /**
     * True while a send, a session load or an active task is in flight. It drives setWorking and
     * decides whether newChat asks for confirmation.
     */
    private boolean working = false;
    /**
     * Volatile because the stream loop and executor jobs read it off the main thread.
     */
    private volatile boolean destroyed = false;
    private JSONObject currentTask;
    /**
     * Written by the stream thread and disconnected from the main thread. Disconnecting aborts a
     * blocking readLine, which lets the loop notice the new generation.
     */
    private volatile HttpURLConnection streamConnection;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // FLAG_SECURE blocks screenshots and blanks the window in the recents view.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().setStatusBarColor(Color.WHITE); getWindow().setNavigationBarColor(Color.WHITE);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        prefs = getSharedPreferences("MainActivity", MODE_PRIVATE);
        base = prefs.getString("base", "https://api.example");
        person = prefs.getString("self", "");
        token = new TokenVault(this).read();
        // Without a token or a person nothing can be authenticated or keyed. The return is needed
        // because layout has not run yet, so the views are still null.
        if (token.isEmpty() || person.isEmpty()) { finish(); return; }
        // After recreation the session comes from the bundle. On a fresh start it is the last
        // session persisted under this person's key.
        String savedSession = saved != null ? saved.getString("session", "") : prefs.getString("generalChatSession:" + person, "");
        layout();
        // The pending request is restored only for the same person and base, so one account's key
        // is never reused against another account or server.
        if (saved != null && person.equals(saved.getString("person")) && base.equals(saved.getString("base"))) {
            requestId = saved.getString("requestId", "");
            requestText = saved.getString("requestText", "");
            requestModel = saved.getString("requestModel", "");
            composer.setText(saved.getString("composer", ""));
        }
        // The saved session is opened only after the models arrive, inside loadModels.
        loadModels(savedSession);
    }

    /**
     * Converts dp to pixels; for example, 16 dp at density 2.5 gives 40 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private TextView text(String value, int size, int color) { TextView v = new TextView(this); v.setText(value); v.setTextSize(size); v.setTextColor(color); v.setLineSpacing(dp(3), 1.05f); return v; }
    private Button button(String label, Runnable action) { Button b = new Button(this); b.setText(label); b.setAllCaps(false); b.setTextColor(blue); b.setOnClickListener(v -> action.run()); return b; }

    private void layout() {
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL); page.setBackgroundColor(Color.WHITE);
        page.setPadding(dp(16), dp(8), dp(16), dp(10));
        setContentView(page);

        LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(button("返回", this::finish));
        TextView title = text("AI 助手", 23, ink); title.setTypeface(null, android.graphics.Typeface.BOLD);
        top.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        top.addView(button("历史", this::history));
        top.addView(button("新聊", this::newChat));
        page.addView(top);

        modelPicker = new Spinner(this); modelPicker.setContentDescription("选择本次回答使用的模型");
        page.addView(modelPicker, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        TextView notice = text("你的私密对话 · 健康资料请从对应病例进入讨论", 12, muted);
        notice.setPadding(dp(4), 0, 0, dp(8)); page.addView(notice);

        scroll = new ScrollView(this);
        messages = new LinearLayout(this); messages.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(messages);
        page.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        status = text("正在连接…", 13, muted); status.setPadding(0, dp(8), 0, dp(5)); page.addView(status);
        composer = new EditText(this); composer.setHint("想聊些什么？"); composer.setTextSize(17); composer.setMinLines(2); composer.setMaxLines(5);
        composer.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        page.addView(composer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout row = new LinearLayout(this);
        send = button("发送", this::sendMessage); stop = button("停止生成", this::cancel); retry = button("重试", this::retry);
        row.addView(send, new LinearLayout.LayoutParams(0, dp(48), 1));
        row.addView(stop); row.addView(retry); page.addView(row);
        // Send stays disabled here even though setWorking(false) ran, because models is still
        // empty until loadModels fills it.
        setWorking(false); send.setEnabled(false); retry.setVisibility(View.GONE);
    }

    /**
     * Stop appears only while working and once a task id is known. Retry is hidden when work
     * starts but is only shown again by applyTask on an error status.
     */
    private void setWorking(boolean value) {
        working = value; send.setEnabled(!value && models.length() > 0); composer.setEnabled(!value); modelPicker.setEnabled(!value);
        stop.setVisibility(!value || taskId.isEmpty() ? View.GONE : View.VISIBLE);
        if (value) retry.setVisibility(View.GONE);
    }

    private TextView bubble(String value, boolean me) {
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(14), dp(11), dp(14), dp(11));
        GradientDrawable drawable = new GradientDrawable(); drawable.setColor(me ? Color.rgb(238, 244, 255) : Color.rgb(247, 248, 250)); drawable.setCornerRadius(dp(16)); box.setBackground(drawable);
        box.addView(text(me ? "你" : "AI", 12, muted));
        TextView body = text(value, 17, ink); body.setTextIsSelectable(true); box.addView(body);
        // User bubbles are indented 26 dp from the left and AI bubbles 26 dp from the right.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); params.setMargins(me ? dp(26) : 0, dp(7), me ? 0 : dp(26), dp(7));
        // Returns the body TextView rather than the box, so streamed updates can rewrite the text
        // in place.
        messages.addView(box, params); return body;
    }

    private void loadModels(String savedSession) {
        commands.execute(() -> { try {
            JSONObject response = (JSONObject) api("GET", "/v1/ai/models", null);
            main.post(() -> { if (destroyed) return;
                // A missing models array counts as empty, which keeps send disabled.
                models = response.optJSONArray("models"); if (models == null) models = new JSONArray();
                ArrayList<String> labels = new ArrayList<>(); for (int i = 0; i < models.length(); i++) labels.add(models.optJSONObject(i).optString("label"));
                modelPicker.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, labels));
                // The person's saved model is used first, falling back to the server default. If
                // neither matches any id, the spinner stays on its first item.
                String selected = prefs.getString("generalChatModel:" + person, response.optString("defaultModelId"));
                for (int i = 0; i < models.length(); i++) if (models.optJSONObject(i).optString("id").equals(selected)) modelPicker.setSelection(i);
                setWorking(false); status.setText("");
                if (!savedSession.isEmpty()) openSession(savedSession); else bubble("可以从任何问题开始。对话会保存在你的账号下，之后可以继续。", false);
            });
        } catch (Exception error) { showError("AI入口暂不可用，请确认应用后台已完成更新。"); } });
    }

    private void newChat() {
        // Confirmation is asked only while working, because the running answer keeps generating on
        // the server.
        if (working) new AlertDialog.Builder(this).setMessage("当前回答会继续保留在历史中。开始新的聊天？")
            .setNegativeButton("继续当前", null).setPositiveButton("新聊天", (dialog, which) -> resetChat()).show();
        else resetChat();
    }

    /**
     * Generation is bumped first so callbacks already queued for the old conversation drop out.
     * disconnectStream unblocks the stream reader. Removing the persisted session makes the next
     * launch start empty.
     */
    private void resetChat() { generation++; disconnectStream(); sessionId = ""; taskId = ""; requestId = ""; requestText = ""; requestModel = "";
        currentTask = null; partial = null; messages.removeAllViews(); composer.setText(""); prefs.edit().remove("generalChatSession:" + person).apply();
        setWorking(false); retry.setVisibility(View.GONE); status.setText(""); }

    private void history() {
        commands.execute(() -> { try {
            // Only items of kind general_chat are listed. A missing id makes getString throw,
            // which sends the whole load to the error path.
            JSONArray list = (JSONArray) api("GET", "/v1/ai/sessions", null);
            ArrayList<String> labels = new ArrayList<>(); ArrayList<String> ids = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) { JSONObject item = list.getJSONObject(i); if (!"general_chat".equals(item.optString("kind"))) continue;
                labels.add(item.optString("title")); ids.add(item.getString("id")); }
            main.post(() -> { if (destroyed) return; new AlertDialog.Builder(this).setTitle("我的聊天")
                .setItems(labels.toArray(new String[0]), (dialog, which) -> openSession(ids.get(which))).setNegativeButton("关闭", null).show();
                // The dialog still opens with no items, so the status line explains the empty
                // list.
                if (labels.isEmpty()) status.setText("还没有普通聊天记录。"); });
        // A failed list leaves a running answer's controls as they are.
        } catch (Exception error) { main.post(() -> { if (!destroyed) status.setText("暂时无法读取历史，请稍后重试。"); }); } });
    }

    private void openSession(String id) {
        // request captures the generation after the bump. setWorking(true) locks the composer
        // while the session loads.
        generation++; disconnectStream(); int request = generation; setWorking(true);
        commands.execute(() -> { try {
            JSONObject detail = (JSONObject) api("GET", "/v1/ai/sessions/" + id, null);
            // The session is persisted only after its detail loads successfully.
            main.post(() -> { if (destroyed || request != generation) return; sessionId = id; prefs.edit().putString("generalChatSession:" + person, id).apply(); messages.removeAllViews(); partial = null;
                JSONArray history = detail.optJSONArray("messages");
                if (history != null) for (int i = 0; i < history.length(); i++) { JSONObject item = history.optJSONObject(i); if (item == null) continue;
                    TextView content = bubble(item.optString("content"), "user".equals(item.optString("role")));
                    // If the last message is from the assistant, its view becomes partial, so a
                    // resumed stream rewrites that bubble instead of adding a new one.
                    if (i == history.length() - 1 && "assistant".equals(item.optString("role"))) partial = content; }
                // taskId is cleared before applyTask so the stop button cannot act on the previous
                // session's task when this session has no lastTask.
                taskId = ""; setWorking(false); JSONObject task = detail.optJSONObject("lastTask");
                // The stream is followed only while the task is still pending, processing or in
                // retry_wait.
                if (task != null) { applyTask(task); if (isActive(task)) subscribe(task.optString("taskId")); }
                status.setText(working ? "正在继续接收回答…" : ""); });
        } catch (Exception error) { showError("这段对话暂不可访问，请返回历史或新建聊天。"); } });
    }

    /**
     * Any other status, including an unknown or empty one, is treated as finished.
     */
    private boolean isActive(JSONObject task) { return Arrays.asList("pending", "processing", "retry_wait").contains(task.optString("status")); }

    private void sendMessage() {
        // The length limit counts UTF-16 chars after trimming.
        String text = composer.getText().toString().trim(); if (text.isEmpty() || text.length() > 20000) { status.setText("请输入1到20000字。"); return; }
        // optJSONObject returns null for an out-of-range position, such as -1 when the spinner has
        // no items.
        JSONObject selected = models.optJSONObject(modelPicker.getSelectedItemPosition()); if (selected == null) return;
        String modelId = selected.optString("id");
        // The same request id is reused for an unchanged resend so the server can deduplicate it.
        if (!text.equals(requestText) || !modelId.equals(requestModel) || requestId.isEmpty()) { requestId = "chat_" + UUID.randomUUID(); requestText = text; requestModel = modelId; }
        JSONObject body = new JSONObject(); try { body.put("requestId", requestId).put("userText", text).put("taskMode", "general_chat").put("modelId", modelId);
            // sessionId is left out on the first message, and the returned id is adopted in
            // submit.
            if (!sessionId.isEmpty()) body.put("sessionId", sessionId); } catch (JSONException ignored) { return; }
        submit(body, text);
    }

    private void submit(JSONObject body, String text) {
        // The generation is captured so a reply that lands after newChat or a session switch is
        // ignored. The finished task's id is cleared so stop cannot show for it while sending.
        taskId = ""; setWorking(true); status.setText("正在发送…"); int request = generation;
        commands.execute(() -> { try {
            JSONObject response = (JSONObject) api("POST", "/v1/ai/messages", body);
            main.post(() -> { if (destroyed || request != generation) return; sessionId = response.optString("sessionId");
                prefs.edit().putString("generalChatSession:" + person, sessionId).putString("generalChatModel:" + person, requestModel).apply();
                // The user's bubble appears only after the server accepts the message. Clearing
                // requestId and requestText makes the next message mint a fresh key.
                bubble(text, true); partial = null; composer.setText(""); requestId = ""; requestText = "";
                applyTask(response); subscribe(response.optString("taskId")); });
        } catch (Exception error) { main.post(() -> { if (destroyed || request != generation) return; setWorking(false); status.setText("发送结果未确认。再次发送会核对同一请求，避免重复。"); }); } });
    }

    private void applyTask(JSONObject task) {
        // Every status update goes through here, and setWorking follows whether the task is still
        // active.
        currentTask = task; taskId = task.optString("taskId"); String state = task.optString("status"); boolean active = isActive(task); setWorking(active);
        // A done task shows result.reply. Otherwise partialReply is shown, and an empty reply
        // leaves the bubble untouched.
        String reply = task.optString("partialReply", ""); if ("done".equals(state) && task.optJSONObject("result") != null) reply = task.optJSONObject("result").optString("reply");
        // The first non-empty text creates the AI bubble, and later updates rewrite that same
        // view.
        if (!reply.isEmpty()) { if (partial == null) partial = bubble(reply, false); else partial.setText(reply); }
        if (active) status.setText("retry_wait".equals(state) ? "连接暂时中断，正在恢复同一请求…" : "AI 正在回复…");
        else if ("error".equals(state)) { status.setText("回答未完成，已保留对话。"); retry.setVisibility(View.VISIBLE); }
        else { status.setText("cancelled".equals(state) ? "已停止生成，未完成内容不会作为完整回答。" : ""); retry.setVisibility(View.GONE); }
    }

    // Follows the task's event stream, reconnecting until it finishes, the deadline passes or three attempts in a row fail.
    private void subscribe(String task) {
        // One deadline covers all reconnects: 650000 ms, or about 650 seconds, from subscription.
        // failures counts consecutive failed connections.
        int request = generation; streams.execute(() -> { int failures = 0; long deadline = System.currentTimeMillis() + 650000;
            // A generation bump from newChat, openSession or onDestroy ends the loop at the next
            // check.
            while (!destroyed && request == generation && System.currentTimeMillis() < deadline) {
                HttpURLConnection connection = null; String event = "";
                // Publishing the connection lets disconnectStream on the main thread abort a
                // blocking read.
                try { connection = connection("GET", "/v1/ai/tasks/" + task + "/events"); streamConnection = connection;
                    // A stream silent for 35 s throws, and that failure triggers a reconnect. Any
                    // status other than 200 also counts as a failure.
                    connection.setReadTimeout(35000); connection.setRequestProperty("Accept", "text/event-stream"); if (connection.getResponseCode() != 200) throw new IOException("stream access denied");
                    // The event name from an event: line applies to the following data: lines. A
                    // data line under any name other than task throws and counts as a failure.
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) { String line; while (!destroyed && request == generation && (line = reader.readLine()) != null) { if (line.startsWith("event:")) event = line.substring(6).trim(); if (line.startsWith("data:")) { if (!event.equals("task")) throw new IOException("task unavailable");
                                // Activity is checked on the stream thread, and a terminal status
                                // returns so no reconnect follows. If the stream simply ends while
                                // the task is active, the loop reconnects.
                                JSONObject payload = new JSONObject(line.substring(5).trim()); boolean active = isActive(payload); main.post(() -> { if (destroyed || request != generation) return; applyTask(payload); scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN)); }); if (!active) return; } } }
                    // The failure count resets only after a stream closes without error, so
                    // backoff sleeps grow 1 s then 2 s before the third consecutive failure gives
                    // up.
                    failures = 0;
                } catch (Exception error) { if (++failures >= 3) { showError("接收暂时中断，回答可能仍在后台生成。请从历史重新打开。"); return; } try { Thread.sleep(1000L * failures); } catch (InterruptedException ignored) { return; } }
                finally { if (connection != null) connection.disconnect(); streamConnection = null; }
            } }); }

    /**
     * The task id is captured up front, and the cancel result is applied only if that task is
     * still the current one.
     */
    private void cancel() { String task = taskId; if (task.isEmpty()) return; status.setText("正在停止…"); commands.execute(() -> { try {
        JSONObject result = (JSONObject) api("POST", "/v1/ai/tasks/" + task + "/cancel", new JSONObject()); main.post(() -> { if (!destroyed && task.equals(taskId)) applyTask(result); });
    // An unconfirmed stop leaves the task running, so the controls stay as they are.
    } catch (Exception error) { main.post(() -> { if (!destroyed) status.setText("尚未确认停止，请重新检查任务状态。"); }); } }); }

    /**
     * After the server accepts the retry, the same task id is applied and subscribed to again.
     */
    private void retry() { String task = taskId; if (task.isEmpty()) return; setWorking(true); commands.execute(() -> { try {
        JSONObject result = (JSONObject) api("POST", "/v1/ai/tasks/" + task + "/retry", new JSONObject()); main.post(() -> { if (destroyed || !task.equals(taskId)) return; applyTask(result); subscribe(task); });
    } catch (Exception error) { showError("暂时不能重试，可从历史检查最新状态。"); } }); }

    private HttpURLConnection connection(String method, String path) throws Exception {
        // Only https URLs without user info are accepted. Redirects are not followed, so a 3xx
        // reaches api as a non-2xx failure.
        URL url = new URL(base + path); if (!"https".equals(url.getProtocol()) || url.getUserInfo() != null) throw new IOException("HTTPS required");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection(); connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(15000); connection.setReadTimeout(30000); connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Bearer " + token); return connection;
    }

    private Object api(String method, String path, JSONObject body) throws Exception {
        // A body is written only when one is given. cancel and retry pass an empty object, so
        // their POST sends {}.
        HttpURLConnection connection = connection(method, path); try { if (body != null) { connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream stream = connection.getOutputStream()) { stream.write(body.toString().getBytes(StandardCharsets.UTF_8)); } }
            int status = connection.getResponseCode(); if (status < 200 || status >= 300) throw new IOException("API request failed " + status);
            // The size cap is checked before each write, so at most 2,000,000 bytes are buffered.
            try (InputStream stream = connection.getInputStream(); ByteArrayOutputStream value = new ByteArrayOutputStream()) { byte[] buffer = new byte[8192]; int count; while ((count = stream.read(buffer)) != -1) { if (value.size() + count > 2000000) throw new IOException("Response too large"); value.write(buffer, 0, count); }
                // Responses are unwrapped from their data member, and callers cast it to a
                // JSONObject or JSONArray. A wrong shape throws ClassCastException, which the
                // caller's catch handles.
                return new JSONObject(value.toString("UTF-8")).get("data"); }
        } finally { connection.disconnect(); }
    }

    /**
     * Can be called from any thread, because all view work is posted to the main looper.
     */
    private void showError(String value) { main.post(() -> { if (!destroyed) { setWorking(false); status.setText(value); } }); }
    private void disconnectStream() { HttpURLConnection connection = streamConnection; if (connection != null) connection.disconnect(); }
    /**
     * person and base are saved alongside the request key so onCreate can check they still match
     * before restoring it.
     */
    @Override protected void onSaveInstanceState(Bundle state) { super.onSaveInstanceState(state); state.putString("person", person); state.putString("base", base); state.putString("session", sessionId); state.putString("requestId", requestId); state.putString("requestText", requestText); state.putString("requestModel", requestModel); state.putString("composer", composer.getText().toString()); }
    /**
     * The destroyed flag and the generation bump stop both loops. shutdownNow interrupts a stream
     * thread sleeping in backoff, and removing callbacks drops posted UI updates.
     */
    @Override protected void onDestroy() { destroyed = true; generation++; disconnectStream(); commands.shutdownNow(); streams.shutdownNow(); main.removeCallbacksAndMessages(null); super.onDestroy(); }
}
