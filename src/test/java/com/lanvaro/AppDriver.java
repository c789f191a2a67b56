package com.lanvaro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ext.SatelliteMenu;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaro.standin.ApiServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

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
	/** The activities started for a result: their request, and the activity that asked. */
	private final Map<ActivityController<?>, IntentForResult> requests = new HashMap<>();
	private final Map<ActivityController<?>, ActivityController<?>> callers = new HashMap<>();
	/** The system's picker, open for the caller's request until choose() answers it. */
	private IntentForResult pick;
	private ActivityController<?> picker;
	/** What the system did with the intents no activity of the app takes, since the last report. */
	private final List<String> system = new ArrayList<>();
	private int toastsSeen;
	/** Whether the app finished its last activity and has started none since. */
	private boolean between;
	private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	/** The device's media files, as MediaStore lists them: the row of file k has _id k + 1. */
	static final List<File> MEDIA = new ArrayList<>();
	/** The wall-clock time that the device's clock has been moved up to: it keeps step with the wall clock. */
	private long clock = System.currentTimeMillis();

	/** The device, with an accelerometer and the audio codecs (HostAudio) as phones have. */
	public AppDriver() {
		shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
		HostAudio.install();
	}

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
		between = false;
		c.setup();
	}

	public Activity current() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/**
	 * Runs the main looper, its clock moved by the real time that passes, and lets the app's threads
	 * work for ms of real time, starting the activities the app asks for and closing the ones it
	 * finishes; while no activity shows since the app finished its last (one screen finished before
	 * its next started), up to 10 s more.
	 */
	public void settle(long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end || stack.isEmpty() && between && System.currentTimeMillis() < end + 10000) {
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
			clock = now;
			if (alarms) {
				fireDueAlarms();
			}
			Intent service = services == null ? null : shadowOf(app()).getNextStartedService();
			if (service != null && service.getComponent() != null) {
				startService(service);
				continue;
			}
			// Robolectric hands out the newest start first: start them in the order the app made them.
			List<Intent> next = new ArrayList<>();
			List<IntentForResult> asked = new ArrayList<>();
			for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; ) {
				next.add(0, i);
				asked.add(0, current() == null ? null : shadowOf(current()).getNextStartedActivityForResult());
			}
			for (int k = 0; k < next.size(); k++) {
				IntentForResult r = asked.get(k) != null && asked.get(k).requestCode >= 0 ? asked.get(k) : null;
				ActivityController<?> caller = stack.isEmpty() ? null : stack.get(stack.size() - 1);
				if (next.get(k).getComponent() == null) {
					host(next.get(k), r, caller);
					continue;
				}
				start(next.get(k));
				if (r != null) {
					requests.put(stack.get(stack.size() - 1), r);
					callers.put(stack.get(stack.size() - 1), caller);
				}
			}
			if (!next.isEmpty()) {
				continue;
			}
			for (int i = stack.size() - 1; i >= 0; i--) {
				ActivityController<? extends Activity> c = stack.get(i);
				if (c.get().isFinishing()) {
					stack.remove(i);
					boolean top = i == stack.size() && !stack.isEmpty();
					if (top) {
						stack.get(stack.size() - 1).restart();
					}
					between = stack.isEmpty();
					IntentForResult r = requests.remove(c);
					ActivityController<?> caller = callers.remove(c);
					if (r != null && stack.contains(caller)) {
						shadowOf(caller.get()).receiveResult(r.intent, shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
					}
					if (top) {
						stack.get(stack.size() - 1).resume();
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

	/**
	 * What shows in front of the screen: the content of a popup window that shows (a menu popped
	 * up over the screen), else the newest dialog that still shows (one whose window the window
	 * manager refused, isShowing() though it is, does not); null when neither does.
	 */
	private View front() {
		PopupWindow w = shadowOf(app()).getLatestPopupWindow();
		if (w != null && w.isShowing()) {
			return w.getContentView();
		}
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing() && shown.get(i).getWindow().getDecorView().getParent() != null) {
				return shown.get(i).getWindow().getDecorView();
			}
		}
		return null;
	}

	/** The view of that id: on the dialog or popup in front if it has one, else on the screen. */
	public View find(String idName) {
		int id = app().getResources().getIdentifier(idName, "id", app().getPackageName());
		View f = front();
		View v = id == 0 || f == null ? null : f.findViewById(id);
		if (v == null && id != 0) {
			v = shown().findViewById(id);
		}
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

	/** Whether the view is shown: on screen, and the current page where it is a page of a pager. */
	private static boolean visible(View v) {
		if (!v.isShown() || !(v.getParent() instanceof ViewPager)) {
			return v.isShown();
		}
		ViewPager p = (ViewPager) v.getParent();
		Object page = ReflectionHelpers.callInstanceMethod(p, "infoForChild", ReflectionHelpers.ClassParameter.from(View.class, v));
		return page == null || (int) ReflectionHelpers.getField(page, "position") == p.getCurrentItem();
	}

	/** The first view shown in v's tree, v first, that is what is looked for; null when none is. */
	private static View first(View v, Predicate<View> what) {
		if (!visible(v)) {
			return null;
		}
		if (what.test(v)) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = first(((ViewGroup) v).getChildAt(i), what);
			if (f != null) {
				return f;
			}
		}
		return null;
	}

	private static View withText(View v, String text) {
		return first(v, x -> x instanceof TextView && text.contentEquals(((TextView) x).getText()));
	}

	/**
	 * Taps what shows the text, on the dialog or popup in front if one is, else on the current
	 * screen: the text's own view, or the nearest view around it, going outwards, that takes
	 * clicks (a check box toggles); a list's row, by the list's item click; or else the first view
	 * beside it, going outwards, that takes clicks (a tile's picture beside its caption).
	 */
	public void tap(String text) throws Exception {
		View f = front();
		View v = f != null ? withText(f, text) : null;
		if (v == null) {
			v = withText(current().getWindow().getDecorView(), text);
		}
		// below the screen's end: scrolls the list on the screen down to it, as a user would
		AbsListView scroll = f != null ? null : (AbsListView) first(current().getWindow().getDecorView(), x -> x instanceof AbsListView);
		for (int last = -1; v == null && scroll != null && last < scroll.getLastVisiblePosition() && scroll.getLastVisiblePosition() < scroll.getCount() - 1; ) {
			last = scroll.getLastVisiblePosition();
			scroll.setSelection(last);
			settle(300);
			v = withText(scroll, text);
		}
		if (v == null) {
			throw new IllegalArgumentException("no text " + text + " on " + shown().getClass().getSimpleName());
		}
		for (View up = v; up != null; up = up.getParent() instanceof View ? (View) up.getParent() : null) {
			if (takesClicks(up)) {
				up.performClick();
				settle(1500);
				return;
			}
			if (up.getParent() instanceof AdapterView && ((AdapterView<?>) up.getParent()).getOnItemClickListener() != null) {
				AdapterView<?> list = (AdapterView<?>) up.getParent();
				int k = list.getPositionForView(up);
				list.performItemClick(up, k, list.getItemIdAtPosition(k));
				settle(1500);
				return;
			}
		}
		for (View up = v; up != null; up = up.getParent() instanceof View ? (View) up.getParent() : null) {
			View hit = first(up, AppDriver::takesClicks);
			if (hit != null) {
				hit.performClick();
				break;
			}
		}
		settle(1500);
	}

	private static boolean takesClicks(View v) {
		return v.hasOnClickListeners() || v instanceof CompoundButton && v.isClickable();
	}

	/** The texts of the dialog or popup in front, none when none shows. */
	public List<String> dialogTexts() {
		List<String> out = new ArrayList<>();
		View f = front();
		if (f != null) {
			collect(f, out);
		}
		return out;
	}

	/** The texts of the toasts shown since the last call. */
	public List<String> newToasts() {
		List<Toast> all = shadowOf(app()).getShownToasts();
		List<String> out = new ArrayList<>();
		for (Toast t : all.subList(Math.min(toastsSeen, all.size()), all.size())) {
			out.add(String.valueOf((Object) ReflectionHelpers.getField(Shadow.extract(t), "text")));
		}
		toastsSeen = all.size();
		return out;
	}

	/** Shakes the phone for 4 s: the x axis swings +-20 m/s2 at 2.5 Hz, sampled every 20 ms. */
	public void shake() throws Exception {
		ShadowSensorManager sensors = shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE));
		for (int t = 0; t < 200; t++) {
			float x = (float) (20 * Math.sin(2 * Math.PI * 2.5 * t / 50));
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
					.setTimestamp(t * 20_000_000L).setValues(new float[] {x, 0, 9.8f}).build());
			settle(20);
		}
		settle(1500);
	}

	/**
	 * A finger on the view at x 100, as a pull of a list: down at the first y, moving through each
	 * later one and lifted at the last.
	 */
	public void pull(String id, float... ys) throws Exception {
		View v = find(id);
		long t = SystemClock.uptimeMillis();
		for (int k = 0; k <= ys.length; k++) {
			int action = k == 0 ? MotionEvent.ACTION_DOWN : k == ys.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100, ys[Math.min(k, ys.length - 1)], 0));
		}
		settle(1500);
	}

	/** Swipes the pager on the screen to its next page. */
	public void swipe() throws Exception {
		ViewPager p = (ViewPager) first(current().getWindow().getDecorView(), v -> v instanceof ViewPager);
		if (p == null) {
			throw new IllegalArgumentException("no pager on " + shown().getClass().getSimpleName());
		}
		p.setCurrentItem(p.getCurrentItem() + 1, false);
		settle(1500);
	}

	/**
	 * Puts the files on the device's storage (pictures under Pictures/, the rest under Music/) and
	 * in MediaStore, as Android's media scanner would.
	 */
	public void media(List<File> files) throws IOException {
		MEDIA.clear();
		for (File f : files) {
			File to = new File(Environment.getExternalStorageDirectory(), (picture(f) ? "Pictures/" : "Music/") + f.getName());
			to.getParentFile().mkdirs();
			if (!to.getAbsoluteFile().equals(f.getAbsoluteFile())) {
				Files.copy(f.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			MEDIA.add(to);
		}
		Robolectric.buildContentProvider(MediaStoreProvider.class).create("media");
	}

	static boolean picture(File f) {
		return f.getName().toLowerCase().matches(".*\\.(jpe?g|png|gif|bmp|webp)");
	}

	/** The text of the ID3v2 frame id (TIT2 the title, TPE1 the artist) at the head of the file, or null. */
	static String tag(File f, String id) {
		try (InputStream in = new FileInputStream(f)) {
			byte[] b = in.readNBytes(10);
			if (b.length < 10 || b[0] != 'I' || b[1] != 'D' || b[2] != '3') {
				return null;
			}
			b = in.readNBytes((b[6] & 0x7f) << 21 | (b[7] & 0x7f) << 14 | (b[8] & 0x7f) << 7 | b[9] & 0x7f);
			for (int i = 0, n; i + 11 <= b.length && b[i] != 0; i += 10 + n) {
				n = (b[i + 4] & 0xff) << 24 | (b[i + 5] & 0xff) << 16 | (b[i + 6] & 0xff) << 8 | b[i + 7] & 0xff;
				if (new String(b, i, 4, StandardCharsets.ISO_8859_1).equals(id)) {
					Charset cs = b[i + 10] == 1 ? StandardCharsets.UTF_16 : b[i + 10] == 3 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
					return new String(b, i + 11, Math.min(n - 1, b.length - i - 11), cs).replace("\0", "").trim();
				}
			}
		} catch (IOException e) {
			// unreadable: no tag
		}
		return null;
	}

	/**
	 * The device's media store: audio and image rows of the files that media() put on the device,
	 * titled as the media scanner does: from the ID3 tag, or by file name without one. A selection
	 * of "_id=?" or "_data=?" picks rows; other selections are not applied.
	 */
	public static class MediaStoreProvider extends ContentProvider {
		private static Object value(String col, int id, File f) {
			String name = f.getName();
			switch (col) {
			case "_id": return id;
			case "_data": return f.getAbsolutePath();
			case "_display_name": return name;
			case "title": return tag(f, "TIT2") != null ? tag(f, "TIT2") : name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
			case "artist": return tag(f, "TPE1") != null ? tag(f, "TPE1") : "<unknown>";
			case "album": case "bucket_display_name": return f.getParentFile().getName();
			case "_size": return f.length();
			case "date_modified": return f.lastModified() / 1000;
			case "is_music": return 1;
			case "mime_type": return picture(f) ? "image/" + name.substring(name.lastIndexOf('.') + 1) : "audio/mpeg";
			default: return 0;
			}
		}

		private static boolean picked(Uri uri, String sel, String[] args, int id, File f) {
			if (f == null || picture(f) != uri.getPath().contains("/images/")) {
				return false;
			}
			String last = uri.getLastPathSegment();
			if (last != null && last.matches("\\d+") && Integer.parseInt(last) != id) {
				return false;
			}
			String s = sel == null ? "" : sel.replace(" ", "");
			return s.equals("_id=?") ? args[0].equals(String.valueOf(id)) : !s.equals("_data=?") || args[0].equals(f.getAbsolutePath());
		}

		@Override
		public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
			String[] c = cols != null ? cols : new String[] {"_id", "_data", "_display_name", "title"};
			MatrixCursor out = new MatrixCursor(c);
			for (int k = 0; k < MEDIA.size(); k++) {
				if (picked(uri, sel, args, k + 1, MEDIA.get(k))) {
					Object[] row = new Object[c.length];
					for (int j = 0; j < c.length; j++) {
						row[j] = value(c[j], k + 1, MEDIA.get(k));
					}
					out.addRow(row);
				}
			}
			return out;
		}

		@Override
		public int delete(Uri uri, String sel, String[] args) {
			int n = 0;
			for (int k = 0; k < MEDIA.size(); k++) {
				if (picked(uri, sel, args, k + 1, MEDIA.get(k))) {
					MEDIA.set(k, null);
					n++;
				}
			}
			return n;
		}

		@Override
		public boolean onCreate() { return true; }
		@Override
		public String getType(Uri uri) { return null; }
		@Override
		public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * The system's part for an intent that no activity of the app takes: a picker of images or
	 * audio stays open until choose(); a crop is done at once as asked (the picture scaled to
	 * outputX x outputY, written to the output file); the camera, which this device lacks, and
	 * anything else asked for a result are cancelled; other intents are only reported.
	 */
	private void host(Intent i, IntentForResult r, ActivityController<?> caller) throws Exception {
		String action = String.valueOf(i.getAction());
		if (r == null || caller == null) {
			system.add("the system is asked to open " + i);
		} else if (action.equals(Intent.ACTION_GET_CONTENT) || action.equals(Intent.ACTION_PICK)) {
			pick = r;
			picker = caller;
			List<String> names = new ArrayList<>();
			for (File f : MEDIA) {
				if (f != null) {
					names.add(f.getName());
				}
			}
			system.add("the system's picker is open: choose:FILE, one of " + names);
		} else if (action.equals("com.android.camera.action.CROP")) {
			Bitmap b = BitmapFactory.decodeFile(file(i.getData()).getPath());
			Uri out = i.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			if (b == null || out == null) {
				system.add("the crop can't read " + i.getData() + ": cancelled");
				shadowOf(caller.get()).receiveResult(i, Activity.RESULT_CANCELED, null);
				return;
			}
			try (FileOutputStream o = new FileOutputStream(out.getPath())) {
				Bitmap.createScaledBitmap(b, i.getIntExtra("outputX", b.getWidth()), i.getIntExtra("outputY", b.getHeight()), true)
						.compress(Bitmap.CompressFormat.JPEG, 90, o);
			}
			system.add("the system cropped " + i.getData() + " to " + out);
			shadowOf(caller.get()).receiveResult(i, Activity.RESULT_OK, new Intent().setData(out));
		} else {
			system.add("the device can't " + action + ": cancelled");
			shadowOf(caller.get()).receiveResult(i, Activity.RESULT_CANCELED, null);
		}
	}

	private static File file(Uri uri) {
		if ("content".equals(uri.getScheme()) && uri.getLastPathSegment().matches("\\d+")) {
			return MEDIA.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
		}
		return new File(uri.getPath());
	}

	/** Chooses the device's media file of that name in the system's picker that the app opened. */
	public void choose(String name) throws Exception {
		if (pick == null) {
			throw new IllegalStateException("no picker is open");
		}
		for (int k = 0; k < MEDIA.size(); k++) {
			File f = MEDIA.get(k);
			if (f != null && f.getName().equals(name)) {
				Uri base = picture(f) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				IntentForResult r = pick;
				pick = null;
				shadowOf(picker.get()).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(base, String.valueOf(k + 1))));
				settle(1500);
				return;
			}
		}
		throw new IllegalArgumentException("no media file " + name);
	}

	/** Types into the field of that id; with no id, into the first field shown in front, else on the screen. */
	public void type(String idName, String text) throws Exception {
		View f = front();
		EditText e = (EditText) (idName.isEmpty() ? first(f != null ? f : current().getWindow().getDecorView(), v -> v instanceof EditText) : find(idName));
		if (e == null) {
			throw new IllegalArgumentException("no text field on " + shown().getClass().getSimpleName());
		}
		e.setText(text);
		settle(300);
	}

	/**
	 * Item k of the list or grid: the item's own click where the cell takes clicks itself, else the list's item click.
	 * On a SatelliteMenu: its button opens it if shut, then item k (in the order the app added them) is tapped.
	 */
	public void pick(String idName, int k) throws Exception {
		View v = find(idName);
		if (v instanceof SatelliteMenu) {
			ViewGroup m = (ViewGroup) v; // the items go in beneath, so the button is last and item k is k from it
			if (k < 0 || k > m.getChildCount() - 2) {
				throw new IllegalArgumentException("the menu " + idName + " has " + (m.getChildCount() - 1) + " items");
			}
			View item = m.getChildAt(m.getChildCount() - 2 - k);
			if (!item.isShown()) {
				m.getChildAt(m.getChildCount() - 1).performClick();
			}
			item.performClick();
			settle(1500);
			return;
		}
		AdapterView<?> list = (AdapterView<?>) v;
		View cell = list.getChildAt(k - list.getFirstVisiblePosition());
		if (cell != null && cell.hasOnClickListeners()) {
			cell.performClick();
		} else {
			list.performItemClick(cell, k, list.getItemIdAtPosition(k));
		}
		settle(1500);
	}

	/**
	 * Presses the back key as Android sends it: down, then up, to the window in front (the dialog
	 * or popup in front, else the screen's), whose activity or dialog takes it in dispatchKeyEvent;
	 * when the down opened another window in front, that window has the focus and the up comes canceled.
	 */
	public void back() throws Exception {
		View f = front();
		View window = f != null ? f.getRootView() : current().getWindow().getDecorView();
		long t = SystemClock.uptimeMillis();
		window.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
		int canceled = front() != f ? KeyEvent.FLAG_CANCELED : 0;
		window.dispatchKeyEvent(new KeyEvent(t, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0, 0, -1, 0, canceled));
		settle(1500);
	}

	/** The texts of the shown TextViews on the current screen, top to bottom. */
	public List<String> texts() {
		List<String> out = new ArrayList<>();
		collect(current().getWindow().getDecorView(), out);
		return out;
	}

	private void collect(View v, List<String> out) {
		if (!visible(v)) {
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
			for (String t : dialogTexts()) {
				System.out.println("   [dialog] " + t);
			}
			for (String t : newToasts()) {
				System.out.println("   [toast] " + t);
			}
			for (String t : system) {
				System.out.println("   [system] " + t);
			}
			system.clear();
			if (services != null && !services.isEmpty()) {
				System.out.println("   [services] " + services.keySet());
			}
			System.out.println("   screenshot " + screenshot(a.getClass().getSimpleName()));
		}
	}

	private boolean alarms;

	/**
	 * From now on settle() also sends the alarms the app set once their time comes, as Android's
	 * AlarmManager would: RTC alarms by the wall clock (the app sets them from it), the others by
	 * the device's elapsed time.
	 */
	public void runAlarms() {
		alarms = true;
	}

	private void fireDueAlarms() {
		ShadowAlarmManager am = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm a : am.getScheduledAlarms()) {
			boolean rtc = a.getType() == AlarmManager.RTC || a.getType() == AlarmManager.RTC_WAKEUP;
			if (a.getTriggerAtMs() <= (rtc ? System.currentTimeMillis() : SystemClock.elapsedRealtime())) {
				am.fireAlarm(a);
			}
		}
	}

	/** Long-presses what shows the text on the current screen: a list's row, else the view itself. */
	public void hold(String text) throws Exception {
		View v = withText(current().getWindow().getDecorView(), text);
		if (v == null) {
			throw new IllegalArgumentException("no text " + text + " on " + shown().getClass().getSimpleName());
		}
		for (View up = v; ; up = (View) up.getParent()) {
			if (up.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) up.getParent();
				int k = list.getPositionForView(up);
				list.getOnItemLongClickListener().onItemLongClick(list, up, k, list.getItemIdAtPosition(k));
				break;
			}
			if (!(up.getParent() instanceof View)) {
				v.performLongClick();
				break;
			}
		}
		settle(1500);
	}

	/** Chooses the item with that title in the options menu of the screen shown. */
	public void menu(String title) throws Exception {
		Activity a = shown();
		RoboMenu m = new RoboMenu(a);
		a.onCreateOptionsMenu(m);
		for (int i = 0; i < m.size(); i++) {
			if (title.contentEquals(m.getItem(i).getTitle())) {
				a.onOptionsItemSelected(m.getItem(i));
				settle(1500);
				return;
			}
		}
		throw new IllegalArgumentException("no menu item " + title + " on " + a.getClass().getSimpleName());
	}
}
