import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * The runner with a carried stack (state 8, level code 3) played through the running MIDlet:
 * free play with the cheat's stage chooser, keys in, the round's end and the saved best score.
 */
public class RunnerTest {
	static final int UP = Emu.UP, DOWN = Emu.DOWN, LEFT = Emu.LEFT, RIGHT = Emu.RIGHT;
	/** Keys of jump, duck, tilt left, tilt right in the view turned by g[1]; a mirrored view (g[2] = 1) swaps the tilt keys. */
	static final int[][] KEYS = { { UP, LEFT, DOWN, RIGHT }, { DOWN, RIGHT, UP, LEFT }, { LEFT, DOWN, RIGHT, UP }, { RIGHT, UP, LEFT, DOWN } };

	static int g(int k) {
		return Emu.at("gameVars", k);
	}

	static int keyOf(int action) {
		return KEYS[g(2) == 1 && action >= 2 ? action ^ 1 : action][g(1)];
	}

	/** The best score of the runner in the save record. */
	static int best() {
		int v = 0;
		for (int k = 12; k < 16; k++) v = v << 8 | Emu.at("saveData", k) & 0xFF;
		return v;
	}

	/** Moves a list cursor to a row, waiting for each slide to end. */
	static void row(int r) {
		while (Emu.i("cursorIndex") != r) {
			final int from = Emu.i("cursorIndex");
			Emu.key(from < r ? DOWN : UP);
			Emu.waitFor("the cursor", new Emu.Check() {
				public boolean ok() {
					return Emu.i("cursorIndex") != from && !Emu.b("cursorSliding");
				}
			}, 5000);
		}
	}

	static void enter(int state) {
		Emu.waitState(state, 300);
		Emu.waitFrames(2);
	}

	/** Main menu, cheat '2','0','0', free play, the runner, stage chooser, loading, intro: the round runs. */
	static void start(int stage) {
		Emu.toMenu();
		Emu.keys('2', '0', '0');
		Emu.waitFrames(3);
		row(1);
		Emu.key(Emu.FIRE);
		enter(62);
		row(3);
		Emu.waitFor("the unlocked runner", new Emu.Check() {
			public boolean ok() {
				return Emu.at("saveData", 48) == 1;
			}
		}, 10000);
		Emu.key(Emu.FIRE);
		enter(60);
		row(stage);
		Emu.key(Emu.FIRE);
		enter(0);
		Emu.waitFor("the level loaded", new Emu.Check() {
			public boolean ok() {
				return Emu.i("loadScreenStage") == 1;
			}
		}, 20000);
		Emu.key(Emu.FIRE);
		enter(51);
		while (Emu.state() == 51) Emu.key(Emu.FIRE); // a key shortens the intro's waits
		enter(8);
		Emu.waitSub(9, 200);
	}

	/** What a played stretch saw. */
	static class Run {
		int hits, maxBonus, landingOverlay;
		Set<String> views = new HashSet<String>();
	}

