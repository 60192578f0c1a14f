/*
 * Drives the native message list against a local MessageServer loaded from a JSON stub. It covers
 * opening through the OpenIntent plugin, paging by dragging up, refreshing by dragging down, and
 * swiping a row to delete it on the server. It also covers tapping a row to open the page viewer
 * and the no-network, empty and failed-request cases. Network state is set through Robolectric's
 * ConnectivityManager shadow before each test. OkHttp answers on its own threads, so the helpers
 * sleep and idle the main looper until a row count, toast or page field reaches the expected
 * value.
 */
package com.alsalix.MessageList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alsalix.AiTaiDa.CordovaHost;
import com.alsalix.AiTaiDa.R;
import com.alsalix.openIntent.OpenIntent;
import com.alsalix.openIntent.Snippet;

import example.messages.MessageServer;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MessageListTest {
    /**
     * Read from the http.proxyPort system property, which must be set because its value is unboxed
     * to an int. serverList connects to the same port directly.
     */
    private static final int PORT = Integer.getInteger("http.proxyPort");
    private MessageServer server;

    /** Wi-Fi and mobile networks as a device reports them (Robolectric's default ones have no type name). */
    private static void network(boolean wifiConnected) {
        // Both network types are set so code reading either one finds a defined state.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                networkInfo(ConnectivityManager.TYPE_WIFI, "WIFI", wifiConnected));
        // Mobile stays disconnected, so connectivity depends on the Wi-Fi flag alone.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
                networkInfo(ConnectivityManager.TYPE_MOBILE, "MOBILE", false));
    }

    private static NetworkInfo networkInfo(int type, String typeName, boolean connected) {
        // Arguments: no detailed state, the type, subtype 0, available, and the given connected
        // flag.
        NetworkInfo info = ShadowNetworkInfo.newInstance(null, type, 0, true, connected);
        // mTypeName is the private field behind getTypeName, which the shadow leaves empty.
        ReflectionHelpers.setField(info, "mTypeName", typeName);
        return info;
    }

    @Before
    public void startServer() throws Exception {
        // Wi-Fi is connected by default; withoutNetworkShowsNoData turns it off afterwards.
        network(true);
        // The stub path is relative to the directory the tests run in.
        byte[] data = Files.readAllBytes(Paths.get("stubs/example/messages/messages.json"));
        server = new MessageServer(PORT, new JSONArray(new String(data, StandardCharsets.UTF_8)));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static MessageList open(String userId, String typeId) {
        // Builds the list directly, skipping the plugin, with the same extras OpenIntent sets.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageList.class)
                .putExtra(OpenIntent.extraTitle, "通知").putExtra("userId", userId).putExtra("typeId", typeId);
        return Robolectric.buildActivity(MessageList.class, intent).setup().get();
    }

    /** Runs the main looper until the condition holds: the server answers on OkHttp's threads. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Ten seconds from now; the loop fails with "timed out" once that passes.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Sleeping gives OkHttp's threads time to post their results before the looper is
            // drained again.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Runs the main looper a task at a time until the list asks for the page, then holds it
     * until OkHttp's thread has posted the server's answer to it.
     */
    private static void awaitAnswerPosted(MessageList activity, int page) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs one task at a time, so the loop stops right after the request for the wanted page
        // is made and before any answer is handled.
        while (ReflectionHelpers.<Integer>getField(activity, "page") != page) {
            // A zero next-task time means nothing is scheduled, so the page field could never
            // change.
            assertFalse("no request", looper.getNextScheduledTaskTime().isZero());
            looper.runOneTask();
        }
        Dispatcher dispatcher = ReflectionHelpers.<OkHttpClient>getStaticField(MessageList.class, "okHttpClient")
                .dispatcher();
        long end = System.currentTimeMillis() + 10000;
        // Once OkHttp has no running calls, the answer has been posted to the main looper but not
        // yet run, because the looper is no longer being driven.
        while (dispatcher.runningCallsCount() > 0) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private static ListView list(MessageList activity) {
        return activity.findViewById(R.id.listView);
    }

    private static int rows(MessageList activity) {
        ListView list = list(activity);
        // Counts message rows only, since the list's count includes its header and footer views.
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static void awaitRows(final MessageList activity, final int rows) throws InterruptedException {
        await(() -> rows(activity) == rows);
    }

    private static void drag(View view, float fromX, float fromY, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        // Four moves spread evenly, 20 ms apart. For example, going from y 300 to 50 they pass
        // 237.5, 175, 112.5 and 50.
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 4, fromY + (toY - fromY) * i / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, toY, 0));
        // Idling runs whatever the gesture scheduled, such as a load or refresh request.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row view of a message (the list's children start with its header). */
    private static ViewGroup row(MessageList activity, int index) {
        ListView list = list(activity);
        // getChildAt counts visible children only, so the first visible position is subtracted.
        // For example, with one header and position 0 visible, message 0 is child 1.
        return (ViewGroup) list.getChildAt(list.getHeaderViewsCount() + index - list.getFirstVisiblePosition());
    }

    private static void swipeLeft(MessageList activity, int index) {
        View row = row(activity, index);
        // The drag runs along the row's vertical middle from x 300 to x 20, a leftward swipe.
        float y = row.getTop() + row.getHeight() / 2f;
        drag(list(activity), 300, y, 20, y);
    }

    private static JSONObject serverList(String userId, String typeId) throws Exception {
        // Asks the server directly for page 1 of this user's list of this type, bypassing the app,
        // to check what the server holds.
        URL url = new URL("http://127.0.0.1:" + PORT + "/Home/Message/getMessageList//userId/" + userId
                + "/typeId/" + typeId + "/page/1");
        try (InputStream in = url.openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void thePageOpensTheListWhichShowsTheFirstPageLoadsMoreAndRefreshes() throws Exception {
        CordovaHost host = new CordovaHost();
        CordovaPlugin openIntent = host.pluginManager.getPlugin("OpenIntent");
        CordovaHost.Caller caller = host.caller();
        // Arguments are title, user id and type id, in that order; success is sent once the start
        // is requested.
        assertTrue(openIntent.execute("messageList", "[\"通知\",\"1\",\"2\"]", caller));
        assertEquals(PluginResult.Status.OK.ordinal(), caller.received.get(0).getStatus());
        // An action OpenIntent does not handle returns false.
        assertFalse(openIntent.execute("snippet", "[]", host.caller()));
        Intent started = shadowOf(host.activity).getNextStartedActivity();
        // The plugin only asks Android to start the list, so the test builds it from the recorded
        // intent.
        MessageList activity = Robolectric.buildActivity(MessageList.class, started).setup().get();
        assertEquals("通知", ((TextView) activity.findViewById(R.id.message_title)).getText().toString());
        // The first page fills six rows from the stub.
        awaitRows(activity, 6);

        ListView list = list(activity);
        // Selecting the second-to-last entry brings the list's end into view before the upward
        // drag.
        list.setSelection(list.getCount() - 2);
        shadowOf(Looper.getMainLooper()).idle();
        drag(list, 100, 300, 100, 50);
        // Stops with page 2 requested and its answer posted but not yet applied.
        awaitAnswerPosted(activity, 2);
        // While that answer waits, the list view and its adapter must still agree on the count, so
        // the data must not change before the posted task runs.
        assertEquals(list.getCount(), list.getAdapter().getCount());
        // Page 2 adds two rows, for eight in all.
        awaitRows(activity, 8);

        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        // A downward drag from the top starts a refresh.
        drag(list, 100, 50, 100, 300);
        // Two seconds of looper time let the refresh's delayed steps run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The refresh reloads only the first page, so the list is back to six rows.
        awaitRows(activity, 6);
    }

    @Test
    public void swipeAndDeleteRemovesTheMessageOnTheServerAndFromTheList() throws Exception {
        MessageList activity = open("1", "2");
        awaitRows(activity, 6);
        // The swipe reveals the delete button as the row's second child.
        swipeLeft(activity, 0);
        View delete = row(activity, 0).getChildAt(1);
        delete.performClick();
        // The deleted message leaves the list: six rows become five.
        awaitRows(activity, 5);

        // Seven remain on the server, matching the eight messages the list reached for user 1 and
        // type 2 before the delete.
        assertEquals(7, serverList("1", "2").getInt("nums"));
        // The second message now heads the list.
        assertEquals("通知 2", ((TextView) row(activity, 0).findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void tappingARowOpensItsPageWithUserAndFile() throws Exception {
        MessageList activity = open("1", "2");
        awaitRows(activity, 6);
        ListView list = list(activity);

        // Position 1 is the first message, because position 0 is the header.
        list.performItemClick(row(activity, 0), 1, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Snippet.class.getName(), started.getComponent().getClassName());
        // The user id and the message's file id are appended as query parameters.
        assertEquals("http://messages.example/Home/Message/view/id/1?UserID=1&FileID=101", started.getStringExtra("url"));
        assertEquals("通知 1", started.getStringExtra("title"));

        list.performItemClick(row(activity, 1), 2, 1);
        // When the message's url already has a query, the parameters are joined with & instead of
        // ?.
        assertEquals("http://messages.example/Home/Message/view?id=2&UserID=1&FileID=102",
                shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void typeOneOffersNoSwipeMenuAndGoBackFinishes() throws Exception {
        MessageList activity = open("1", "1");
        awaitRows(activity, 1);
        swipeLeft(activity, 0);
        // A row of type 1 keeps a single child, so no delete button is added by the swipe.
        assertEquals(1, row(activity, 0).getChildCount());

        activity.findViewById(R.id.go_back).performClick();
        // The back button finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutNetworkShowsNoData() {
        network(false);
        // With no connection the no-data image and toast appear during setup, so no waiting is
        // needed.
        MessageList activity = open("1", "2");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_no_data).getVisibility());
        assertEquals("无法连接网络", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aUserWithNoMessagesIsToldSo() throws Exception {
        MessageList activity = open("2", "2");
        // User 2 has no messages in the stub; the empty answer brings the no-more-records toast
        // and the no-data image.
        await(() -> "没有记录了".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_no_data).getVisibility());
    }

    @Test
    public void aFailedRequestIsToldSo() throws Exception {
        // With the server stopped, the request fails and the request-failed toast appears.
        server.stop();
        open("1", "2");
        await(() -> "请求数据失败".equals(ShadowToast.getTextOfLatestToast()));
    }
}
