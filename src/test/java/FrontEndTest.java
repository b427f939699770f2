/*
 * Plays the front end with keys through the Emu harness and checks each screen by reading the
 * game's static fields, pixels of the host's screen image and the URLs the host received. The
 * helpers turn menu navigation into single calls: pick steps a list cursor one move at a time and
 * waits out each slide, open and back wait for the target state and then two more frames before
 * the next key, and fromPrompt gets past the sound prompt and the press-key view. Emu.start keeps
 * the record store, so tests that need defaults use Emu.toMenu or delete the stores first, and
 * restarts show what the record keeps.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

import java.awt.image.BufferedImage;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEMutableImage;

/** The start and the front-end screens, played with keys through the running MIDlet. */
public class FrontEndTest {

	/** Moves a list cursor to the item and confirms it (lists take one move per slide). */
	static void pick(int item) {
		// The cursor is read again on every pass, so the loop ends on the item whichever way the
		// list moves it.
		while (Emu.i("cursorIndex") != item) {
			Emu.key(Emu.i("cursorIndex") < item ? Emu.DOWN : Emu.UP);
			Emu.waitFor("the cursor slide", () -> !Emu.b("cursorSliding"), 5000);
		}
		Emu.key(Emu.FIRE);
	}

	/** Picks a main-menu item and waits for its screen. */
	static void open(int item, int state) {
		pick(item);
		Emu.waitState(state, 50);
		Emu.waitFrames(2);
	}

	static void back(int state) {
		Emu.key(Emu.SOFT_RIGHT);
		Emu.waitState(state, 50);
		Emu.waitFrames(2);
	}

	static String[] items() {
		// itemLabels can hold more slots than the list shows, so only the first itemCount labels
		// are kept.
		return Arrays.copyOf((String[]) Emu.get("itemLabels"), Emu.i("itemCount"));
	}

	static String text(int k) {
		return ((String[]) Emu.get("strings"))[k];
	}

	static byte[] save() {
		// A copy, so later writes to the live record can't change what a test compares.
		return ((byte[]) Emu.get("saveData")).clone();
	}

	static byte[] defaults() {
		byte[] d = new byte[103];
		d[40] = d[41] = d[42] = d[43] = d[44] = -1;
		d[67] = 1;
		return d;
	}

	/** The main menu list again (after a restart or a start from a JAD), sound prompt "no". */
	static void toMenu(String path) {
		Emu.start(path);
		fromPrompt();
	}

	static void fromPrompt() {
		Emu.waitState(55, 400);
		Emu.key(Emu.FIRE);
		Emu.waitState(2, 200);
		Emu.waitFrames(2);
		Emu.key(Emu.FIRE);
		// gameVars[0] is 0 on the press-key view and 1 on the list, as the first test checks.
		Emu.waitFor("the main menu list", () -> Emu.state() == 2 && Emu.at("gameVars", 0) == 1, 20000);
	}

	/** The cheat combo on the main menu: it re-enters the menu. */
	static void cheat() {
		Emu.keys('2', '0', '0');
		Emu.waitFor("the menu list again", () -> Emu.state() == 2 && Emu.get("gameVars") != null
				&& Emu.at("gameVars", 0) == 1, 5000);
		Emu.waitFrames(2);
	}

	/** A pixel (RGB) of the host's screen image. */
	static int pixel(int x, int y) throws Exception {
		java.lang.reflect.Field f = org.microemu.app.Common.class.getDeclaredField("emulatorContext");
		f.setAccessible(true);
		// The host's display is reached through Common's private emulatorContext field.
		MutableImage screen = ((org.microemu.EmulatorContext) f.get(Emu.common)).getDisplayComponent().getDisplayImage();
		// The alpha byte is masked off so results compare with plain 0xRRGGBB constants.
		return ((BufferedImage) ((J2SEMutableImage) screen).getImage()).getRGB(x, y) & 0xFFFFFF;
	}