	/**
	 * Plays like a careful player until the round ends (sub-state 10) or stop says so: jumps
	 * obstacles, hazards and air pickups (except object noJump), jumps onto platforms, ducks
	 * under low bars, mashes FIRE in the sub-game and keeps the stack within ±20 of upright.
	 */
	static Run play(int noJump, Emu.Check stop) {
		Run run = new Run();
		Set<Integer> held = new HashSet<Integer>();
		int last = Emu.frame(), tilting = -1, prev = 1, level = 6;
		boolean jumped = false;
		while (Emu.sub() != 10 && !stop.ok()) {
			if (Emu.frame() == last) {
				try {
					Thread.sleep(2);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
				continue;
			}
			last = Emu.frame();
			Set<Integer> want = new HashSet<Integer>();
			int v = g(8) >> 8, near = g(20), type = near < 0 ? -1 : g(68 + near + 50), tilt = g(39) >> 8;
			int d = g(21) - Emu.i("runnerPlayerOffsetX");
			if (!jumped && g(6) == 1 && near != noJump
					&& ((type == 0 || type == 9 || type == 6) && d <= 9 * v - 14 || type == 7 && d <= 8 + 3 * v)) {
				want.add(keyOf(0));
			}
			jumped = !want.isEmpty();
			for (int i = 2; i < g(25); i++) {
				int dx = g(68 + i + 200) - g(12);
				if (g(68 + i + 50) == 15 && g(68 + i) == 1 && dx < 45 && dx > -25) want.add(keyOf(1));
			}
			if (tilting == 2 && tilt <= 0 || tilting == 3 && tilt >= 0) tilting = -2; // a frame with no key stops the push
			else if (tilting == -2) tilting = -1;
			else if (tilting == -1 && Math.abs(tilt) > 20) tilting = tilt > 0 ? 2 : 3;
			if (tilting >= 0) want.add(keyOf(tilting));
			for (Integer k : new ArrayList<Integer>(held)) {
				if (!want.contains(k)) Emu.release(k);
			}
			for (Integer k : want) {
				if (!held.contains(k)) Emu.press(k);
			}
			held = want;
			if (Emu.i("runnerMashStage") == 1) {
				Emu.press(Emu.FIRE); // a press every frame: the fastest masher
				Emu.release(Emu.FIRE);
			}
			if (g(6) == 4 && prev != 4) run.hits++;
			if (g(6) == 1 && prev == 2) run.landingOverlay = Math.min(run.landingOverlay, g(56));
			prev = g(6);
			if (level == 1 && Emu.i("runnerMashStage") == 1) run.maxBonus = Math.max(run.maxBonus, Emu.i("runnerPlayerOffsetX"));
			level = Emu.i("runnerMashStage");
			run.views.add(g(1) + "/" + g(2));
		}
		for (Integer k : held) Emu.release(k);
		return run;
	}

	static final Emu.Check NEVER = new Emu.Check() {
		public boolean ok() {
			return false;
		}
	};

	@Test
	public void playsAStageToAWinAndTheBestScoreSurvivesARestart() {
		Emu.fresh(); // a fresh record store: the save record's best score starts at 0
		start(2);
		// stage 3: mash spring, obstacle (taken: a hit), hazard, air pickup, low bar, obstacle, goal
		Run run = play(4, NEVER);
		assertEquals("one hit", 1, run.hits);
		assertTrue("the stack overlay comes back down in a jump", run.landingOverlay >= 0);
		assertEquals("the pickup gave the lost item back", 3, g(7));
		assertTrue("won", Emu.b("roundWon"));
		assertEquals("the mash keeps the runner's offset on screen", 64, run.maxBonus);
		assertEquals(300, Emu.at("runScores", 3));
		assertEquals("Lives  3 X 100", ((String[]) Emu.get("resultLines"))[0]);
		Emu.waitSub(18, 100);
		Emu.waitSub(12, 200);
		assertEquals(300, best());
		Emu.start();
		Emu.waitState(55, 400);
		assertEquals("kept after a restart", 300, best());
	}

	@Test
	public void tippingDropsTheWholeStackAndHitsEmptyItUntilTheRoundIsLost() {
		start(0);
		Emu.press(RIGHT);
		Emu.waitFor("the stack tipped over", new Emu.Check() {
			public boolean ok() {
				return g(7) == 0;
			}
		}, 10000);
		Emu.release(RIGHT);
		assertEquals(25600, g(39));
		assertTrue("both carried items fall", g(52) != -1 && g(54) != -1);
		// pause menu, restart, yes: a fresh round with three items
		Emu.key(Emu.SOFT_LEFT);
		Emu.waitSub(17, 20);
		row(3);
		Emu.key(Emu.FIRE);
		Emu.waitFrames(2);
		row(0);
		Emu.key(Emu.FIRE);
		Emu.waitSub(9, 100);
		assertEquals(3, g(7));
		assertTrue(Math.abs(g(39) >> 8) <= 10);
		// no keys: two obstacles and the low bar cost the three items
		Emu.waitSub(10, 400);
		assertTrue("lost", Emu.b("roundLost"));
		assertEquals(0, Emu.at("runScores", 3));
		assertEquals("an upright stack falls straight", 127, Emu.at("BSprite.seqIndex", 4));
		assertEquals(0, g(38));
		enter(51);
		enter(62);
		assertEquals(0, best());
	}

	@Test
	public void turnedAndMirroredViewsTurnTheKeys() {
		start(6);
		// stage 7 is mirrored in all four turns, with drift 2: each needs its keys to balance,
		// jump and duck. Once the mirror sign has turned the view, LEFT tilts right and RIGHT left.
		play(-1, new Emu.Check() {
			public boolean ok() {
				return g(2) == 1 && g(6) == 1;
			}
		});
		Emu.waitFrames(2); // play's last release is applied before the next press
		// the push (g[40]) at the end of each hold: the tilt itself may cross 0, where a random nudge resets it
		int[] push = new int[2];
		for (int k = 0; k < 2; k++) {
			final int mask = k == 0 ? 0x10000 : 0x8000;
			Emu.press(k == 0 ? RIGHT : LEFT);
			Emu.waitFor("the key held", new Emu.Check() {
				public boolean ok() {
					return (Emu.i("heldKeys") & mask) != 0;
				}
			}, 5000);
			Emu.waitFrames(5);
			push[k] = g(40);
			Emu.release(k == 0 ? RIGHT : LEFT);
			Emu.waitFrames(2);
		}
		assertTrue("RIGHT tilts left: " + push[0], push[0] < 0);
		assertTrue("LEFT tilts right: " + push[1], push[1] > 0);
		// a held jump key jumps once, even with the next obstacle in reach at the landing
		Emu.waitFor("the jump distance", new Emu.Check() {
			public boolean ok() {
				return g(20) >= 0 && g(21) <= 22;
			}
		}, 5000);
		Emu.press(UP);
		int jumps = 0;
		for (int k = 0, prev = 1; k < 14; k++, Emu.waitFrames(1)) {
			if (g(6) == 2 && prev != 2) jumps++;
			prev = g(6);
		}
		Emu.release(UP);
		assertEquals(1, jumps);
		Run run = play(-1, NEVER);
		assertEquals(0, run.hits);
		assertTrue("won", Emu.b("roundWon"));
		assertEquals(3, g(7));
		for (String view : new String[] { "1/1", "2/1", "3/1", "0/1" }) {
			assertTrue(view + " in " + run.views, run.views.contains(view));
		}
	}
}
