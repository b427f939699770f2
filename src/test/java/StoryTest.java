import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Story mode: stage map 70, choice 72, briefing 71, the game chain and the saved progress. */
public class StoryTest {

	/** Save byte of story cell (col, row): 0 locked, 1 unlocking, 2 open. */
	static int cell(int col, int row) {
		return 67 + col * 6 + row * 2;
	}

	static byte[] save() {
		return (byte[]) Emu.get("saveData");
	}

	/**
	 * Runs until done, pressing FIRE where the game waits (loading, hub, briefing names) and
	 * gameKey in a game once it takes keys; returns the states entered: "state/stage" for games,
	 * "51:chain" (on entry) for the hub.
	 */
	static List<String> play(int gameKey, Emu.Check done, int frames) {
		List<String> seen = new ArrayList<String>();
		int last = -1;
		long end = System.currentTimeMillis() + 2000 + frames * 150L;
		while (!done.ok()) {
			assertTrue("timed out, seen " + seen + " state " + Emu.state(), System.currentTimeMillis() < end);
			int s = Emu.state(), sub = Emu.sub();
			String at = s + (s >= 5 && s <= 10 ? "/" + Emu.i("stageIndex") : "");
			if (s != last) seen.add(at + (s == 51 ? ":" + Emu.i("chainCount") : ""));
			last = s;
			if (s >= 5 && s <= 10 && (sub == 8 || sub == 9)) {
				Emu.key(gameKey);
			} else if (s == 0 || s == 71 || s == 51 && sub <= 2 && !Emu.b("storyKeySkipped")) {
				Emu.key(Emu.FIRE);
			} else {
				Emu.waitFrames(1);
			}
		}
		return seen;
	}

	static Emu.Check inState(final int s) {
		return new Emu.Check() {
			public boolean ok() {
				return Emu.state() == s;
			}
		};
	}

	/** From a started game to the main menu list (sound off), the cheat on. */
	static void menuWithCheat() {
		Emu.waitState(55, 400);
		Emu.key(Emu.FIRE);
		Emu.waitState(2, 200);
		Emu.waitFrames(2);
		Emu.key(Emu.FIRE);
		Emu.waitFor("the main menu list", new Emu.Check() {
			public boolean ok() {
				return Emu.state() == 2 && Emu.at("gameVars", 0) == 1;
			}
		}, 200 * 83);
		Emu.keys('2', '0', '0');
		assertTrue(Emu.b("cheatMode"));
	}

	/** To the map (from the main menu, or already there), then the moves ('U', 'D', 'L', 'R'). */
	static void map(String moves) {
		if (Emu.state() == 2) {
			Emu.key(Emu.FIRE);
			Emu.waitState(70, 100);
		}
		Emu.waitFrames(2);
		for (char m : moves.toCharArray()) {
			Emu.key(m == 'U' ? Emu.UP : m == 'D' ? Emu.DOWN : m == 'L' ? Emu.LEFT : Emu.RIGHT);
		}
	}

	/** Confirms the map's cell and takes choice 0..2 (easy, normal, hard) in state 72. */
	static void choose(int choice) {
		Emu.key(Emu.FIRE);
		Emu.waitState(72, 100);
		Emu.waitFrames(2);
		for (int k = 0; k < choice; k++) Emu.key(Emu.DOWN);
		Emu.key(Emu.FIRE);
		Emu.waitState(71, 100);
	}

	/** Starts from the jar, or with the link prompts on from a JAD next to it; empty store. */
	static void start(boolean prompts) throws Exception {
		start(prompts, "");
	}

	/** As start(prompts), with more JAD lines. */
	static void start(boolean prompts, String more) throws Exception {
		Emu.store.deleteStores();
		if (!prompts) {
			Emu.start();
			return;
		}
		String jad = "target/story-link.jad";
		FileWriter w = new FileWriter(jad);
		w.write("MIDlet-1: GloftCCAF, , GloftCCAF\nMIDlet-Name: GloftCCAF\nMIDlet-Vendor: local\n"
				+ "MIDlet-Version: 1.0.0\nMIDlet-Jar-URL: gloftccaf.jar\nLink-URL: http://localhost/\n"
				+ "Link-Stage-Prompt: true\nLink-Ending-Prompt: true\n" + more);
		w.close();
		Emu.start(jad);
	}

