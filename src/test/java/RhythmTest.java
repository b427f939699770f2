import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rhythm game (state 6, level code 1) played with keys through the running MIDlet. The
 * player watches the notes in the game's state (gameVars, 8 ints per note slot from 68:
 * +0 state, +3 head offset, +6 -1 unless held, +7 button) and presses when a head is about to
 * reach the target.
 */
public class RhythmTest {
	static final int[] KEY = { Emu.UP, Emu.DOWN, Emu.LEFT, Emu.RIGHT, Emu.FIRE };
	static final int HIT = 0, PASS = 1, WRONG = 2, EARLY = 3;

	static int[] g() {
		return (int[]) Emu.get("gameVars");
	}

	static byte[] save() {
		return (byte[]) Emu.get("saveData");
	}

	static int best(byte[] save) {
		return (save[4] & 255) << 24 | (save[5] & 255) << 16 | (save[6] & 255) << 8 | save[7] & 255;
	}

	/** Free play with the cheat on (stage chooser), the rhythm game, stage index s, until play. */
	static void toGame(int s) {
		Emu.toMenu();
		Emu.keys('2', '0', '0');
		Emu.waitFrames(3);
		Emu.keys(Emu.DOWN, Emu.FIRE);
		Emu.waitState(62, 100);
		Emu.waitFrames(10); // the unlock animation of the list item
		Emu.keys(Emu.DOWN, Emu.FIRE);
		Emu.waitState(60, 100);
		Emu.waitFrames(5);
		for (int k = 0; k < s; k++) Emu.key(Emu.DOWN);
		Emu.key(Emu.FIRE);
		Emu.waitState(0, 100);
		while (Emu.state() == 0) Emu.key(Emu.FIRE); // the loaded level waits for fire
		Emu.waitState(51, 100);
		Emu.waitFrames(2);
		Emu.key(Emu.FIRE); // skips the intro wait
		Emu.waitState(6, 300);
		Emu.waitSub(9, 300);
		assertEquals(s, Emu.i("stageIndex"));
	}

	/**
	 * Plays until the round ends: note n (1-based, in spawn order) gets plan[n-1], HIT after the
	 * plan. A held note is held until it completes (HIT) or tapped (EARLY). With power, '0' is
	 * pressed as soon as the power bar is full. One key at a time, and never more than a frame
	 * between two looks, so no spawn goes unseen.
	 */
	static void play(boolean power, int... plan) {
		int[] note = new int[12], off = new int[12];
		int key = 0, slot = 0, from = 0;
		boolean hold = false;
		while (Emu.sub() == 9) {
			int[] g = g();
			int f = Emu.frame(), o = 68 + 8 * slot;
			if (key != 0 && f > from && !(hold && (g[o] == 3 || g[o] == 1 && f <= from + 3))) {
				Emu.release(key);
				key = 0;
			}
			if (power && key == 0 && g[4] == 100 && g[22] == 0) {
				Emu.press(key = '0');
				from = f;
				hold = false;
			}
			for (int s = 0; s < 12; s++) {
				o = 68 + 8 * s;
				if (g[o] == 0) {
					note[s] = 0;
					continue;
				}
				if (note[s] == 0 || g[o + 3] > off[s]) note[s] = g[29]; // a new note
				off[s] = g[o + 3];
				if (note[s] > 0 && key == 0 && g[o] == 1 && g[o + 3] <= g[10] + 6) {
					int act = note[s] <= plan.length ? plan[note[s] - 1] : HIT;
					note[s] = -1;
					if (act == PASS) continue;
					Emu.press(key = KEY[(g[o + 7] + (act == WRONG ? 1 : 0)) % 5]);
					from = f;
					slot = s;
					hold = act == HIT && g[o + 6] != -1;
				}
			}
			Emu.waitFrames(1);
		}
		if (key != 0) Emu.release(key);
	}

	@Test
	public void winsAStageSavesTheBestScoreAndKeepsItAfterARestart() {
		toGame(0);
		play(false);
		int[] g = g();
		assertEquals(10, Emu.sub());
		assertTrue(Emu.b("roundWon"));
		// 8 hits: 10 each, 20 from the 4th in a row, 40 from the 8th; health 50 + 8 * 5
		assertEquals(3 * 10 + 4 * 20 + 40, g[1]);
		assertEquals(90, g[36]);
		assertEquals(150, Emu.at("runScores", 1));
		Emu.waitSub(18, 100);
		Emu.waitSub(12, 100);
		assertEquals(150, best(save()));
		Emu.start();
		Emu.waitState(55, 400);
		assertEquals(150, best(save()));
	}

	@Test
	public void losesAtOnceWhenHealthRunsOutAndReturnsToTheList() {
		toGame(0);
		play(false, PASS, PASS, PASS, PASS, PASS, PASS, PASS, PASS);
		int[] g = g();
		assertEquals(10, Emu.sub());
		assertTrue(Emu.b("roundLost"));
		assertEquals(0, g[36]); // 5 passed notes * 10
		assertTrue("before the end countdown", g[29] < g[32] - 1 || g[40] > 0);
		assertEquals(0, Emu.at("runScores", 1));
		Emu.waitState(62, 400);
		assertEquals(0, best(save()));
	}

	@Test
	public void missesCostHealthHoldsCountWhenHeldAndTheLastNoteChecksTheTarget() {
		toGame(1); // 10 notes, 2 and 7 held; target 100, miss -11, hit +5
		Emu.waitFrames(3);
		Emu.key('5'); // no note in range yet
		assertEquals(39, g()[36]);
		play(false, HIT, HIT, HIT, WRONG, PASS, PASS, EARLY, HIT, HIT, HIT);
		int[] g = g();
		// 6 hits (the first hold among them), 5 misses: stray key, wrong key, 2 passed, early release
		assertEquals(50 + 6 * 5 - 5 * 11, g[36]);
		assertEquals(g[32] - 1, g[29]);
		assertTrue(g[1] < g[16]);
		assertEquals(10, Emu.sub());
		assertTrue(Emu.b("roundLost"));

		// the game has stopped (sub-state 10): with all 12 slots busy the last spawn waits for a
		// free slot, then spawns there and starts the end countdown
		for (int s = 0; s < 12; s++) g[68 + 8 * s] = 1;
		g[29] = g[32] - 2;
		g[34] = g[43];
		Emu.call("spawnNote");
		assertEquals(g[32] - 2, g[29]);
		g[68 + 8 * 5] = 0;
		Emu.call("spawnNote");
		assertEquals(g[32] - 1, g[29]);
		assertEquals(72, g[68 + 8 * 5 + 3]);
		assertEquals(12 + 72 / g[10], g[40]);
	}

	@Test
	public void powerModeDoublesTheStreakBonusAndStopsHealthLoss() {
		toGame(0); // power +25 per hit: full after 4 hits
		play(true, HIT, HIT, HIT, HIT, HIT, HIT, HIT, PASS);
		int[] g = g();
		assertEquals(1, g[22]);
		assertTrue("drains", g[4] < 100);
		// hits 1-3 10, 4th 20, then in power mode 2 * 20 for hits 5-7; the passed note costs nothing
		assertEquals(3 * 10 + 20 + 3 * 40, g[1]);
		assertEquals(50 + 7 * 5, g[36]);
		assertTrue(Emu.b("roundWon"));
	}
}
