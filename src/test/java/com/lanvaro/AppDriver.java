package com.lanvaro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvaro.standin.ApiServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as Android would under Robolectric: the launcher activity from the manifest, then
 * each activity the app starts, with the main looper and the app's own threads running between
 * steps.
 */
public class AppDriver {

	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private int shot;
	private Map<String, ServiceController<? extends Service>> services;
	private final Set<String> wantedServices = new HashSet<>();
	private int startId;

	/** Starts the API server stand-in and sends the app's HTTP to it. */
	public static ApiServer serve() throws IOException {
		ApiServer server = ApiServer.start(0);
		proxyTo(server.getPort());
		return server;
	}

	/** Sends the app's HTTP through the proxy on this local port (the JVM's own proxy settings). */
	public static void proxyTo(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	public Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Starts the launcher activity and follows the app for 8 s, the time it takes to sign in and
	 * open its first screen. A returning user has seen the guide once (the app's "isNotFirstTime"
	 * setting); a first install has not.
	 */
	public void launch(boolean returningUser) throws Exception {
		if (returningUser) {
			app().getSharedPreferences("Settings", 0).edit().putBoolean("isNotFirstTime", true).commit();
		}
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
		List<ResolveInfo> found = app().getPackageManager().queryIntentActivities(main, 0);
		ComponentName launcher = new ComponentName(app(), found.get(0).activityInfo.name);
		start(main.setComponent(launcher));
		settle(8000);
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent) throws Exception {
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity top = current();
		if (top != null && !top.isFinishing()) {
			stack.get(stack.size() - 1).pause().stop();
		}
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
		stack.add(c);
		c.setup();
	}

	public Activity current() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/**
	 * Runs the main looper and lets the app's threads work for ms of real time, starting the
	 * activities the app asks for and closing the ones it finishes.
	 */
	public void settle(long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Intent service = services == null ? null : shadowOf(app()).getNextStartedService();
			if (service != null && service.getComponent() != null) {
				startService(service);
				continue;
			}
			// Robolectric hands out the newest start first: start them in the order the app made them.
			List<Intent> next = new ArrayList<>();
			for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; ) {
				next.add(0, i);
			}
			next.removeIf(i -> i.getComponent() == null);
			for (Intent i : next) {
				start(i);
			}
			if (!next.isEmpty()) {
				continue;
			}
			for (int i = stack.size() - 1; i >= 0; i--) {
				ActivityController<? extends Activity> c = stack.get(i);
				if (c.get().isFinishing()) {
					stack.remove(i);
					if (i == stack.size() && !stack.isEmpty()) {
						stack.get(stack.size() - 1).restart().resume();
					}
					c.pause().stop().destroy();
				}
			}
			Thread.sleep(20);
		}
	}

	/** Settles until ok holds, for up to 20 s of real time, and fails with what if it does not. */
	public void until(String what, BooleanSupplier ok) throws Exception {
		for (int i = 0; i < 100 && !ok.getAsBoolean(); i++) {
			settle(200);
		}
		assertTrue(what, ok.getAsBoolean());
	}

	/** Waits until the screen shows all the texts. */
	public void expect(String... texts) throws Exception {
		until("shows " + Arrays.asList(texts) + " on " + texts(), () -> texts().containsAll(Arrays.asList(texts)));
	}

	/**
	 * From now on settle() also runs the services the app starts, as Android would: each one is
	 * created at its first start and then given every start intent. Given classes, only services of
	 * those classes run, and the app's requests for others are dropped.
	 */
	public void runServices(Class<?>... wanted) {
		if (services == null) {
			services = new HashMap<>();
		}
		for (Class<?> cls : wanted) {
			wantedServices.add(cls.getName());
		}
	}

	@SuppressWarnings("unchecked")
	private void startService(Intent intent) throws Exception {
		String name = intent.getComponent().getClassName();
		if (!wantedServices.isEmpty() && !wantedServices.contains(name)) {
			return;
		}
		ServiceController<? extends Service> c = services.get(name);
		if (c == null) {
			c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
			services.put(name, c);
		}
		c.withIntent(intent).startCommand(0, ++startId);
	}

	/** The activity shown: the current one, or the activity of its current tab. */
	public Activity shown() {
		Activity a = current();
		while (a instanceof ActivityGroup && ((ActivityGroup) a).getLocalActivityManager().getCurrentActivity() != null) {
			a = ((ActivityGroup) a).getLocalActivityManager().getCurrentActivity();
		}
		return a;
	}

	public View find(String idName) {
		int id = app().getResources().getIdentifier(idName, "id", app().getPackageName());
		View v = id == 0 ? null : shown().findViewById(id);
		if (v == null && id != 0) {
			v = current().findViewById(id);
		}
		if (v == null) {
			throw new IllegalArgumentException("no view " + idName + " on " + shown().getClass().getSimpleName());
		}
		return v;
	}

	public void click(String idName) throws Exception {
		find(idName).performClick();
		settle(1500);
	}

	private View withText(View v, String text) {
		if (!v.isShown()) {
			return null;
		}
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = withText(((ViewGroup) v).getChildAt(i), text);
			if (f != null) {
				return f;
			}
		}
		return null;
	}

	/**
	 * Taps what shows the text, on the dialog in front if one is, else on the current screen: a
	 * list's row, the text's own view if it takes clicks, or else the first view beside it, going
	 * outwards, that does (a tile's picture beside its caption).
	 */
	public void tap(String text) throws Exception {
		Dialog d = ShadowDialog.getLatestDialog();
		View v = d != null && d.isShowing() ? withText(d.getWindow().getDecorView(), text) : null;
		if (v == null) {
			v = withText(current().getWindow().getDecorView(), text);
		}
		if (v == null) {
			throw new IllegalArgumentException("no text " + text + " on " + shown().getClass().getSimpleName());
		}
		for (View up = v; up != null; up = up.getParent() instanceof View ? (View) up.getParent() : null) {
			View hit = clickable(up);
			if (hit != null) {
				hit.performClick();
				break;
			}
			if (up.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) up.getParent();
				int k = list.getPositionForView(up);
				list.performItemClick(up, k, list.getItemIdAtPosition(k));
				break;
			}
		}
		settle(1500);
	}

	private View clickable(View v) {
		if (v.isShown() && v.hasOnClickListeners()) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = clickable(((ViewGroup) v).getChildAt(i));
			if (f != null) {
				return f;
			}
		}
		return null;
	}

	/** The texts of the dialog in front, none when no dialog shows. */
	public List<String> dialogTexts() {
		List<String> out = new ArrayList<>();
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			collect(d.getWindow().getDecorView(), out);
		}
		return out;
	}

	public void type(String idName, String text) throws Exception {
		((EditText) find(idName)).setText(text);
		settle(300);
	}

	public void pick(String idName, int k) throws Exception {
		AdapterView<?> list = (AdapterView<?>) find(idName);
		list.performItemClick(list.getChildAt(k - list.getFirstVisiblePosition()), k, list.getItemIdAtPosition(k));
		settle(1500);
	}

	public void back() throws Exception {
		current().onBackPressed();
		settle(1500);
	}

	/** The texts of the shown TextViews on the current screen, top to bottom. */
	public List<String> texts() {
		List<String> out = new ArrayList<>();
		collect(current().getWindow().getDecorView(), out);
		return out;
	}

	private void collect(View v, List<String> out) {
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), out);
			}
		}
	}

	/** Saves the current window as a PNG under target/screens/ and returns the file. */
	public File screenshot(String name) throws Exception {
		View root = current().getWindow().getDecorView();
		Bitmap bm = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bm));
		File dir = new File("target/screens");
		dir.mkdirs();
		File f = new File(dir, String.format("%02d-%s.png", ++shot, name));
		try (FileOutputStream out = new FileOutputStream(f)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	public void report(String step) throws Exception {
		Activity a = current();
		System.out.println("== " + step + " -> " + (a == null ? "(none)" : a.getClass().getName()
				+ (shown() != a ? " / " + shown().getClass().getName() : "")));
		if (a != null) {
			for (String t : texts()) {
				System.out.println("   " + t);
			}
			System.out.println("   screenshot " + screenshot(a.getClass().getSimpleName()));
		}
	}
}