	@Test
	public void briefingRecordsPlayAndAWonStageUnlocksTheNextOneForGood() throws Exception {
		start(false);
		menuWithCheat();
		map("");
		choose(1);
		assertEquals(1, Emu.i("storyChoice"));
		// chapter 1 stage 1: DD 00 07 00 (hero slides in, name 0), DD 05 00 01 (actor 5 shown
		// from the start, name 1), EE 02 01 02 03 (rhythm, stage 2 for "normal")
		Emu.waitFor("the briefing", new Emu.Check() {
			public boolean ok() {
				Object g = Emu.get("gameVars");
				return g != null && ((int[]) g).length == 86;
			}
		}, 5000);
		List<String> trace = new ArrayList<String>();
		boolean banner = false;
		int name0 = 0, name5 = 0;
		while (Emu.state() == 71) {
			int[] g = (int[]) Emu.get("gameVars");
			if (g == null) break;
			banner |= Emu.b("storyBannerOn") && Emu.i("storyBannerTimer") < 30;
			String t = "0:" + g[2] + (g[2] == 3 ? "=" + g[14] : "") + " 5:" + g[7] + (g[7] == 3 ? "=" + g[19] : "");
			if (g[2] != 2 || g[7] != 2) {
				if (trace.isEmpty() || !trace.get(trace.size() - 1).equals(t)) trace.add(t);
			}
			name0 += g[2] == 3 ? 1 : 0;
			name5 += g[7] == 3 ? 1 : 0;
			if (g[7] == 3 && g[26 + 5] < 35) Emu.key(Emu.FIRE); // cut the second name short
			else Emu.waitFrames(1);
		}
		assertTrue(banner);
		// pending hero and shown actor 5; the slide; name 0 for 40 frames; name 1 cut short
		assertEquals("[0:1 5:2, 0:4 5:2, 0:3=0 5:2, 0:2 5:3=1]", trace.toString());
		assertTrue(name0 + " " + name5, name0 >= 30 && name5 < 15);
		List<String> seen = play('*', new Emu.Check() {
			public boolean ok() {
				return Emu.state() == 71 && Emu.i("storyRow") == 1;
			}
		}, 1500);
		assertEquals("[0, 51:3, 6/1, 51:3, 0]", seen.toString());
		assertEquals(4, Emu.i("chainCount"));
		byte[] save = save();
		assertEquals(1, save[cell(0, 1)]);
		assertEquals(0, save[cell(0, 2)]);
		assertEquals(0, save[55]);
		assertEquals(1, save[56]);
		Emu.start();
		Emu.waitState(55, 400);
		save = save();
		assertEquals(1, save[cell(0, 1)]);
		assertEquals(1, save[56]);
	}

	@Test
	public void aLostChainReturnsToTheMapWithNothingOpened() throws Exception {
		start(false);
		menuWithCheat();
		map("");
		choose(0);
		List<String> seen = play('#', inState(70), 1500);
		// each loss costs a link of the chain (3 at the start) and replays the game; at 0 the map
		assertEquals("[71, 0, 51:3, 6/0, 51:3, 6/0, 51:2, 6/0, 51:1, 0]", seen.toString());
		byte[] save = save();
		assertEquals(0, save[cell(0, 1)]);
		assertEquals(0, save[55] + save[56]);
	}

	/** Sets the games of the EE records of row's section in the loaded script of col. */
	static void setGames(int col, int row, int... games) {
		byte[] script = ((byte[][]) Emu.get("storyScripts"))[col];
		int p = 0;
		for (int n = 0; n <= row; p++) {
			if (script[p] == -1) n++;
		}
		for (int k = 0; k < games.length; p++) {
			if (script[p] == (byte) 0xEE) script[++p] = (byte) games[k++];
		}
	}

	/** Opens the whole column col on the map and puts the map's position on its last stage. */
	static void openColumn(int col, boolean position) {
		byte[] save = save();
		save[cell(col, 0)] = save[cell(col, 1)] = save[cell(col, 2)] = 2;
		if (position) {
			save[55] = (byte) col;
			save[56] = 2;
		}
	}

	/**
	 * On the map at the last stage of col: sets the games of its records (to ones that run
	 * whatever the other games' tables), plays it (hard) and the chapter end; returns the
	 * actor states of the chapter end that are not idle (actor 0, actor 5).
	 */
	static List<String> playChapterEnd(int col, int... games) {
		setGames(col, 2, games);
		choose(2);
		play('*', new Emu.Check() {
			public boolean ok() {
				return Emu.state() == 71 && Emu.i("storyRow") == 3;
			}
		}, 3000);
		List<String> trace = new ArrayList<String>();
		while (Emu.state() == 71) {
			int[] g = (int[]) Emu.get("gameVars");
			if (g != null && g.length == 86 && (g[2] % 2 == 1 || g[2] > 2 || g[7] % 2 == 1 || g[7] > 2)) {
				String t = "0:" + g[2] + " 5:" + g[7];
				if (trace.isEmpty() || !trace.get(trace.size() - 1).equals(t)) trace.add(t);
				// names are cut short, but the last one (a key would reach the next screen)
				if (g[7] != 0 && (g[2] == 3 && g[26] < 37 || g[7] == 3 && g[31] < 37)) Emu.key(Emu.FIRE);
			}
			Emu.waitFrames(1);
			assertTrue(trace.toString(), trace.size() < 20);
		}
		return trace;
	}

