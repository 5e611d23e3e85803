/*
 * The app's host under Robolectric: does what Android does and Robolectric doesn't. It pairs the
 * speaker stand-in and shows its A2DP link as connected, starts the activities and services the
 * app asks for, binds MusicService, hands results back, lets real time pass while idling the main
 * looper, delivers taps, drags, clicks and keys, and draws the screen. The tests and the start
 * (Start) use it.
 */
package com.allaria.doss2014.bang.host;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore.Audio.Media;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.allaria.doss2014.bang.MainService;
import com.allaria.doss2014.bang.music.MusicService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public class Host {

	// each host's speaker has an address of its own, so that what an earlier run left going
	// (MainService's timers) finds no device there
	private static int speakers = 0;

	/** One screen of the stack: an activity, or a system screen shown by its action's name. */
	private static class Screen {
		ActivityController<? extends Activity> controller;
		String system;
		Intent intent;
		Activity starter;
		int requestCode;
	}

	public final Application app;
	public final Speaker speaker = new Speaker();
	public final BluetoothDevice speakerDevice;
	private final BluetoothAdapter adapter;
	private final List<Screen> stack = new ArrayList<Screen>();
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<Class<?>, ServiceController<? extends Service>>();
	private final MediaLibraryProvider library;
	// the speaker's A2DP link, connected from the start as on a phone paired with it
	public final BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
	private boolean mainServiceRan = false;
	private int startId = 0;

	public Host(boolean bluetoothOn) {
		app = RuntimeEnvironment.getApplication();
		// install-time permissions of the manifest, granted as Android does
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.MODIFY_AUDIO_SETTINGS);
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(bluetoothOn);
		speakerDevice = adapter.getRemoteDevice(String.format("00:15:83:20:%02X:%02X", speakers / 256 % 256, ++speakers % 256));
		speaker.device = speakerDevice;
		shadowOf(speakerDevice).setName("DOSS SoundBox");
		shadowOf(speakerDevice).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(adapter).setBondedDevices(Collections.singleton(speakerDevice));
		shadowOf(a2dp).addDevice(speakerDevice, BluetoothProfile.STATE_CONNECTED);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		library = Robolectric.setupContentProvider(MediaLibraryProvider.class, "media");
		ShadowMediaPlayer.setMediaInfoProvider(this::mediaInfo);
		// the screens bind MusicService through the application context
		ServiceController<MusicService> music = Robolectric.buildService(MusicService.class).create();
		services.put(MusicService.class, music);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
				music.get().onBind(null));
	}

	public Host() {
		this(true);
	}

	// ---- the media library ----

	/** A song in the phone's media library. */
	public Uri addSong(String title, String artist, String album, int seconds) {
		ContentValues row = new ContentValues();
		row.put(Media.TITLE, title);
		row.put(Media.ARTIST, artist);
		row.put(Media.ALBUM, album);
		row.put(Media.ALBUM_ID, 1);
		row.put(Media.DATA, "/sdcard/Music/" + title + ".mp3");
		row.put(Media.DISPLAY_NAME, title + ".mp3");
		row.put(Media.DURATION, seconds * 1000);
		return app.getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, row);
	}

	/** MediaPlayer learns a song's length from its library row; preparing a song takes 50 ms. */
	private ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
		try (Cursor c = app.getContentResolver().query(Media.EXTERNAL_CONTENT_URI,
				new String[] { Media._ID, Media.DURATION }, null, null, null)) {
			while (c.moveToNext()) {
				Uri uri = Uri.withAppendedPath(Media.EXTERNAL_CONTENT_URI, c.getString(0));
				if (DataSource.toDataSource(app, uri).equals(source))
					return new ShadowMediaPlayer.MediaInfo(c.getInt(1), 50);
			}
		}
		// A source in no library row still prepares, with length 0, where a real player could not
		// open the missing file.
		return new ShadowMediaPlayer.MediaInfo(0, 0);
	}

	// ---- screens and services ----

	public Activity start(Class<? extends Activity> activity) {
		open(new Intent(app, activity), null, -1);
		settle();
		return top();
	}

	/** The top activity, or null while a system screen is on top. */
	public Activity top() {
		return stack.isEmpty() ? null : activityOf(stack.get(stack.size() - 1));
	}

	private static Activity activityOf(Screen screen) {
		return screen.controller == null ? null : screen.controller.get();
	}

	/** The top screen's name: the activity class, or the system screen's action. */
	public String screen() {
		if (stack.isEmpty())
			return "(none)";
		Screen s = stack.get(stack.size() - 1);
		return s.system != null ? s.system : s.controller.get().getClass().getSimpleName();
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> cls) {
		ServiceController<? extends Service> c = services.get(cls);
		return c == null ? null : (T) c.get();
	}

	private void open(Intent intent, Activity starter, int requestCode) {
		Screen screen = new Screen();
		screen.intent = intent;
		screen.starter = starter;
		screen.requestCode = requestCode;
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) componentClass(intent, false);
		Screen below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (below != null && below.controller != null)
			below.controller.pause();
		stack.add(screen);
		// An intent resolving to no class of the app starts nothing; it stands on the stack as a
		// system screen, named by its action, until key or answer closes it.
		if (cls == null) {
			screen.system = intent.getAction();
		} else {
			screen.controller = Robolectric.buildActivity(cls, intent).setup();
			draw();
		}
		if (below != null && below.controller != null)
			below.controller.stop();
	}

	/** The app's class an intent names: its component, else the one the manifest resolves it to. */
	private Class<?> componentClass(Intent intent, boolean service) {
		ComponentName cn = intent.getComponent();
		if (cn == null) {
			PackageManager pm = app.getPackageManager();
			ResolveInfo info = service ? pm.resolveService(intent, 0) : pm.resolveActivity(intent, 0);
			ComponentInfo component = info == null ? null : service ? info.serviceInfo : info.activityInfo;
			if (component == null || !app.getPackageName().equals(component.packageName))
				return null;
			cn = new ComponentName(component.packageName, component.name);
		}
		try {
			return Class.forName(cn.getClassName());
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	private void close(Screen screen, int resultCode, Intent data) {
		boolean wasTop = stack.indexOf(screen) == stack.size() - 1;
		stack.remove(screen);
		if (screen.controller != null)
			screen.controller.pause().stop().destroy();
		Screen below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		boolean comesBack = wasTop && below != null && below.controller != null && !below.controller.get().isFinishing();
		if (comesBack)
			below.controller.restart();
		if (screen.requestCode >= 0 && screen.starter != null && !screen.starter.isDestroyed())
			shadowOf(screen.starter).receiveResult(screen.intent, resultCode, data);
		if (comesBack)
			below.controller.resume();
	}

	@SuppressWarnings("unchecked")
	private void startService(Intent intent) {
		Class<? extends Service> cls = (Class<? extends Service>) componentClass(intent, true);
		if (cls == null)
			return;
		ServiceController<? extends Service> c = services.get(cls);
		if (c == null) {
			// each new service gets the A2DP proxy afresh, as Android gives one to every caller
			shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
			mainServiceRan |= cls == MainService.class;
			c = Robolectric.buildService(cls, intent).create();
			services.put(cls, c);
		}
		// Flags are always 0 and startId counts across all services, where Android numbers starts
		// per service.
		c.withIntent(intent).startCommand(0, ++startId);
	}

	private void stopService(Intent intent) {
		Class<?> cls = componentClass(intent, true);
		if (cls != null && cls != MusicService.class && services.containsKey(cls))
			services.remove(cls).destroy();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs what is due on the main looper and does what Android would for what the app asked:
	 * starts and stops services and activities, and closes finished ones with their results.
	 */
	private void step() {
		// After 100 rounds this returns even if work keeps coming, so endless restarts cannot hang
		// the host.
		for (int round = 0; round < 100; round++) {
			idle();
			boolean changed = false;
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				startService(intent);
				changed = true;
			}
			while ((intent = shadowOf(app).getNextStoppedService()) != null) {
				stopService(intent);
				changed = true;
			}
			for (Class<?> cls : new ArrayList<Class<?>>(services.keySet())) {
				if (cls != MusicService.class && shadowOf(services.get(cls).get()).isStoppedBySelf()) {
					services.remove(cls).destroy();
					changed = true;
				}
			}
			List<ShadowActivity.IntentForResult> asked = new ArrayList<ShadowActivity.IntentForResult>();
			ShadowActivity.IntentForResult next;
			while ((next = shadowOf(app).getNextStartedActivityForResult()) != null)
				asked.add(0, next);
			for (ShadowActivity.IntentForResult r : asked) {
				open(r.intent, top(), r.requestCode);
				changed = true;
			}
			for (Screen s : new ArrayList<Screen>(stack)) {
				Activity a = activityOf(s);
				if (a != null && a.isFinishing()) {
					close(s, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
					changed = true;
				}
			}
			if (!changed)
				return;
		}
	}

	/**
	 * Ends the app's process: its screens and services go, the speaker takes no more links, and
	 * MainService's timers still running are let fire, so that none is left for a later run.
	 */
	public void quit() {
		for (int i = stack.size() - 1; i >= 0; i--)
			if (stack.get(i).controller != null)
				stack.get(i).controller.pause().stop().destroy();
		stack.clear();
		for (ServiceController<? extends Service> c : services.values())
			c.destroy();
		services.clear();
		speaker.refuse = true;
		if (mainServiceRan)
			pass(3000);
		library.shutdown();
	}

	/** Does what is due now, then draws the top screen. */
	public void settle() {
		step();
		draw();
	}

	/** Lets real time pass in small slices, the looper's clock keeping up. */
	public void pass(long ms) {
		// Time moves only while this runs: each real 10 ms sleep is matched by 10 ms on the
		// looper's clock.
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			step();
		}
		settle();
	}

	/** Passes time until the condition holds, at most ms; tells whether it held. */
	public boolean waitFor(java.util.function.BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			pass(50);
		}
		return true;
	}

	// ---- the user ----

	/** The showing dialog, if one is. */
	public Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	private View window() {
		Dialog d = dialog();
		if (d != null)
			return d.getWindow().getDecorView();
		Activity a = top();
		return a == null ? null : a.getWindow().getDecorView();
	}

	public void touch(float x, float y) {
		drag(x, y, x, y);
	}

	/** A finger down at the first point, moved in steps to the second, and lifted there. */
	public void drag(float x1, float y1, float x2, float y2) {
		View w = window();
		if (w == null)
			throw new IllegalStateException("no screen of the app is shown");
		// The gesture's times are made up: ten moves 20 ms apart and the lift at 220 ms, all sent
		// at once.
		long down = SystemClock.uptimeMillis();
		w.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x1, y1, 0));
		for (int i = 1; i <= 10; i++)
			w.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE,
					x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, 0));
		w.dispatchTouchEvent(MotionEvent.obtain(down, down + 220, MotionEvent.ACTION_UP, x2, y2, 0));
		settle();
	}

	/** The view with that id name in the showing dialog or else the top activity. */
	public View find(String idName) {
		int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
		View v = id == 0 || dialog() == null ? null : dialog().findViewById(id);
		if (v == null && id != 0 && top() != null)
			v = top().findViewById(id);
		if (v == null)
			throw new IllegalArgumentException("no view " + idName + " on " + screen());
		return v;
	}

	public void click(String idName) {
		find(idName).performClick();
		settle();
	}

	/** Row n of the list with that id name, as drawn. */
	public View rowView(String listId, int n) {
		AdapterView<?> list = (AdapterView<?>) find(listId);
		View row = list.getChildAt(n - list.getFirstVisiblePosition());
		return row != null ? row : list.getAdapter().getView(n, null, list);
	}

	public void row(String listId, int n) {
		AdapterView<?> list = (AdapterView<?>) find(listId);
		list.performItemClick(rowView(listId, n), n, list.getItemIdAtPosition(n));
		settle();
	}

	/** A key press: volume up or down to the top activity; back closes the top window. */
	public void key(int keyCode) {
		Screen s = stack.get(stack.size() - 1);
		if (keyCode == KeyEvent.KEYCODE_BACK && s.system != null) {
			close(s, Activity.RESULT_CANCELED, null);
		} else if (keyCode == KeyEvent.KEYCODE_BACK && dialog() != null) {
			dialog().cancel();
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back goes straight to onBackPressed, not through dispatchKeyEvent, so the activity's
			// own key handlers never see it.
			top().onBackPressed();
		} else {
			long t = SystemClock.uptimeMillis();
			top().dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, keyCode, 0));
			top().dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, keyCode, 0));
		}
		settle();
	}

	/**
	 * Answers the showing dialog with its positive or negative button; on a system screen, ok
	 * accepts it (turning Bluetooth on where it asked) and cancel refuses it.
	 */
	public void answer(boolean ok) {
		Screen s = stack.get(stack.size() - 1);
		if (s.system != null) {
			// Only the request to enable Bluetooth has an effect; any other system screen just
			// returns RESULT_OK with no data.
			if (ok && BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(s.system))
				shadowOf(adapter).setEnabled(true);
			close(s, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
		} else if (dialog() instanceof AlertDialog) {
			((AlertDialog) dialog()).getButton(ok ? Dialog.BUTTON_POSITIVE : Dialog.BUTTON_NEGATIVE).performClick();
		} else if (dialog() != null) {
			dialog().cancel();
		}
		settle();
	}

	// ---- what the user sees ----

	/** The texts shown on the top window (the showing dialog and the top activity). */
	public List<String> texts() {
		List<String> out = new ArrayList<String>();
		Activity a = top();
		if (a != null)
			collect(a.getWindow().getDecorView(), out);
		if (dialog() != null)
			collect(dialog().getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}

	public String toast() {
		CharSequence t = ShadowToast.getTextOfLatestToast();
		return t == null ? null : t.toString();
	}

	/** Draws the top window, as Android does for a shown screen; returns the picture. */
	public Bitmap draw() {
		View w = window();
		if (w == null || w.getWidth() == 0 || w.getHeight() == 0)
			return null;
		Bitmap bitmap = Bitmap.createBitmap(w.getWidth(), w.getHeight(), Bitmap.Config.ARGB_8888);
		w.draw(new Canvas(bitmap));
		return bitmap;
	}

	public void shot(String file) throws IOException {
		Bitmap bitmap = draw();
		if (bitmap == null)
			throw new IllegalStateException("no screen of the app is shown");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
