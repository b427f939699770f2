import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

/**
 * The conveyor stamping game (state 7, level code 2) through the running MIDlet. gameVars
 * (g): [0] goal, [1] items still to spawn, [2] miss limit, [3] px per frame, [4+i] station i
 * (type | level << 8 | stage << 16 | key << 24), [11] item width, [19] misses, [20] delivered,
 * [34] 32 running / 48 ending. Item: [0] x, [2] lane, [3] target mask, [4] stamped mask, [5] 2
 * open / 1 failed / 0 complete, [10] turning (-1 = no).
 */
public class StampTest {

	@Test
	public void winsStageOneWithAMissAndKeepsTheBestScoreAfterARestart() {
		startStage(0);
		// stamp every item except the third: it fails, breaks the streak and one more item spawns
		List<int[]> seen = new ArrayList<int[]>();
		while (Emu.sub() == 9) {
			for (int[] it : items()) {
				if (!seen.contains(it)) seen.add(it);
			}
			stampWhatIsDue(seen.size() > 2 ? seen.get(2) : null, null);
		}
		assertEquals(10, Emu.sub());
		assertTrue(Emu.b("roundWon"));
		int[] g = g();
		assertEquals("delivered", 3, g[20]);
		assertEquals("misses", 1, g[19]);
		assertEquals("best streak", 2, g[43]);
		assertEquals(3 * 100 + 2 * 100, Emu.at("runScores", 2));
		Emu.waitSub(18, 100);
		Emu.waitSub(12, 100);
		assertEquals(500, best());
		// the fade loads the next stage silently; the hub then moves on to it
		Emu.waitState(51, 100);
		Emu.waitFor("stage 2", () -> Emu.i("stageIndex") == 1, 20000);
		Emu.start();
		Emu.waitState(55, 400);
		assertEquals(500, best());
	}

	@Test
	public void losesAtTheMissLimitAfterARestartFromThePauseMenu() {
		startStage(0);
		waitForAnItem();
		Emu.key(Emu.SOFT_LEFT);
		assertEquals(17, Emu.sub());
		while (Emu.at("itemIds", Emu.i("cursorIndex")) != 1) {
			Emu.key(Emu.DOWN);
		}
		Emu.key(Emu.FIRE);
		Emu.key(Emu.UP);
		Emu.key(Emu.FIRE);
		// restart: a fresh round in sub-state 8, which stays 8 (bannerTime -1) and still plays
		assertEquals(8, Emu.sub());
		assertEquals(0, items().size());
		waitForAnItem();
		int[] first = items().get(0);
		while (first[5] == 2) {
			stampWhatIsDue(null, first);
		}
		while (Emu.sub() == 8) {
			Emu.waitFrames(1);
		}
		assertEquals(10, Emu.sub());
		assertFalse(Emu.b("roundWon"));
		assertEquals(3, g()[19]);
		assertEquals(0, first[5]);
		assertEquals(0, Emu.at("runScores", 2));
		// no score screen: the fade, the hub, chain 0, back to the free-play list
		Emu.waitState(62, 400);
		assertEquals(0, best());
	}

	@Test
	public void stampsOnlyOverTheStationCentreWearsStationsCountsMissesAndEndsOnTheMissLimitFirst() {
		startStage(3); // stations: types 0 1 2 on lane 0, 3 4 on lane 1 (type 4 wears; key 5)
		int[] it = pause();
		int c = centres[0];
		set(it, 0, c - 12, 1 << type(0)); // its span x..x+12 must strictly contain the centre
		Emu.call("tryPlace", 0);
		assertEquals("not yet over the centre", 0, it[4]);
		it[0] = c;
		Emu.call("tryPlace", 0);
		assertEquals("already past the centre", 0, it[4]);
		int[] frame = (int[]) Emu.get("BSprite.frameIndex");
		frame[15] = frame[19] = 1;
		it[0] = c - 11;
		Emu.call("tryPlace", 0);
		assertEquals("stamped", 1, it[4]);
		assertEquals("complete", 0, it[5]);
		assertEquals("success overlay restarted", 0, frame[19]);
		assertEquals("fail overlay left alone", 1, frame[15]);

		// an empty press wears a type-4 station a level; at level 0 it locks for 30 frames
		assertEquals(4, type(4));
		for (int k = 3; k >= 0; k--) {
			Emu.call("tryPlace", 4);
			assertEquals(k, g()[8] >> 8 & 0xFF);
		}
		Emu.key(Emu.SOFT_RIGHT); // resume
		Emu.key('5');
		assertEquals("locked: the key is ignored", 0, Emu.at("stampStationFlags", 4) & 1);
		Emu.waitFor("the station refilled", () -> (g()[8] >> 8 & 0xFF) == 4, 10000);
		Emu.waitFor("no item near it", () -> items().stream().noneMatch(i -> i[2] == 1 && Math.abs(i[0] + 6 - centres[4]) < 24), 10000);
		Emu.key('5');
		assertEquals(3, g()[8] >> 8 & 0xFF);

		// a part the item does not need is a miss, once per item, and one more item will spawn
		it = pause();
		int misses = g()[19], spawns = g()[1];
		set(it, 0, c - 6, 1 << type(1));
		Emu.call("tryPlace", 0);
		Emu.call("tryPlace", 0);
		assertEquals(misses + 1, g()[19]);
		assertEquals(1, it[5]);
		assertEquals(spawns + 1, g()[1]);
		// passing a needed station unstamped is a miss too
		set(it, 0, centres[1] + 1, 1 << type(1));
		Emu.call("checkCollisions", it);
		assertEquals(misses + 2, g()[19]);

		// the end test: the goal alone wins, the miss limit wins over the goal
		g()[19] = 0;
		g()[20] = g()[0];
		Emu.call("updateEndState");
		assertTrue(Emu.b("stampWon"));
		assertEquals(48, g()[34]);
		g()[34] = 32;
		g()[19] = g()[2];
		Emu.call("updateEndState");
		assertFalse(Emu.b("stampWon"));
		Emu.key(Emu.SOFT_RIGHT);
		Emu.waitSub(10, 100);
		assertFalse(Emu.b("roundWon"));
	}

