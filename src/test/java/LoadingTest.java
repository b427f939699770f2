import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The loading rules of /CONFIG: packs and stages freed and loaded, 29 chunks per loading screen. */
public class LoadingTest {
	static final String[] SLOTS = { "sprites", null, "soundClips", "mapData", "animationData", "noteTables", "storyScripts" };

	static int[] table() {
		return (int[]) Emu.get("resourceEntries");
	}

	/** Entries the current load wants: pack bit loadPack and, for a level load, the stage bit. */
	static List<Integer> wanted() {
		int[] t = table();
		List<Integer> out = new ArrayList<Integer>();
		for (int e = 0; e < Emu.i("resourceEntryCount"); e++) {
			if ((t[4 * e + 1] >> Emu.i("loadPack") & 1) != 0
					&& (!Emu.b("stageFilterOn") || (t[4 * e + 2] >> (16 + Emu.i("filterStage")) & 1) != 0)) out.add(e);
		}
		return out;
	}

	static List<Integer> loaded() {
		int[] t = table();
		List<Integer> out = new ArrayList<Integer>();
		for (int e = 0; e < Emu.i("resourceEntryCount"); e++) {
			if ((t[4 * e] & 256) != 0) out.add(e);
		}
		return out;
	}

	/** The slot array element of entry e (one entry per slot in this data). */
	static Object slot(int e) {
		int[] t = table();
		int type = t[4 * e] & 255, k = 0;
		for (int i = 0; i < e; i++) {
			if ((t[4 * i] & 255) == type) k++;
		}
		return ((Object[]) Emu.get(SLOTS[type]))[k];
	}

	/** Everything wanted is loaded and held, nothing else is; returns the chunks this load read. */
	static int holdsExactlyItsPack(List<Integer> before) {
		List<Integer> w = wanted();
		assertEquals(w, loaded());
		for (int e = 0; e < Emu.i("resourceEntryCount"); e++) {
			// the menu drops the press-key background (sprite 44, entry 44) itself after its first view
			if (e != 44 || Emu.state() < 2) assertEquals("entry " + e, w.contains(e), slot(e) != null);
		}
		List<Integer> read = new ArrayList<Integer>(w);
		read.removeAll(before);
		assertTrue(read.size() + " chunks", read.size() <= 29);
		return read.size();
	}

	@Test
	public void bootMenuLevelAndBackEachHoldExactlyTheirPackAndStage() {
		Emu.fresh();
		Emu.waitState(1, 100);
		Emu.waitFrames(1);
		holdsExactlyItsPack(new ArrayList<Integer>());
		List<Integer> title = loaded();
		FrontEndTest.fromPrompt();
		assertTrue(holdsExactlyItsPack(title) > 0);
		List<Integer> menu = loaded();
		// story: first map cell, first choice; its script starts level code 1 at stage 0
		FrontEndTest.open(0, 70);
		Emu.key(Emu.FIRE);
		Emu.waitState(72, 100);
		Emu.waitFrames(2);
		Emu.key(Emu.FIRE);
		Emu.waitState(0, 300);
		Emu.waitFrames(2);
		Emu.waitFor("the key prompt", () -> Emu.i("loadScreenStage") == 1, 10000);
		assertEquals(7, Emu.i("loadPack"));
		holdsExactlyItsPack(menu);
		assertNotNull("its stage", ((Object[]) Emu.get("noteTables"))[0]);
		assertNull("other stages stay out", ((Object[]) Emu.get("noteTables"))[1]);
		List<Integer> level = loaded();
		Emu.key(Emu.FIRE);
		Emu.waitState(51, 50);
		// pause menu, main menu, yes: the front-end pack again
		Emu.key(Emu.SOFT_LEFT);
		Emu.waitSub(17, 50);
		Emu.waitFrames(2);
		while (((int[]) Emu.get("itemIds"))[Emu.i("cursorIndex")] != 6) Emu.key(Emu.DOWN);
		Emu.key(Emu.FIRE);
		Emu.key(Emu.UP);
		Emu.key(Emu.FIRE);
		Emu.waitState(2, 100);
		Emu.waitFrames(2);
		holdsExactlyItsPack(level);
		assertNull("game sprite freed", ((Object[]) Emu.get("sprites"))[0]);
	}

	@Test
	public void theLoadingScreenReadsAtMost29ChunksThenWaitsForTheKey() {
		Emu.toMenu();
		FrontEndTest.cheat();
		FrontEndTest.open(1, 62);
		Emu.waitFor("the unlock animations", () -> Emu.at("saveData", 47) == 1, 10000);
		FrontEndTest.pick(2);
		Emu.waitState(60, 50);
		Emu.waitFrames(2);
		// forget what is loaded: level code 2 then needs more chunks than one screen reads
		int[] t = table();
		for (int e = 0; e < Emu.i("resourceEntryCount"); e++) t[4 * e] &= 255;
		Emu.key(Emu.FIRE);
		Emu.waitState(0, 50);
		Emu.waitFrames(2);
		Emu.waitFor("the key prompt", () -> Emu.i("loadScreenStage") == 1, 10000);
		List<Integer> w = wanted();
		assertTrue(w.size() > 29);
		assertEquals("the first 29 in table order", w.subList(0, 29), loaded());
		assertNull("the rest stays out", slot(w.get(w.size() - 1)));
	}
}
