import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The crane stacking game (state 9, level code 4), played through keys on stage 1 (index 0). */
public class CraneTest {
	static final int CODE = 4;

	/** Main menu, cheat on ('2','0','0'), free play, the crane, stage 1, loading, hub: until play. */
	static void toCrane() {
		Emu.toMenu();
		Emu.keys('2', '0', '0');
		Emu.waitFrames(3);
		Emu.keys(Emu.DOWN, Emu.FIRE);
		Emu.waitState(62, 50);
		Emu.waitFrames(3);
		Emu.keys(Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN);
		Emu.waitFrames(30); // the unlock animation of the level item
		Emu.key(Emu.FIRE);
		Emu.waitState(60, 50);
		Emu.waitFrames(3);
		Emu.key(Emu.FIRE);
		Emu.waitState(0, 50);
		Emu.waitFrames(35);
		Emu.key(Emu.FIRE);
		Emu.waitState(9, 300);
		Emu.waitSub(9, 300);
	}

	/** The elements of a ring-buffer field, oldest first. */
	static int[][] ring(String name) {
		Object[] c = (Object[]) Emu.get(name);
		int[] idx = (int[]) c[c.length - 1];
		int[][] out = new int[idx[2]][];
		for (int k = 0; k < idx[2]; k++) out[k] = (int[]) c[(idx[1] + k) % (c.length - 1)];
		return out;
	}

	/** Left x and width of what the next block lands on: the base, or the top block. */
	static int[] target() {
		int[][] st = ring("craneStack");
		return Emu.i("craneBlockCount") == 0 ? new int[] { 39, 50 } : new int[] { st[st.length - 1][6], Emu.i("craneBlockWidth") };
	}

	static boolean playing() {
		return Emu.sub() == 8 || Emu.sub() == 9;
	}

	/** One drop as a player: waits until the hook will be aim px right of the target centre, presses
	 * FIRE, follows the drop to its end. Returns {centre offset at release, stacked, toppled, fell past,
	 * score added, multiplier after the landing}. */
	static int[] drop(int aim) {
		int last = -1, start = Emu.frame();
		while (playing()) {
			final int f = Emu.frame();
			assertTrue("no drop at " + aim + " in 400 frames", f - start < 400);
			int h = Emu.i("craneCenterX") - 31, t[] = target();
			boolean ready = Emu.i("dropState") == 16 && Emu.i("craneSwingMode") == 16 && Emu.i("cranePhase") == 16 && !Emu.b("craneHintOn");
			if (ready && last >= 0 && Math.abs(h + 2 * (h - last) - t[0] - t[1] / 2 - aim) <= 1) {
				int stacked = Emu.i("craneBlockCount"), misses = Emu.i("craneMisses");
				Emu.key(Emu.FIRE);
				Emu.waitFor("the drop", new Emu.Check() {
					public boolean ok() {
						return Emu.i("dropState") == 32 || !playing();
					}
				}, 5000);
				int off = ((int[]) Emu.get("craneDropBlock"))[2] - t[0] - t[1] / 2, score = Emu.i("craneScore"), multiplier = 0;
				boolean topple = false, past = false;
				while (Emu.i("dropState") != 16 && playing()) {
					topple |= Emu.i("dropState") == 64;
					past |= Emu.i("dropState") == 37;
					if (multiplier == 0 && Emu.i("craneScore") != score) multiplier = Emu.i("craneMultiplier"); // in the landing frame
					Emu.waitFrames(1);
				}
				assertEquals(stacked < Emu.i("craneBlockCount") ? misses : misses + 1, Emu.i("craneMisses"));
				if (multiplier == 0) multiplier = Emu.i("craneMultiplier");
				return new int[] { off, Emu.i("craneBlockCount") - stacked, topple ? 1 : 0, past ? 1 : 0, Emu.i("craneScore") - score, multiplier };
			}
			last = h;
			Emu.waitFor("a frame", new Emu.Check() {
				public boolean ok() {
					return Emu.frame() > f;
				}
			}, 3000);
		}
		return null;
	}

