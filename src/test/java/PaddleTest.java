import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * State 5, the paddle and blocks shooter (level code 0), reached and played with keys as a player
 * does. gameVars (g) is the game's int[]: block k has its fields at 85 + k + {0 state, 47
 * type, 94 hp, 141 velocity, 235 left, 282 y, 329 right}; the five enemy shots at 761 + i + {0
 * active, 10 x, 15 y}; the paddle's left x is g[26], lives g[20], blocks left g[40], score g[84].
 */
public class PaddleTest {
	static final int SHOT = 761;
	static int held;

	static int[] g() {
		return (int[]) Emu.get("gameVars");
	}

	static int f(int[] g, int k, int field) {
		return g[85 + k + field];
	}

	/** Free play with the cheat on: level 0, stage chooser, loading, intro, fade, play. */
	static void start(int stage) {
		Emu.toMenu();
		Emu.keys('2', '0', '0');
		Emu.waitFor("the menu list", new Emu.Check() {
			public boolean ok() {
				return Emu.state() == 2 && Emu.b("cheatMode") && Emu.at("gameVars", 0) == 1;
			}
		}, 20000);
		Emu.keys(Emu.DOWN, Emu.FIRE);
		Emu.waitState(62, 100);
		Emu.waitFor("the level unlocked", new Emu.Check() {
			public boolean ok() {
				return Emu.at("saveData", 45) == 1;
			}
		}, 20000);
		Emu.key(Emu.FIRE);
		Emu.waitState(60, 100);
		for (int i = 0; i < stage; i++) Emu.key(Emu.DOWN);
		Emu.key(Emu.FIRE);
		Emu.waitState(0, 100);
		while (Emu.state() == 0) Emu.key(Emu.FIRE);
		Emu.waitState(5, 400);
		Emu.waitSub(9, 400);
	}

	static void hold(int key) {
		if (held != key) {
			if (held != 0) Emu.release(held);
			if (key != 0) Emu.press(key);
			held = key;
		}
	}

	/** True when the paddle, moving from a to b, meets no enemy shot in its hit band (m px spare). */
	static boolean clear(int[] g, int a, int b, int m) {
		for (int k = 1, pos = a, v = 0; k <= 22; k++) {
			if (pos != b) {
				v = Math.min(4, v + (v == 0 ? 2 : 1));
				pos = pos < b ? Math.min(b, pos + v) : Math.max(b, pos - v);
			}
			for (int i = 0; i < 5; i++) {
				int x = g[SHOT + 10 + i], y = g[SHOT + 15 + i] + 5 * (k - 1);
				if (g[SHOT + i] == 1 && y >= 126 && y < 155 && x >= pos - m && x <= pos + 16 + m) return false;
			}
		}
		return true;
	}

	/**
	 * Plays for at most n frames or until the round ends. win: aims under the lowest block (block
	 * `only` if ≥ 0) where the formation will be when the shot arrives, keeps clear of enemy shots,
	 * fires when lined up; else walks under the enemy shots and never fires.
	 */
	static void play(boolean win, int only, int n) {
		int end = Emu.frame() + n;
		boolean fired = false;
		while (Emu.frame() < end && Emu.state() == 5 && Emu.sub() != 10) {
			Emu.waitFrames(1);
			if (fired) Emu.release(Emu.FIRE);
			fired = false;
			int[] g = g();
			if (g == null || Emu.sub() != 9) continue;
			int left = g[26], want = left, low = -1;
			for (int k = 4; k < g[32]; k++) {
				if (win && f(g, k, 0) == 1 && f(g, k, 47) != 9 && (only < 0 || only == k) && f(g, k, 282) >= low) {
					low = f(g, k, 282);
					want = (f(g, k, 235) + f(g, k, 329)) / 2 + f(g, k, 141) * ((150 - low) / 20 + 1) - 8;
				}
			}
			for (int i = 0; i < 5 && !win; i++) {
				if (g[SHOT + i] == 1 && g[SHOT + 15 + i] < 140 && g[SHOT + 15 + i] > low) {
					low = g[SHOT + 15 + i];
					want = g[SHOT + 10 + i] - 8;
				}
			}
			int best = left, d = 999;
			for (int m = 2; m >= 0 && d == 999; m--) {
				for (int p = 0; p <= 112; p++) {
					if (Math.abs(p - want) < d && (!win || clear(g, left, p, m))) {
						d = Math.abs(p - want);
						best = p;
					}
				}
			}
			// a release acts one frame late: stop when the next step reaches the goal
			int stop = held != 0 && g[19] == 1 ? Math.max(2, g[22]) : 2;
			hold(best - left > stop ? Emu.RIGHT : best - left < -stop ? Emu.LEFT : 0);
			if (win && g[1] == 0 && Math.abs(best - left) <= 3 && Math.abs(want - best) <= 3 && clear(g, left, left, 2)) {
				Emu.press(Emu.FIRE);
				fired = true;
			}
		}
		hold(0);
		if (fired) Emu.release(Emu.FIRE);
	}

