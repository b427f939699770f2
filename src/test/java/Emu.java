import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test harness: starts the built MIDlet jar in MicroEmulator's headless device (the MIDlet
 * class loader that rewrites the game's resource calls), sends key codes through the host's
 * display and reads the game's static state through that class loader.
 */
public final class Emu {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	public static final String JAR = System.getProperty("game.jar", "target/gloftccaf.jar");

	/** URLs the game handed to the host with platformRequest. */
	public static final List<String> requests = new ArrayList<String>();
	static Common common;
	static MemoryRecordStoreManager store = new MemoryRecordStoreManager();
	static Class<?> canvas;

	/** Starts the game from a jar or jad path; the record store is kept unless cleared. */
	public static void start(String path) {
		System.setProperty("java.awt.headless", "true");
		// a game that ended itself hands the device to the host's launcher: let that finish first
		waitFor("the launcher", new Check() {
			public boolean ok() {
				Object m = MIDletBridge.getCurrentMIDlet();
				try {
					return m == null || !m.getClass().getName().equals("GloftCCAF") || m.getClass().getField("canvas").get(null) != null;
				} catch (Exception e) {
					return true;
				}
			}
		}, 5000);
		List<String> params = new ArrayList<String>();
		params.add(new java.io.File(path).getAbsolutePath());
		if (common == null) {
			common = new Common(context());
			common.setRecordStoreManager(store);
			common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
		} else {
			common.initParams(params, null, J2SEDevice.class);
		}
		canvas = null;
		common.initMIDlet(true);
		waitFor("the game canvas", new Check() {
			public boolean ok() {
				Object m = MIDletBridge.getCurrentMIDlet();
				if (m == null || !m.getClass().getName().equals("GloftCCAF")) return false;
				try {
					Class<?> c = m.getClass().getClassLoader().loadClass("GameCanvas");
					if (Class.forName("GloftCCAF", false, m.getClass().getClassLoader()).getField("canvas").get(null) == null) return false;
					canvas = c;
					return true;
				} catch (Exception e) {
					return false;
				}
			}
		}, 10000);
	}

	public static void start() {
		start(JAR);
	}

	/** Starts with an empty record store (defaults). */
	public static void fresh() {
		store.deleteStores();
		start();
	}

	/** Starts, answers the sound prompt with no (sound off), and waits for the main menu list. */
	public static void toMenu() {
		fresh();
		waitState(55, 400);
		key(FIRE);
		waitState(2, 200);
		waitFrames(2);
		key(FIRE);
		waitFor("the main menu list", new Check() {
			public boolean ok() {
				return state() == 2 && ((int[]) get("gameVars"))[0] == 1;
			}
		}, 200 * 83);
	}

	static EmulatorContext context() {
		return new EmulatorContext() {
			DisplayComponent display = new NoUiDisplayComponent();
			InputMethod input = new J2SEInputMethod();
			DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			FontManager fonts = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return display;
			}

			public InputMethod getDeviceInputMethod() {
				return input;
			}

			public DeviceDisplay getDeviceDisplay() {
				return deviceDisplay;
			}

			public FontManager getDeviceFontManager() {
				return fonts;
			}

			public InputStream getResourceAsStream(String name) {
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				synchronized (requests) {
					requests.add(url);
				}
				return false;
			}
		};
	}

	/** A static field of a game class (GameCanvas unless the name is "Class.field"). */
	public static Object get(String name) {
		try {
			Class<?> c = canvas;
			int dot = name.indexOf('.');
			if (dot > 0) {
				c = Class.forName(name.substring(0, dot), false, canvas.getClassLoader());
				name = name.substring(dot + 1);
			}
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Calls a static GameCanvas method by name and argument count. */
	public static Object call(String name, Object... args) {
		try {
			for (java.lang.reflect.Method m : canvas.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					return m.invoke(null, args);
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		throw new IllegalArgumentException(name);
	}

	public static int i(String name) {
		return ((Number) get(name)).intValue();
	}

	public static boolean b(String name) {
		return ((Boolean) get(name)).booleanValue();
	}

	/** Element k of an int[] or byte[] field. */
	public static int at(String name, int k) {
		return ((Number) Array.get(get(name), k)).intValue();
	}

	/** The current state id (head of the state ring). */
	public static int state() {
		return at("stateRing", i("ringHead"));
	}

	/** The in-game sub-state. */
	public static int sub() {
		return i("gameState");
	}

	/** Frames drawn so far. */
	public static int frame() {
		return i("blinkPhase");
	}

	public static void press(int code) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
	}

	public static void release(int code) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
	}

	/** A tap: press, one frame, release, one frame. */
	public static void key(int code) {
		press(code);
		waitFrames(1);
		release(code);
		waitFrames(1);
	}

	public static void keys(int... codes) {
		for (int c : codes) {
			key(c);
		}
	}

	/** Holds a key for n frames. */
	public static void hold(int code, int n) {
		press(code);
		waitFrames(n);
		release(code);
		waitFrames(1);
	}

	public static void waitFrames(int n) {
		final int end = frame() + n;
		waitFor(n + " frames", new Check() {
			public boolean ok() {
				return frame() >= end;
			}
		}, 10000 + n * 300);
	}

	public static void waitState(final int s, int frames) {
		waitFor("state " + s, new Check() {
			public boolean ok() {
				return state() == s;
			}
		}, 10000 + frames * 150);
	}

	public static void waitSub(final int s, int frames) {
		waitFor("sub-state " + s, new Check() {
			public boolean ok() {
				return sub() == s;
			}
		}, 10000 + frames * 150);
	}

	public interface Check {
		boolean ok();
	}

	public static void waitFor(String what, Check check, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + " (state " + (canvas == null ? -1 : state()) + ")");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
