/*
 * Static helpers that let the tests act as a passenger. waitFor drains the Robolectric main looper
 * while it polls a condition, and dispatcher reads JSON from the company server. screen, withText
 * and texts walk the view tree to read shown text or to find a view by its text.
 */
package lct.belrara;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/** What a passenger sees and waits for: screen text and background work reaching the screen. */
public final class Passenger {
	private Passenger() {
	}

	/** Runs the main looper until the condition holds (background tasks post their results there). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// A deadline of 20 seconds, in nanoseconds; nanoTime does not jump when the wall clock
		// changes.
		long end = System.nanoTime() + 20_000_000_000L;
		while (true) {
			// Idle first, so results posted by finished background tasks reach the screen before
			// the check.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			// Checked after the condition, so one last poll always runs before this fails.
			if (System.nanoTime() > end) {
				throw new AssertionError("timed out waiting");
			}
			// A short pause gives worker threads time to progress between polls.
			Thread.sleep(20);
		}
	}

	/** A dispatcher call or read-back at the company's stand-in server, e.g. "assign?guid=...". */
	public static JSONObject dispatcher(String call) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://dispatch-host.example:48861/dispatch/" + call).openConnection();
		// The \A delimiter makes the whole response body a single token; try-with-resources closes
		// the stream.
		try (Scanner in = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
			return new JSONObject(in.next());
		}
	}

	/** The activity, its title and the texts now shown, one screen dump. */
	public static String screen(Activity activity) {
		StringBuilder sb = new StringBuilder("Activity: ").append(activity.getClass().getName());
		// Sherlock activities keep their title in the support action bar, so Activity.getTitle
		// would miss it.
		CharSequence title = activity instanceof SherlockFragmentActivity
				? ((SherlockFragmentActivity) activity).getSupportActionBar().getTitle() : activity.getTitle();
		sb.append("\nTitle: ").append(title).append("\nTexts:");
		texts(activity.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	/** The shown view whose text is {@code text}, as a passenger finds a button by its label. */
	public static View withText(View v, String text) {
		// Searches depth first, parent before children; the first shown TextView whose text equals
		// text wins, and null means nothing matched.
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = withText(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static void texts(View v, StringBuilder sb) {
		// A hidden view hides all its children too, so the whole branch is skipped.
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append("\n  ").append(((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}
}