	/** What MicroEmulator's Swing window does on iconify (pauseApp) and deiconify (startApp). */
	static void host(boolean show) throws Exception {
		if (show) {
			// Calls the MIDlet's lifecycle methods directly through its access object, without any
			// window.
			MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).startApp();
		} else {
			MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).pauseApp();
		}
	}

	@Test
	public void startAnswersTheSoundPromptAndShowsThePressKeyScreenThenTheMenu() throws Exception {
		Emu.fresh();
		Emu.waitState(55, 400);
		Emu.waitFrames(2);
		assertEquals("cursor starts on no", 1, Emu.i("cursorIndex"));
		// UP moves the cursor from no to yes.
		Emu.key(Emu.UP);
		Emu.key(Emu.FIRE);
		Emu.waitState(2, 50);
		assertEquals("yes turns sound on", 0, Emu.at("saveData", 42));
		Emu.waitFrames(3);
		assertEquals("press-key view first", 0, Emu.at("gameVars", 0));
		Emu.key(Emu.FIRE);
		Emu.waitFor("the list", () -> Emu.state() == 2 && Emu.at("gameVars", 0) == 1, 5000);
		// no link item without the property
		assertArrayEquals(new String[] { text(6), text(7), text(10), text(11), text(12), text(13) }, items());
		// Each item id is the state its item opens: the open(1, 62), open(2, 57), open(3, 50),
		// open(4, 54) and open(5, 56) calls below rely on this order.
		assertEquals("[70, 62, 57, 50, 54, 56]", Arrays.toString(Arrays.copyOf((int[]) Emu.get("itemIds"), 6)));
		// the list rows stay whole with the cursor below the first row (the list arrows are small)
		Emu.key(Emu.DOWN);
		Emu.waitFrames(4);
		assertEquals("selected row", 0x5070D0, pixel(95, 50));
		assertEquals("row below", 0x304080, pixel(95, 68));
	}

	@Test
	public void optionsFlipTheSoundAndResetAsksThenRestoresTheDefaults() {
		Emu.toMenu();
		cheat(); // unlock marks, something for the reset to undo
		open(2, 57);
		assertEquals("the prompt's no turned sound off", text(24), items()[0]);
		// Each FIRE on the first item flips byte 42 between 0 and -1 and swaps its label between
		// strings 23 and 24.
		Emu.key(Emu.FIRE);
		assertEquals(0, Emu.at("saveData", 42));
		assertEquals(text(23), items()[0]);
		Emu.key(Emu.FIRE);
		assertEquals(-1, Emu.at("saveData", 42));
		assertEquals(text(24), items()[0]);
		pick(1);
		Emu.waitState(63, 50);
		Emu.waitFrames(2);
		assertEquals("cursor starts on no", 1, Emu.i("cursorIndex"));
		// FIRE on no leaves the record alone: byte 45 still shows what the cheat set.
		Emu.key(Emu.FIRE);
		Emu.waitState(57, 50);
		assertEquals(2, Emu.at("saveData", 45));
		pick(1);
		Emu.waitState(63, 50);
		Emu.waitFrames(2);
		// Now on yes: the record is reset at once, and a text view replaces the question until the
		// next FIRE.
		Emu.key(Emu.UP);
		Emu.key(Emu.FIRE);
		assertEquals("done text", 1, Emu.at("gameVars", 0));
		assertArrayEquals(defaults(), save());
		Emu.key(Emu.FIRE);
		Emu.waitState(57, 50);
		Emu.waitFrames(2);
		back(2);
	}

	@Test
	public void helpPagesTurnBetweenTextAndPictureAcrossLevels() {
		Emu.toMenu();
		open(3, 50);
		// Each row is {key, expected cursorIndex, 1 if a text page}; the empty row checks the
		// start. Trace: RIGHT goes from level 0's text to its picture, RIGHT again to level 1's
		// text, LEFT back to level 0's picture, LEFT to its text, and LEFT once more wraps to
		// level 5's picture.
		int[][] steps = { {}, { Emu.RIGHT, 0, 0 }, { Emu.RIGHT, 1, 1 }, { Emu.LEFT, 0, 0 }, { Emu.LEFT, 0, 1 }, { Emu.LEFT, 5, 0 } };
		for (int[] s : steps) {
			if (s.length > 0) Emu.key(s[0]);
			int level = s.length > 0 ? s[1] : 0;
			boolean textPage = s.length == 0 || s[2] == 1;
			assertEquals(level, Emu.i("cursorIndex"));
			assertEquals("text page", textPage, Emu.b("helpShowsText"));
		}
		back(2);
	}

	@Test
	public void aboutScrollsTheCreditsWithTheManifestVersion() {
		Emu.toMenu();
		open(4, 54);
		String credits = (String) Emu.get("scrollText");
		assertTrue(credits, credits.contains("1.0.0") && !credits.contains("X.X.X"));
		int at = Emu.i("scrollPos");
		Emu.waitFrames(5);
		// scrollPos must grow by at least 4 over five frames, so the credits move without a key.
		assertTrue("scrolls", Emu.i("scrollPos") >= at + 4);
		back(2);
	}

	@Test
	public void exitAsksAndYesEndsTheMidlet() {
		Emu.toMenu();
		open(5, 56);
		assertEquals("cursor starts on no", 1, Emu.i("cursorIndex"));
		// FIRE on no returns to the menu; back does the same below.
		Emu.key(Emu.FIRE);
		Emu.waitState(2, 50);
		Emu.waitFrames(2);
		open(5, 56);
		back(2);
		open(5, 56);
		Emu.key(Emu.UP);
		Emu.press(Emu.FIRE); // the MIDlet ends in this frame: no release
		Emu.waitFor("destroyApp", () -> Emu.get("GloftCCAF.canvas") == null, 5000);
		// Bit 0 of loopFlags is clear once the loop has stopped.
		assertEquals("the frame loop ended", 0, Emu.i("loopFlags") & 1);
	}

	@Test
	public void linkItemOpensTheLinkPageThatHandsTheUrlToTheHost() throws Exception {
		File jad = new File(new File(Emu.JAR).getParentFile(), "front-link.jad");
		FileWriter w = new FileWriter(jad);
		// With Link-URL set and no Link-After-Exit line, Device.init makes the link available
		// while the game runs, and Link-Menu true adds the item.
		w.write("MIDlet-1: GloftCCAF, , GloftCCAF\nMIDlet-Name: GloftCCAF\nMIDlet-Vendor: local\nMIDlet-Version: 1.0.0\n"
				+ "MIDlet-Jar-URL: " + new File(Emu.JAR).getName() + "\nLink-Menu: true\nLink-URL: http://localhost/\n");
		w.close();
		// toMenu(path) goes through Emu.start, which keeps the store, so the store is cleared here
		// to get defaults.
		Emu.store.deleteStores();
		toMenu(jad.getPath());
		// The link item takes index 2 and pushes the later items down one place, so open(2, 52)
		// now opens the link page.
		assertEquals(text(9), items()[2]);
		synchronized (Emu.requests) {
			Emu.requests.clear();
		}
		open(2, 52);
		// Opening the page turns byte 40 from its default -1 to 0.
		assertEquals("badge seen", 0, Emu.at("saveData", 40));
		Emu.key(Emu.FIRE);
		Emu.waitState(2, 50);
		// The confirm key starts a thread that hands the URL to the host, so the request can
		// arrive after the state has changed, and the test polls for it.
		Emu.waitFor("the host's request", () -> {
			synchronized (Emu.requests) {
				return Emu.requests.contains("http://localhost/");
			}
		}, 5000);
		Emu.waitFrames(2);
		open(2, 52);
		back(2);
		// The list was cleared before the page first opened, so exactly one request means back
		// added none.
		assertEquals("back hands nothing over", 1, Emu.requests.size());
	}

	@Test
	public void freePlayListsUnlockedLevelsAndTheCheatOpensTheStageChooser() {
		Emu.toMenu();
		open(1, 62);
		assertEquals("six levels", 6, Emu.i("itemCount"));
		// FIRE on a locked level leaves the list where it is, and no confirm soft key is shown.
		Emu.key(Emu.FIRE);
		Emu.waitFrames(6);
		assertEquals("a locked level stays", 62, Emu.state());
		assertEquals("no confirm key", -1, Emu.i("leftSoftKey"));
		back(2);
		cheat();
		assertTrue(Emu.b("cheatMode"));
		open(1, 62);
		// the three rows in view play their unlock animation; its end marks the level playable
		Emu.waitFor("the unlock animations", () -> Emu.at("saveData", 47) == 1, 10000);
		// Item 2 opens the stage chooser, which lists 9 stages for this level.
		pick(2);
		Emu.waitState(60, 50);
		Emu.waitFrames(2);
		assertEquals(9, Emu.i("itemCount"));
		back(62);
		pick(2);
		Emu.waitState(60, 50);
		Emu.waitFrames(2);
		pick(3);
		Emu.waitState(0, 50);
		Emu.waitFrames(2);
		// The fourth stage is index 3 after pick(3).
		assertEquals("stage 4", 3, Emu.i("stageIndex"));
		assertEquals("state of level code 2", 7, Emu.i("levelStateId"));
		// The loading screen waits for a key at stage 1 and then goes to state 51.
		Emu.waitFor("the key prompt", () -> Emu.i("loadScreenStage") == 1, 10000);
		Emu.key(Emu.FIRE);
		Emu.waitState(51, 50);
	}

	@Test
	public void hostPauseStopsTheFramesAndTheMusicAndResumeGoesOn() throws Exception {
		Emu.toMenu();
		// Even with sound off, the menu music is recorded as the current sound.
		assertEquals("menu music (sound off: only recorded)", 0, Emu.i("currentSound"));
		host(false);
		Emu.waitFor("the pause", () -> Emu.b("suspended"), 5000);
		// Pausing stops the music and resets the current sound to -1.
		assertEquals(-1, Emu.i("currentSound"));
		int frame = Emu.frame();
		Thread.sleep(1000);
		// No frame is drawn during a second of pause, so the frame counter stays the same.
		assertEquals("no frames while hidden", frame, Emu.frame());
		host(true);
		Emu.waitFrames(5);
		assertFalse(Emu.b("suspended"));
		assertEquals("music again", 0, Emu.i("currentSound"));
		// After the resume, keys work again: one DOWN moves the cursor to 1.
		Emu.key(Emu.DOWN);
		assertEquals(1, Emu.i("cursorIndex"));
	}

	@Test
	public void soundAndUnlocksSurviveARestartAndSoDoesAReset() {
		Emu.toMenu();
		open(2, 57);
		Emu.key(Emu.FIRE); // sound on, kept in memory
		back(2);
		cheat();
		open(1, 62); // the end of each unlock animation saves the record
		Emu.waitFor("the unlock animations", () -> Emu.at("saveData", 47) == 1, 10000);
		// Restart without clearing the store: the sound byte and unlock byte 45 come back from the
		// saved record.
		Emu.start();
		Emu.waitState(55, 400);
		assertEquals(0, Emu.at("saveData", 42));
		assertEquals(1, Emu.at("saveData", 45));
		fromPrompt();
		open(2, 57);
		pick(1);
		Emu.waitState(63, 50);
		Emu.waitFrames(2);
		// Yes on the reset question; the restart right after it shows that the reset itself wrote
		// the default record.
		Emu.key(Emu.UP);
		Emu.key(Emu.FIRE);
		Emu.start();
		Emu.waitState(55, 400);
		assertArrayEquals(defaults(), save());
	}
}
