import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The keypad cell game (state 10, level code 5) played through keys in the running MIDlet. */
public class CellTest {

	/** Fresh start, cheat on, free play, the sixth level (Cells), stage chooser, loading, hub: until the round's clock starts. */
	static void startStage(int stage) {
		Emu.toMenu();
		Emu.keys('2', '0', '0');
		Emu.waitFrames(3);
		Emu.key(Emu.DOWN);
		Emu.waitFrames(3);
		Emu.key(Emu.FIRE);
		Emu.waitState(62, 100);
		for (int k = 0; k < 5; k++) {
			Emu.waitFrames(3);
			Emu.key(Emu.DOWN);
		}
		Emu.waitFrames(3);
		Emu.key(Emu.FIRE);
		Emu.waitState(60, 100);
		for (int k = 0; k < stage; k++) {
			Emu.waitFrames(3);
			Emu.key(Emu.DOWN);
		}
		Emu.waitFrames(3);
		Emu.key(Emu.FIRE);
		Emu.waitState(0, 100);
		Emu.waitFrames(35);
		Emu.key(Emu.FIRE);
		Emu.waitState(10, 300);
		Emu.waitSub(9, 200);
		assertFalse("the intro runs before the clock", Emu.b("cellIntroDone"));
		waitUntil("the intro ends", 60, new Emu.Check() {
			public boolean ok() {
				return Emu.b("cellIntroDone");
			}
		});
	}

	static void waitUntil(String what, int frames, Emu.Check check) {
		Emu.waitFor(what, check, 2000 + frames * 150L);
	}

	/** Cell rows: [2] key digit, [10] 0 down, 1/2 up, 3 up and attacking, 4 hit. */
	static int[][] cells() {
		return (int[][]) Emu.get("cellData");
	}

	/** The first cell that is up, or -1. */
	static int upCell() {
		int[][] c = cells();
		for (int k = 0; k < c.length; k++) {
			if (c[k][10] == 1 || c[k][10] == 2) return k;
		}
		return -1;
	}

	/** Presses the key of the next cell that pops up and waits until the strike is over. */
	static void hitNextCell() {
		waitUntil("a cell up", 200, new Emu.Check() {
			public boolean ok() {
				return upCell() >= 0 || Emu.sub() != 9;
			}
		});
		int cell = upCell();
		if (cell < 0) return;
		Emu.key('0' + cells()[cell][2]);
		waitUntil("the strike", 40, new Emu.Check() {
			public boolean ok() {
				return Emu.i("cellStrikerState") == 0 || Emu.sub() != 9;
			}
		});
	}

	static int savedBest() {
		int v = 0;
		for (int k = 20; k < 24; k++) v = v << 8 | Emu.at("saveData", k) & 0xFF;
		return v;
	}

	@Test
	public void hittingTheCellsWinsTheStageScoresAndKeepsTheBestAfterARestart() {
		startStage(0);
		assertEquals(50, Emu.i("cellSecondsLeft"));
		while (Emu.sub() == 9) hitNextCell();
		assertEquals(10, Emu.sub());
		assertTrue("won", Emu.b("roundWon"));
		assertEquals(10, Emu.i("cellHits"));
		assertEquals("every hit in a row", 10, Emu.i("cellBestStreak"));
		int score = 100 * 10 + 10 * Emu.i("cellSecondsLeft");
		assertEquals(score, Emu.at("runScores", 5));
		assertEquals("Total:  " + score, ((String[]) Emu.get("resultLines"))[3]);
		// the result ends once: the score screen, then the fade writes the best score
		Emu.waitSub(18, 100);
		Emu.waitSub(12, 200);
		assertEquals(score, savedBest());
		Emu.start();
		Emu.waitState(55, 400);
		assertEquals(score, savedBest());
	}

	@Test
	public void theClockRunningOutLosesAndKeepsNoScore() {
		startStage(8);
		assertEquals(42, Emu.i("cellSecondsLeft"));
		Emu.waitSub(10, 42 * 14);
		assertTrue("lost", Emu.b("roundLost"));
		assertEquals(0, Emu.i("cellSecondsLeft"));
		assertEquals("no key, no hit", 0, Emu.i("cellHits"));
		assertEquals(0, Emu.at("runScores", 5));
		Emu.waitState(62, 400);
		assertEquals(0, savedBest());
	}

	@Test
	public void aStrikeScoresOnlyOnAnUpCellAnAttackEndingInAStrikeCostsAHitAndRestartReplaysTheRound() {
		startStage(6);
		// '8' belongs to cell 6, inactive at this stage: the character strikes, nothing is hit
		Emu.key('8');
		assertTrue("a strike runs", Emu.i("cellStrikerState") != 0);
		waitUntil("the strike", 40, new Emu.Check() {
			public boolean ok() {
				return Emu.i("cellStrikerState") == 0;
			}
		});
		assertEquals(0, Emu.i("cellHits"));
		while (Emu.i("cellHits") < 2) hitNextCell();
		// a cell starts its attack while the character is idle; a strike spanning its end is punished
		final int[] attacker = { -1 };
		waitUntil("an attack", 400, new Emu.Check() {
			public boolean ok() {
				int[][] c = cells();
				for (int k = 0; k < c.length; k++) {
					if (c[k][10] == 3) attacker[0] = k;
				}
				return attacker[0] >= 0;
			}
		});
		int hits = Emu.i("cellHits");
		Emu.waitFrames(2);
		Emu.key('8');
		waitUntil("the attack's end", 40, new Emu.Check() {
			public boolean ok() {
				return ((int[][]) Emu.get("cellAttackAnims"))[attacker[0]][0] == 0 && Emu.i("cellStrikerState") == 0;
			}
		});
		assertEquals(hits - 1, Emu.i("cellHits"));
		assertEquals(0, Emu.i("cellStreak"));
		// pause menu: restart (fourth item), yes
		Emu.key(Emu.SOFT_LEFT);
		Emu.waitSub(17, 20);
		for (int k = 0; k < 3; k++) {
			Emu.waitFrames(3);
			Emu.key(Emu.DOWN);
		}
		Emu.waitFrames(3);
		Emu.key(Emu.FIRE);
		Emu.waitFrames(3);
		Emu.key(Emu.UP);
		Emu.waitFrames(3);
		Emu.key(Emu.FIRE);
		waitUntil("the restart", 20, new Emu.Check() {
			public boolean ok() {
				return Emu.sub() == 8 || Emu.sub() == 9;
			}
		});
		assertEquals(0, Emu.i("cellHits"));
		assertEquals(44, Emu.i("cellSecondsLeft"));
		assertFalse(Emu.b("cellIntroDone"));
		waitUntil("the round again", 200, new Emu.Check() {
			public boolean ok() {
				return Emu.sub() == 9 && upCell() >= 0;
			}
		});
	}
}
