/*
 * Drives MainActivity under Robolectric through its chat screen: restoring a saved chat from
 * shared preferences, sending questions, copying bubble text, clearing, and playing back streamed
 * answers. The helpers seed the preferences before building the activity, read rows from the list
 * adapter and the saved JSON, and type a question and tap send. Network tests either start the
 * local ChatServer, start nothing to force a connection failure, or call the activity's private
 * request listener with hand-built replies. Replies reach the UI as posts to the main looper, so
 * waitFor sleeps and idles that looper until a condition holds.
 */
package Com.My.AI.SEE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;

import stubs.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Two rows: a user row with a time and a bot row without one. The tests expect the user row at
	 * position 0 and the bot row at 1.
	 */
	private static final String SAVED = "[{\"name\":\"Robin\",\"text\":\"hi bot\",\"time\":\"10:00\"},{\"name\":\"bot\",\"text\":\"hello Robin\"}]";

	/**
	 * Set only by tests that start ChatServer; stopServer shuts it down after each test.
	 */
	private HttpsServer server;
	private MainActivity activity;

	@After
	public void stopServer() {
		if (server != null) server.stop(0);
	}

	private MainActivity open(String saved) {
		// The value is committed before the activity is built, because restoring it is checked
		// right after setup. A null argument leaves the preferences empty, as on a first start.
		if (saved != null) RuntimeEnvironment.getApplication().getSharedPreferences("r", Context.MODE_PRIVATE).edit().putString("mychat", saved).commit();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		return activity;
	}

	private ListView list() {
		return activity.findViewById(R.id.listview1);
	}

	@SuppressWarnings("unchecked")
	private HashMap<String, Object> row(int position) {
		// Rows are the adapter's HashMap items, read by their name, text and time keys.
		return (HashMap<String, Object>) list().getAdapter().getItem(position);
	}

	private ArrayList<HashMap<String, Object>> saved() {
		String json = activity.getSharedPreferences("r", Context.MODE_PRIVATE).getString("mychat", "");
		// Parses the chat exactly as stored, so tests check what would be restored on the next
		// start, not only what the list shows.
		return new Gson().fromJson(json, new TypeToken<ArrayList<HashMap<String, Object>>>(){}.getType());
	}

	private void ask(String question) {
		((EditText) activity.findViewById(R.id.edittext1)).setText(question);
		activity.findViewById(R.id.imageview1).performClick();
	}

	private void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		// Polls up to 200 times with 50 ms sleeps, about 10 seconds, idling the main looper each
		// time so UI-thread callbacks run. The final assert fails the test if the condition never
		// held.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void firstOpenShowsWelcomeToastAndRoundedBars() {
		open(null);
		assertEquals("به  robo خوش آمدید", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.findViewById(R.id.linear1).getBackground() instanceof GradientDrawable);
		assertTrue(activity.findViewById(R.id.linear3).getBackground() instanceof GradientDrawable);
		// With nothing saved, no adapter is set at all, rather than an empty one.
		assertEquals(null, list().getAdapter());
	}

	@Test
	public void openRestoresSavedChat() {
		open(SAVED);
		// A restored chat shows no welcome toast.
		assertEquals(0, ShadowToast.shownToastCount());
		assertEquals(2, list().getAdapter().getCount());
		assertEquals("hi bot", row(0).get("text"));
		assertEquals("hello Robin", row(1).get("text"));
	}

	@Test
	public void clearEmptiesTheList() {
		open(SAVED);
		activity.findViewById(R.id.imageview2).performClick();
		assertEquals(0, list().getAdapter().getCount());
	}

	@Test
	public void tappingABubbleAndYesCopiesItsText() {
		open(SAVED);
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		View user = list().getAdapter().getView(0, null, list());
		// A user row hides linear2 and shows linear1 with the time; a bot row is the reverse, so
		// each bubble is clicked in its own container.
		assertEquals(View.GONE, user.findViewById(R.id.linear2).getVisibility());
		assertEquals("10:00", ((android.widget.TextView) user.findViewById(R.id.textview6)).getText().toString());
		user.findViewById(R.id.linear1).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the dialog's click work finish before the clipboard is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("hi bot", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		View bot = list().getAdapter().getView(1, null, list());
		assertEquals(View.GONE, bot.findViewById(R.id.linear1).getVisibility());
		bot.findViewById(R.id.linear2).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("hello Robin", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void helperCalls() {
		open(SAVED);
		activity.showMessage("hey");
		assertEquals("hey", ShadowToast.getTextOfLatestToast());
		float density = activity.getResources().getDisplayMetrics().density;
		// getDip multiplies by display density; for example, 10 at density 2 gives 20 pixels.
		assertEquals(10 * density, activity.getDip(10), 0.001);
		assertEquals(activity.getResources().getDisplayMetrics().widthPixels, activity.getDisplayWidthPixels());
		assertEquals(activity.getResources().getDisplayMetrics().heightPixels, activity.getDisplayHeightPixels());
		// Fifty draws check that every value stays within 3 to 5 inclusive.
		for (int i = 0; i < 50; i++) {
			int random = activity.getRandom(3, 5);
			assertTrue(random >= 3 && random <= 5);
		}
		View header = activity.findViewById(R.id.linear1);
		int[] location = new int[2];
		header.getLocationInWindow(location);
		assertEquals(location[0], activity.getLocationX(header));
		assertEquals(location[1], activity.getLocationY(header));
		// Row 1 is checked and then unchecked, so only position 0 should remain, returned as the
		// double 0.0.
		list().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		list().setItemChecked(0, true);
		list().setItemChecked(1, true);
		list().setItemChecked(1, false);
		assertEquals(1, activity.getCheckedItemPositionsToArray(list()).size());
		assertEquals(0.0, activity.getCheckedItemPositionsToArray(list()).get(0), 0);
		activity._SetRadiusToView(header, 20, "#ff0000");
		assertEquals(20, ((GradientDrawable) header.getBackground()).getCornerRadius(), 0);
		// The color string #ff0000 is parsed as opaque red, 0xFFFF0000.
		assertEquals(0xFFFF0000, ((GradientDrawable) header.getBackground()).getColor().getDefaultColor());
	}

	@Test
	public void emptyQuestionIsRefused() {
		open(null);
		ask("");
		assertEquals("ابتدا سوال خود را وارد کنید", ShadowToast.getTextOfLatestToast());
		assertEquals(null, list().getAdapter());
	}

	@Test
	public void askAddsUserRowClearsFieldSavesAndRefusesASecondQuestion() throws Exception {
		server = ChatServer.start();
		open(null);
		ask("how are you");
		// The user row is added at once, before any reply, and saved straight away.
		assertEquals(1, list().getAdapter().getCount());
		assertEquals("Robin", row(0).get("name"));
		assertEquals("how are you", row(0).get("text"));
		assertTrue(row(0).get("time").toString().matches("\\d\\d:\\d\\d"));
		assertEquals("", ((EditText) activity.findViewById(R.id.edittext1)).getText().toString());
		assertEquals("how are you", saved().get(0).get("text"));
		// While the first request is still pending, the second tap is refused with a toast and the
		// field keeps its text.
		ask("again");
		assertEquals("سوال قبلی شما در حال بررسی هست", ShadowToast.getTextOfLatestToast());
		assertEquals("again", ((EditText) activity.findViewById(R.id.edittext1)).getText().toString());
	}

	@Test
	public void answerPlaysBackIntoOneBotRowThenSavesAndReopensSending() throws Exception {
		server = ChatServer.start();
		open(null);
		ask("what is two plus two");
		// Two saved rows mean the bot row has been saved, which happens once playback ends.
		waitFor(() -> saved().size() == 2);
		assertEquals(2, list().getAdapter().getCount());
		assertEquals("bot", row(1).get("name"));
		// ChatServer counts the words of the question, five here. The single bot row holds only
		// the final chunk's full sentence, not the earlier partial chunks.
		assertEquals("You asked: what is two plus two (5 words)", row(1).get("text"));
		assertEquals(row(1).get("text"), saved().get(1).get("text"));
		// A third row appearing at once shows that sending reopened after the answer.
		ask("thanks");
		assertEquals("thanks", row(2).get("text"));
	}

	@Test
	public void failedConnectionShowsToastAndReopensSending() throws Exception {
		// No server is started, so the request fails to connect.
		open(null);
		ask("anyone there");
		waitFor(() -> "خطا در اتصال به اینترنت".equals(ShadowToast.getTextOfLatestToast()));
		ask("retry");
		// The retry is accepted, which gives two user rows.
		assertEquals(2, list().getAdapter().getCount());
	}

	private String reply(String word, int chunks) {
		StringBuilder reply = new StringBuilder();
		// Builds newline-separated JSON chunks shaped like the server's. For example, reply("a",
		// 3) gives objects with text a1, a2 and a3, each on its own line.
		for (int i = 1; i <= chunks; i++) reply.append(i == 1 ? "" : "\n").append("{\"text\":\"").append(word).append(i).append("\",\"detail\":{}}");
		return reply.toString();
	}

	@Test
	public void clearStopsAPlaybackAndALateReplyDoesNotPlayOverTheNextOne() throws Exception {
		open(null);
		// The listener is read by reflection so replies can be fed in directly, without
		// ChatServer.
		RequestNetwork.RequestListener listener = ReflectionHelpers.getField(activity, "_send_request_listener");
		ask("one");
		// Forty chunks make a playback long enough to interrupt with a clear.
		listener.onResponse("", reply("a", 40), new HashMap<String, Object>());
		waitFor(() -> list().getAdapter().getCount() == 2);
		activity.findViewById(R.id.imageview2).performClick();
		// The pause gives any playback still running time to re-add rows; the count must still be
		// 0 afterwards.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, list().getAdapter().getCount());
		ask("two");
		// Question two is cleared before its reply arrives, so the b reply that follows is late.
		// Only the c reply for question three should end up in the list, showing its last chunk,
		// c3.
		activity.findViewById(R.id.imageview2).performClick();
		ask("three");
		listener.onResponse("", reply("b", 40), new HashMap<String, Object>());
		listener.onResponse("", reply("c", 3), new HashMap<String, Object>());
		waitFor(() -> saved().size() == 2);
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, list().getAdapter().getCount());
		assertEquals("c3", row(1).get("text"));
	}

	@Test
	public void unreadableReplyShowsToastAndReopensSending() {
		open(null);
		ask("hello");
		RequestNetwork.RequestListener listener = ReflectionHelpers.getField(activity, "_send_request_listener");
		// A body that is not chunk JSON must produce the toast checked here and still reopen
		// sending.
		listener.onResponse("", "<html>busy</html>", new HashMap<String, Object>());
		assertEquals("خطایی رخ داد", ShadowToast.getTextOfLatestToast());
		ask("again");
		assertEquals("again", row(1).get("text"));
	}
}