	// ---------------------------------------------------------------- helpers

	/** Main menu, cheat '2','0','0' (unlocks the levels), free play, the stamping game, stage chooser, stage s; into play. */
	static void startStage(int stage) {
		Emu.toMenu();
		Emu.keys('2', '0', '0');
		Emu.waitFrames(3);
		Emu.waitFor("the main menu list", () -> Emu.state() == 2 && Emu.at("gameVars", 0) == 1, 10000);
		menu(Emu.DOWN);
		menu(Emu.FIRE);
		Emu.waitState(62, 100);
		Emu.waitFor("the unlocked level", () -> Emu.at("saveData", 45 + 2) == 1, 20000);
		menu(Emu.DOWN);
		menu(Emu.DOWN);
		menu(Emu.FIRE);
		Emu.waitState(60, 100);
		for (int k = 0; k < stage; k++) {
			menu(Emu.DOWN);
		}
		menu(Emu.FIRE);
		Emu.waitState(0, 100);
		Emu.waitFrames(2);
		Emu.waitFor("the loaded level", () -> Emu.i("loadScreenStage") == 1, 20000);
		while (Emu.state() != 7) {
			Emu.key(Emu.FIRE);
		}
		Emu.waitSub(9, 100);
		assertEquals(stage, Emu.i("stageIndex"));
		for (int i = 0; i < 7; i++) {
			centres[i] = (Emu.at("stampStationPos", i) >> 16) + ((Integer) Emu.call("getSlotWidth", type(i))) / 2;
		}
	}

	/** A list key once the cursor is at rest. */
	static void menu(int code) {
		Emu.waitFor("the cursor at rest", () -> !Emu.b("cursorSliding") && !Emu.b("confirmPending"), 5000);
		Emu.key(code);
	}

	static int[] g() {
		return (int[]) Emu.get("gameVars");
	}

	/** The stored best score of the stamping game: save record bytes 8..11. */
	static int best() {
		int v = 0;
		for (int k = 8; k < 12; k++) {
			v = v << 8 | Emu.at("saveData", k) & 0xFF;
		}
		return v;
	}

	@SuppressWarnings("unchecked")
	static List<int[]> items() {
		Vector<int[]> v = (Vector<int[]>) Emu.get("stampBeltItems");
		return v == null ? new ArrayList<int[]>() : new ArrayList<int[]>(v);
	}

	/** Opens the pause menu once an item rides, which stops the round; returns that item, the others moved off the belts. */
	static int[] pause() {
		waitForAnItem();
		Emu.key(Emu.SOFT_LEFT);
		assertEquals(17, Emu.sub());
		for (int[] other : items()) {
			other[2] = 2;
			other[0] = 200;
		}
		return items().get(0);
	}

	static void waitForAnItem() {
		Emu.waitFor("an item", () -> items().size() > 0, 10000);
	}

	static void set(int[] it, int lane, int x, int mask) {
		it[2] = lane;
		it[0] = x;
		it[3] = mask;
		it[4] = 0;
		it[5] = 2;
	}

	/** Station type of slot i (255 = none). */
	static int type(int i) {
		return g()[4 + i] & 0xFF;
	}

	/** Centre x of each station, as tryPlace computes it (read once: Emu.call fails after 15 calls of a method). */
	static int[] centres = new int[7];

	/** Presses the key of a station that an item (not skip; only `only` if given) needs and now covers, else waits a frame. */
	static void stampWhatIsDue(int[] skip, int[] only) {
		int w = g()[11];
		for (int[] it : items()) {
			for (int i = 0; i < 7; i++) {
				int t = type(i);
				if (it == skip || only != null && it != only || t == 255 || it[2] != i / 3 || it[10] != -1 || (it[3] >> t & 1) == 0 || (it[4] >> t & 1) != 0) continue;
				// the press is seen one or two moves later: both positions must cover the centre
				int c = centres[i], d = (it[2] == 1 ? -1 : 1) * g()[3];
				if (c - w < it[0] + d && it[0] + d < c && c - w < it[0] + 2 * d && it[0] + 2 * d < c) {
					Emu.key('0' + (g()[4 + i] >>> 24));
					return;
				}
			}
		}
		Emu.waitFrames(1);
	}
}
