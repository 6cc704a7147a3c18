/*
 * Runs the app once end to end under Robolectric against the local ChatServer, taking questions
 * from a system property and reporting on standard output. Each question is sent as a user would
 * send it. The main looper is then pumped until either a new toast appears or the saved chat ends
 * in a bot row. State carries across runs only through the chat file, which seeds shared
 * preferences before setup and is rewritten from them afterwards.
 */
package Com.My.AI.SEE;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;

import stubs.ChatServer;

/**
 * The start, not a test: opens the app as Android would, types each question of -Dquestions
 * ("first|second") into the field and taps send, then prints the toasts and the chat rows and
 * writes the screen to target/screen.png. The chat is kept between starts in target/mychat.json.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	private static final Path CHAT = Paths.get("target/mychat.json");
	/**
	 * The toast count already reported; any rise in ShadowToast.shownToastCount above this value
	 * means a new toast.
	 */
	private int toasts = 0;

	@Test
	public void start() throws Exception {
		HttpsServer server = ChatServer.start();
		SharedPreferences shared = RuntimeEnvironment.getApplication().getSharedPreferences("r", Context.MODE_PRIVATE);
		if (Files.exists(CHAT)) shared.edit().putString("mychat", Files.readString(CHAT)).commit();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		printToasts();
		// With the property unset, split yields one empty string, which the isEmpty check skips.
		for (String question : System.getProperty("questions", "").split("\\|")) {
			if (question.isEmpty()) continue;
			((EditText) activity.findViewById(R.id.edittext1)).setText(question);
			activity.findViewById(R.id.imageview1).performClick();
			// Waits at most 600 × 50 ms, about 30 seconds; a new toast or a finished answer ends
			// the wait early.
			for (int i = 0; i < 600 && ShadowToast.shownToastCount() == toasts && !answered(shared); i++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}
			printToasts();
		}
		server.stop(0);
		ListAdapter rows = ((ListView) activity.findViewById(R.id.listview1)).getAdapter();
		// rows can be null on a first run with no questions, because no adapter is set until a
		// chat exists.
		for (int i = 0; rows != null && i < rows.getCount(); i++) {
			HashMap<?, ?> row = (HashMap<?, ?>) rows.getItem(i);
			System.out.println(row.get("name") + (row.containsKey("time") ? " " + row.get("time") : "") + ": " + row.get("text"));
		}
		// Written back so that the next start restores this chat.
		Files.writeString(CHAT, shared.getString("mychat", ""), StandardCharsets.UTF_8);
		View screen = activity.getWindow().getDecorView();
		// NATIVE graphics mode lets the decor view draw real pixels into this bitmap.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: target/screen.png");
	}

	/** The playback ends by saving the chat with the bot's row last. */
	private static boolean answered(SharedPreferences shared) {
		List<?> rows = new Gson().fromJson(shared.getString("mychat", "[]"), List.class);
		// An empty list means no reply yet. Otherwise the last row's name decides: a user row last
		// means the answer is still pending.
		return !rows.isEmpty() && !"Robin".equals(((java.util.Map<?, ?>) rows.get(rows.size() - 1)).get("name"));
	}

	private void printToasts() {
		// Only the latest toast text is printed, even if several toasts were shown since the last
		// call.
		if (ShadowToast.shownToastCount() > toasts) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		toasts = ShadowToast.shownToastCount();
	}
}