	static int savedBest() {
		byte[] s = (byte[]) Emu.get("saveData");
		return (s[4 * CODE] & 255) << 24 | (s[4 * CODE + 1] & 255) << 16 | (s[4 * CODE + 2] & 255) << 8 | s[4 * CODE + 3] & 255;
	}

	@Test
	public void stackingTheStageBlocksWinsAndTheBestScoreIsSavedAndKeptAfterARestart() {
		toCrane();
		int goal = Emu.at("gameVars", 4), score = 0;
		while (playing()) {
			int[] d = drop(0);
			if (d != null) {
				// each stacked block adds the multiplier, raised by centred landings while the energy runs
				assertEquals(d[1] == 1 ? d[5] : 0, d[4]);
				score += d[4];
			}
		}
		assertEquals(score, Emu.i("craneScore"));
		Emu.waitSub(10, 10);
		assertTrue("won", Emu.b("roundWon"));
		assertEquals(goal, Emu.i("craneBlockCount"));
		int lives = Emu.at("gameVars", 3) - Emu.i("craneMisses");
		assertTrue(lives > 0);
		int total = score + 100 * lives;
		assertEquals(total, Emu.at("runScores", CODE));
		assertTrue(((String[]) Emu.get("resultLines"))[3].endsWith(" " + total));
		// result (10), free-play score screen (18) writes the best score, fade (12)
		Emu.waitSub(18, 100);
		Emu.waitSub(12, 100);
		assertEquals(total, savedBest());
		Emu.start();
		Emu.waitState(55, 400);
		assertEquals(total, savedBest());
	}

	@Test
	public void afterARestartFromThePauseMenuThreeToppledBlocksLoseTheRoundOnce() {
		toCrane();
		// pause menu: resume, sound, help, restart; "restart this round?" no / yes
		Emu.key(Emu.SOFT_LEFT);
		Emu.waitSub(17, 10);
		Emu.keys(Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.FIRE);
		Emu.waitFrames(2);
		Emu.keys(Emu.UP, Emu.FIRE);
		Emu.waitSub(8, 10); // the round restarts in sub-state 8 and stays there (no banner)
		for (int k = 0; k < 3; k++) {
			int[] d = drop(-26); // the block's centre lands near the base's left edge
			assertEquals("toppled", 1, d[2]);
			assertEquals(0, d[1]);
		}
		assertEquals(8, Emu.sub());
		Emu.waitSub(10, 5); // checkGameEnd, the next frame after the last topple
		assertTrue("lost", Emu.b("roundLost"));
		assertEquals(0, Emu.at("runScores", CODE));
		// the end is signalled once: the result screen runs out, and a lost free-play run ends at the list
		Emu.waitSub(12, 100);
		Emu.waitState(62, 200);
		assertEquals(0, savedBest());
	}

	@Test
	public void aDropStacksLeansTopplesOrFallsPastByItsOffsetFromTheTargetCentre() {
		toCrane();
		int[] seen = new int[4];
		for (int aim : new int[] { -14, 0, 20, 36 }) {
			int half = target()[1] / 2, stackedBefore = Emu.i("craneBlockCount");
			int[] d = drop(aim);
			int off = d[0];
			if (Math.abs(off) > half + 13) {
				assertEquals("falls past at " + off, 1, d[3]); // the 26-px contact box misses the target
				seen[3]++;
			} else if (Math.abs(off) > half - 3) {
				assertEquals("topples at " + off, 1, d[2]); // within 3 px of an edge
				seen[2]++;
			} else {
				assertEquals("stacks at " + off, 1, d[1]);
				int[][] st = ring("craneStack");
				int lean = st[st.length - 1][5];
				assertEquals("lean at " + off, Math.abs(off) <= 3 ? 0 : Integer.signum(off), lean);
				if (lean == 0 && stackedBefore > 0) {
					assertTrue("a centred landing fills the energy bar", Emu.b("craneEnergyOn"));
				}
				seen[lean == 0 ? 0 : 1]++;
			}
		}
		assertTrue("a leaning block stacked", seen[1] > 0);
		assertTrue("a block toppled", seen[2] > 0);
		assertTrue("a block fell past", seen[3] > 0);
		assertEquals(2, Emu.i("craneMisses"));
		assertTrue(playing());
	}
}
