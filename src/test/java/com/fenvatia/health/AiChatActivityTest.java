/*
 * Drives AiChatActivity end to end under Robolectric against a local AiBackend stub, one scenario
 * per test. Each test first calls serve, which starts the stub with a chosen pause between reply
 * pieces and a count of failing attempts, and signs person p1 in. It then calls open, which
 * launches the screen and waits until the status no longer starts with 正在连接. The helpers find
 * views by their text through Start and wait with await while the main looper runs. They read what
 * the screen keeps from the MainActivity preferences or from a saved instance-state Bundle, and
 * close stops the screen and then the stub after each test.
 */
package com.fenvatia.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import java.util.function.BooleanSupplier;

import backend.AiBackend;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The jobs of SCOPE.md, driven as a person does, through the start's launch and the stub backend. */
@RunWith(RobolectricTestRunner.class)
public class AiChatActivityTest {
    /**
     * The swift model's reply to 你好 as the stub builds it: the label in brackets, the count of 2
     * characters and the text reversed, behind the speaker that Start.text joins to a bubble with
     * ：.
     */
    static final String HELLO = "AI：（轻快模型）你说的是“你好”，共 2 个字；倒过来读是“好你”。";
    AiBackend backend; ActivityController<AiChatActivity> screen;

    /**
     * Port 0 lets the stub take a free port, and signIn then stores that port as the base together
     * with person p1 and the token tok that the stub accepts.
     */
    void serve(long delay, int fail) throws Exception { backend = new AiBackend(0, "tok", delay, fail); Start.signIn("https://localhost:" + backend.port(), "p1", "tok"); }
    void open() { screen = Start.launch(); await(() -> !status().startsWith("正在连接")); }
    @After public void close() { if (screen != null) screen.pause().stop().destroy(); if (backend != null) backend.stop(); }