	static void set(String name, int value) {
		try {
			java.lang.reflect.Field f = Emu.canvas.getDeclaredField(name);
			f.setAccessible(true);
			f.setInt(null, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static int savedBest() {
		byte[] s = (byte[]) Emu.get("saveData");
		return (s[0] & 255) << 24 | (s[1] & 255) << 16 | (s[2] & 255) << 8 | s[3] & 255;
	}

	@Test
	public void stageOneIsWonWithKeysAndItsBestScoreIsSavedAndKeptAfterARestart() {
		start(0);
		assertEquals(6, g()[40]);
		play(true, -1, 1500);
		Emu.waitSub(10, 100);
		int[] g = g();
		assertEquals(0, g[40]);
		assertTrue(Emu.b("roundWon"));
		assertEquals("six kills of 50, 100 a life left", 300 + 100 * g[20], Emu.at("runScores", 0));
		int score = Emu.at("runScores", 0);
		Emu.waitSub(18, 100);
		Emu.waitSub(12, 200);
		assertEquals(score, savedBest());
		// free play goes on to stage 2 (its own formation) through a silent load and the intro
		Emu.waitState(51, 200);
		Emu.waitState(5, 600);
		Emu.waitSub(9, 100);
		assertEquals(1, Emu.i("stageIndex"));
		assertEquals(12, g()[40]);
		Emu.start();
		Emu.waitState(55, 400);
		assertEquals(score, savedBest());
	}

	@Test
	public void enemyShotsTakeTheThreeLivesThenTheRoundIsLostAndPlayReturnsToTheList() {
		start(0);
		play(false, -1, 1500);
		Emu.waitSub(10, 100);
		int[] g = g();
		assertEquals(0, g[20]);
		assertTrue(Emu.b("roundLost"));
		assertEquals(0, Emu.at("runScores", 0));
		// the overlay shows the hit popup strings[134] and counts its timer down
		Emu.waitFrames(3);
		assertEquals(134, g[62]);
		assertTrue(g[63] < 30);
		Emu.waitFor("the level list", new Emu.Check() {
			public boolean ok() {
				if (Emu.state() == 0) Emu.key(Emu.FIRE);
				return Emu.state() == 62;
			}
		}, 60000);
		assertEquals(0, savedBest());
	}

	@Test
	public void shotsDamageAndKillBlocksACapsuleGivesTenBulletsAndTheBottomLineLoses() {
		start(5);
		int[] g = g();
		assertEquals(22, g[40]);
		assertEquals(-1, g[63]);
		g[20] = 6; // spare lives: this test is about the shots
		// each shot takes 50 hp from the first block it meets and returns; only a kill scores
		int target = -1, hop = 0, hits = 0;
		for (int shots = 0; shots < 20 && g[40] == 22; shots++) {
			int hp = 0;
			for (int k = 4; k < g[32]; k++) hp += f(g, k, 94);
			while (g[1] == 0 && Emu.sub() == 9) play(true, target, 1);
			while (g[1] != 0) {
				hop = Math.max(hop, g[17]);
				Emu.waitFrames(1);
			}
			int now = 0;
			for (int k = 4; k < g[32]; k++) {
				now += f(g, k, 94);
				if (f(g, k, 94) == 50) target = k;
			}
			assertTrue("hp " + hp + " -> " + now, now == hp || now == hp - 50);
			hits += (hp - now) / 50;
		}
		int gone = 0;
		for (int k = 4; k < g[32]; k++) gone += f(g, k, 0) == 2 ? 1 : 0;
		assertEquals(21, g[40]);
		assertEquals(1, gone);
		assertEquals(50, g[84]);
		assertTrue("the shot hops (stage byte 5)", hop > 0);
		assertTrue(hits >= 2);
		// a caught capsule (kind 2, as the UFO drops it) arms the bonus round for the next serve
		g[SHOT - 65 + 10] = 2;
		g[SHOT - 65 + 20] = g[26] + 8;
		g[SHOT - 65 + 30] = 100;
		g[SHOT - 65 + 40] = 5;
		g[SHOT - 65] = 1;
		Emu.waitFor("the capsule caught", new Emu.Check() {
			public boolean ok() {
				return g()[28] == 2;
			}
		}, 10000);
		assertEquals(135, g[62]);
		Emu.key(Emu.FIRE);
		assertEquals(135, 133 + g[64]);
		Emu.waitFor("the bonus round", new Emu.Check() {
			public boolean ok() {
				return Emu.b("soundOn");
			}
		}, 10000);
		Emu.waitFor("its end", new Emu.Check() {
			public boolean ok() {
				return !Emu.b("soundOn");
			}
		}, 20000);
		int y = Emu.at("paddleBulletY", 9);
		assertTrue("the tenth bullet was fired and flew: " + y, y > 0 && y < 115);
		// restart from the pause menu, then the formation one step above the bottom line
		Emu.keys(Emu.SOFT_LEFT, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.FIRE, Emu.UP, Emu.FIRE);
		Emu.waitSub(9, 200);
		g = g();
		assertEquals(22, g[40]);
		assertEquals(0, g[84]);
		// the last block of the bottom row (far from the paddle) one descent above the line
		int k = g[43] - 1;
		g[85 + k + 282] = g[85 + k + 376] = 146;
		set("paddleTurnsToDrop", 1);
		Emu.waitSub(10, 200);
		assertTrue(g[71] >= 150);
		assertTrue(Emu.b("roundLost"));
		assertEquals(0, Emu.at("runScores", 0));
	}
}