	@Test
	public void theLastStageOfAChapterPlaysItsChainAndTheChapterEndThenOpensTheNext() throws Exception {
		start(false);
		menuWithCheat();
		openColumn(2, true);
		map("");
		// DD 00 00 00, DD 05 00 01, DD 00 01 FF (a hop without a name), DD 05 06 01 (name, then
		// slide out), DD 00 00 00; no game record
		assertEquals("[0:3 5:2, 0:2 5:3, 0:4 5:2, 0:2 5:3, 0:2 5:4, 0:3 5:0]", playChapterEnd(2, 2, 7).toString());
		// with the link prompts off, chapter 3 opens chapter 4 like any other
		Emu.waitState(70, 100);
		byte[] save = save();
		assertEquals(1, save[cell(3, 0)]);
		assertEquals(3, save[55]);
		assertEquals(0, save[56]);
	}

	@Test
	public void withTheLinkPromptsOnChapterFourWaitsForTheLinkAndTheEndingAsksForIt() throws Exception {
		start(true);
		menuWithCheat();
		openColumn(2, true);
		map("D");
		// the locked chapter 4, once chapter 3 is through, raises the prompt: skip opens chapter 5
		Emu.key(Emu.FIRE);
		Emu.waitState(53, 100);
		Emu.waitFrames(2);
		Emu.keys(Emu.DOWN, Emu.FIRE);
		Emu.waitState(70, 100);
		byte[] save = save();
		assertEquals(1, save[cell(4, 0)]);
		assertEquals(0, save[cell(3, 0)]);
		// chapter 3's end does not open chapter 4 but asks again; open hands the link over
		map("UU");
		playChapterEnd(2, 2, 7);
		Emu.waitState(53, 100);
		assertEquals(0, save[cell(3, 0)]);
		Emu.waitFrames(2);
		Emu.key(Emu.FIRE);
		Emu.waitState(70, 100);
		assertEquals(1, save[cell(3, 0)]);
		assertEquals(0, save[43]);
		Emu.waitFor("the link handed to the host", new Emu.Check() {
			public boolean ok() {
				synchronized (Emu.requests) {
					return Emu.requests.contains("http://localhost/");
				}
			}
		}, 3000);
		// the end of the last chapter leads to the ending prompt and the link page
		openColumn(5, false);
		map("DD");
		playChapterEnd(5, 7, 2, 2);
		Emu.waitState(53, 100);
		Emu.waitFrames(2);
		Emu.key(Emu.FIRE);
		Emu.waitState(52, 100);
		assertEquals(0, save[44]);
	}

	@Test
	public void whenTheHostTakesTheLinkOnlyAfterTheExitThePromptAndTheLinkPageEndTheGameAndHandItOnOnce() throws Exception {
		for (int page = 0; page < 2; page++) {
			start(true, "Link-Menu: true\nLink-After-Exit: true\n");
			menuWithCheat();
			synchronized (Emu.requests) {
				Emu.requests.clear();
			}
			if (page == 0) {
				// the locked chapter 4's prompt: open
				openColumn(2, true);
				map("D");
				Emu.key(Emu.FIRE);
				Emu.waitState(53, 100);
			} else {
				FrontEndTest.open(2, 52);
			}
			Emu.waitFrames(2);
			Emu.press(Emu.FIRE); // the MIDlet ends in this frame: no release
			Emu.waitFor("destroyApp", new Emu.Check() {
				public boolean ok() {
					return Emu.get("GloftCCAF.canvas") == null;
				}
			}, 5000);
			Thread.sleep(300);
			synchronized (Emu.requests) {
				assertEquals(java.util.Arrays.asList("http://localhost/"), Emu.requests);
			}
		}
	}

	@Test
	public void theMapOpensOnlyUnlockedStagesAndPicksAColumnsLastOpenStage() throws Exception {
		start(false);
		menuWithCheat();
		byte[] save = save();
		save[cell(1, 0)] = save[cell(1, 1)] = 2;
		save[cell(2, 2)] = 2;
		map("");
		// the first stage is "newly unlocked" (1): its animation plays, then it counts as open
		assertEquals(1, save[cell(0, 0)]);
		Emu.waitFor("the unlock animation", new Emu.Check() {
			public boolean ok() {
				return save()[cell(0, 0)] == 2;
			}
		}, 5000);
		Emu.keys(Emu.RIGHT, Emu.RIGHT, Emu.RIGHT);
		assertEquals(2, Emu.i("storyRow"));
		Emu.key(Emu.FIRE);
		Emu.waitFrames(10);
		assertEquals("a locked stage does not open", 70, Emu.state());
		Emu.key(Emu.DOWN);
		assertEquals(1, Emu.i("storyColumn"));
		assertEquals(1, Emu.i("storyRow"));
		// without the link prompts a locked chapter 4 stays shut and silent
		Emu.keys(Emu.DOWN, Emu.DOWN, Emu.FIRE);
		Emu.waitFrames(10);
		assertEquals(70, Emu.state());
		assertEquals(0, Emu.i("storyRow"));
		Emu.keys(Emu.UP, Emu.UP, Emu.UP);
		choose(0);
		assertEquals(0, save[55] + save[56]);
	}
}