    /**
     * Start.until idles the main looper between checks, so results posted by the activity's
     * network threads arrive; the test fails if ok still does not hold after 10 seconds.
     */
    static void await(BooleanSupplier ok) { assertTrue(Start.until(ok, 10000)); }
    /**
     * Start.status takes the fifth TextView from the end, so it depends on the screen's view
     * order.
     */
    String status() { return Start.status(screen.get()); }
    boolean shows(String text) { return Start.screen(screen.get()).contains(text); }
    /**
     * The button is looked up once, before the wait, so a button with this label must already
     * exist; an open dialog's buttons are matched before the screen's.
     */
    void press(String label) { View b = Start.button(screen.get(), label); await(() -> b.isShown() && b.isEnabled()); b.performClick(); }
    /**
     * Waiting for 发送 to be enabled first keeps a send from landing while the models load or an
     * answer runs.
     */
    void say(String text) { await(() -> Start.button(screen.get(), "发送").isEnabled()); composer().setText(text); press("发送"); }
    EditText composer() { return Start.composer(screen.get()); }
    static android.content.SharedPreferences prefs() { return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE); }

    @Test public void opensWithModelsAndTheSavedOne() throws Exception {
        serve(20, 0); prefs().edit().putString("generalChatModel:p1", "deep").commit();
        open(); await(() -> shows("模型：深思模型"));
        assertTrue(shows("AI：可以从任何问题开始") && Start.button(screen.get(), "发送").isEnabled());
    }

    @Test public void closesWithoutTokenOrPersonAndSaysWhenModelsFail() throws Exception {
        serve(20, 0);
        // An empty person closes the screen at launch; the token vault is cleared next, so
        // TokenVault.read gives "" for the second launch.
        prefs().edit().putString("self", "").commit(); assertTrue(Start.launch().get().isFinishing());
        prefs().edit().putString("self", "p1").commit(); RuntimeEnvironment.getApplication().getSharedPreferences("TokenVault", 0).edit().clear().commit();
        assertTrue(Start.launch().get().isFinishing());
        // The stub answers 401 to any token but tok, so the model list fails and sending stays
        // disabled.
        Start.signIn("https://localhost:" + backend.port(), "p1", "unknown"); open();
        assertEquals("AI入口暂不可用，请确认应用后台已完成更新。", status()); assertFalse(Start.button(screen.get(), "发送").isEnabled());
    }

    @Test public void sendsAndStreamsTheReply() throws Exception {
        serve(20, 0); open(); say("你好");
        await(() -> shows("你：你好\n" + HELLO) && status().isEmpty());
        // The stub numbers its first session s1, and swift is its default model.
        assertEquals("s1", prefs().getString("generalChatSession:p1", "")); assertEquals("swift", prefs().getString("generalChatModel:p1", ""));
    }

    @Test public void stopsGenerating() throws Exception {
        // At a 300 ms delay a reply of about ten pieces takes some 3 seconds, which leaves time to
        // stop it partway.
        serve(300, 0); open(); say("讲个长故事"); press("停止生成");
        await(() -> status().equals("已停止生成，未完成内容不会作为完整回答。"));
    }

    @Test public void retriesAFailedAnswer() throws Exception {
        // With fail 1 the first attempt errors halfway; the retry is attempt 2, which the stub
        // lets finish.
        serve(20, 1); open(); say("你好");
        await(() -> status().equals("回答未完成，已保留对话。")); press("重试");
        await(() -> shows(HELLO) && status().isEmpty());
    }

    // Picked while its answer still runs, the chat opens and follows that answer to the end.
    @Test public void opensAChatFromHistory() throws Exception {
        serve(200, 0); open(); say("你好"); await(() -> Start.button(screen.get(), "停止生成").isShown());
        press("新聊"); press("新聊天"); await(() -> !shows("你：你好"));
        // The stub lists sessions newest first and titles each one with its opening text, so item
        // 0 is 你好.
        press("历史"); await(() -> Start.items() != null); assertEquals("你好", Start.items()[0].toString());
        shadowOf(Start.dialog()).clickOnItem(0); await(() -> shows("你：你好\n" + HELLO) && status().isEmpty());
    }

    @Test public void historySaysWhenEmptyOrUnavailable() throws Exception {
        serve(20, 0); open(); press("历史"); await(() -> status().equals("还没有普通聊天记录。"));
        backend.stop(); press("历史"); await(() -> status().equals("暂时无法读取历史，请稍后重试。"));
    }

    @Test public void newChatAsksWhileAnAnswerRuns() throws Exception {
        serve(300, 0); open(); say("讲个长故事"); await(() -> Start.button(screen.get(), "停止生成").isShown());
        press("新聊"); await(() -> shows("当前回答会继续保留在历史中。")); press("新聊天");
        await(() -> !shows("讲个长故事") && Start.button(screen.get(), "发送").isEnabled()); assertEquals("", prefs().getString("generalChatSession:p1", ""));
    }

    @Test public void backClosesThenRelaunchAndRecreationResume() throws Exception {
        serve(20, 0); open(); say("你好"); await(() -> shows(HELLO)); press("返回"); assertTrue(screen.get().isFinishing()); screen.pause().stop().destroy();
        open(); await(() -> shows("你：你好\n" + HELLO));
        composer().setText("半句"); screen.recreate(); await(() -> shows("你：你好\n" + HELLO)); assertEquals("半句", composer().getText().toString());
    }

    @Test public void textMustBeOneTo20000Characters() throws Exception {
        serve(20, 0); open();
        // Whitespace only and 20001 characters are each rejected with the same status; the empty
        // history afterwards shows that neither one reached the stub.
        for (String text : new String[] {"   ", "字".repeat(20001)}) { say(text); assertEquals("请输入1到20000字。", status()); }
        press("历史"); await(() -> status().equals("还没有普通聊天记录。"));
    }

    // An unconfirmed send keeps its key for the same text, so the backend can tell a resend; other text takes a new key.
    // The key and the composer survive a recreation for the same person and base only.
    @Test public void pendingRequestKeyIsReusedAndKeptForTheSamePerson() throws Exception {
        // Stopping the stub after open makes every send fail without a response, so each send
        // stays unconfirmed.
        serve(20, 0); open(); backend.stop();
        say("你好"); await(() -> status().startsWith("发送结果未确认")); String key = saved().getString("requestId");
        say("你好"); await(() -> status().startsWith("发送结果未确认")); assertEquals(key, saved().getString("requestId"));
        // assertNotEquals reads the old key before the assignment stores the new one.
        say("别的"); await(() -> status().startsWith("发送结果未确认")); assertNotEquals(key, key = saved().getString("requestId"));
        screen.recreate(); assertEquals(key, saved().getString("requestId")); assertEquals("别的", composer().getText().toString());
        // After a switch to person p2, the recreated screen drops both the key and the draft.
        prefs().edit().putString("self", "p2").commit(); screen.recreate(); assertEquals("", saved().getString("requestId")); assertEquals("", composer().getText().toString());
    }

    @Test public void threeFailedStreamConnectionsEndInTheErrorLine() throws Exception {
        serve(300, 0); open(); say("讲个长故事"); await(() -> Start.button(screen.get(), "停止生成").isShown()); backend.stop();
        await(() -> status().equals("接收暂时中断，回答可能仍在后台生成。请从历史重新打开。"));
    }

    /**
     * The Bundle holds what the activity writes in onSaveInstanceState, as the controller drives
     * it.
     */
    Bundle saved() { Bundle b = new Bundle(); screen.saveInstanceState(b); return b; }
}
