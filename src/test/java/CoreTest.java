/*
 * Drives the built game through the Emu harness and checks its core machinery by reading static
 * fields and invoking static methods by reflection. Every test begins with an empty record store,
 * through Emu.fresh or Emu.toMenu (which calls fresh), so no test depends on what another saved.
 * The save test restarts the MIDlet with Emu.start, which keeps the in-memory store, to show what
 * the record carries across a restart.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The frame loop, state ring, input, helpers and save record, through the running MIDlet. */
public class CoreTest {

	@Test
	public void bootRunsTheStateRingFromLoadThroughTitleToTheSoundPrompt() {
		Emu.fresh();
		// Only changes are recorded: a state is appended when it differs from the last one seen,
		// so a state that lasts many polls counts once.
		final List<Integer> seen = new ArrayList<Integer>();
		Emu.waitFor("the sound prompt", new Emu.Check() {
			public boolean ok() {
				int s = Emu.state();
				if (seen.isEmpty() || seen.get(seen.size() - 1) != s) seen.add(s);
				return s == 55;
			}
		}, 30000);
		// Polling may begin after earlier states have passed, so only the tail from the first 0 is
		// compared; state 0 appears twice, before and after state 1.
		assertEquals("[0, 1, 0, 55]", seen.subList(seen.indexOf(0), seen.size()).toString());
		// the menu waits queued behind the prompt
		assertEquals(2, ((Integer) Emu.call("peekNextState")).intValue());
	}

	@Test
	public void keysMapToMasksAndAPressIsSeenForOneFrame() throws Exception {
		Emu.toMenu();
		Object canvas = Emu.get("GloftCCAF.canvas");
		// keyToMask is private, so it is looked up by declared name and made accessible before
		// being invoked on the live canvas instance.
		java.lang.reflect.Method m = canvas.getClass().getDeclaredMethod("keyToMask", int.class);
		m.setAccessible(true);
		int[] codes = { '0', '5', '9', '*', '#', Emu.UP, Emu.DOWN, Emu.LEFT, Emu.RIGHT, Emu.FIRE, Emu.SOFT_LEFT, Emu.SOFT_RIGHT, 'a' };
		// Paired index by index with codes; the last code, 'a', has no mapping and must give 0.
		int[] masks = { 1, 32, 512, 2048, 1024, 0x4000, 0x20000, 0x8000, 0x10000, 0x40000, 0x1000, 0x2000, 0 };
		for (int k = 0; k < codes.length; k++) {
			assertEquals("code " + codes[k], masks[k], ((Integer) m.invoke(canvas, codes[k])).intValue());
		}
		// a held DOWN moves the menu cursor once: the edge mask is cleared after one frame
		int line = Emu.i("cursorIndex");
		// DOWN stays held for six frames yet the cursor moves only one line, which shows that only
		// the press edge moves it.
		Emu.press(Emu.DOWN);
		Emu.waitFrames(6);
		assertEquals(line + 1, Emu.i("cursorIndex"));
		Emu.release(Emu.DOWN);
		Emu.waitFrames(1);
		Emu.key(Emu.UP);
		assertEquals(line, Emu.i("cursorIndex"));
	}

	@Test
	public void ringBufferKeepsOrderRefusesWhenFullAndVectorHelpersWork() {
		Emu.toMenu();
		// A ring with room for three; iRBAddLast answers with the element it stored, or null when
		// the ring is full.
		Object rb = Emu.call("iNewRingBuffer", 3);
		for (int k = 1; k <= 3; k++) {
			assertEquals(k, Emu.call("iRBAddLast", rb, k));
		}
		assertNull("a full ring refuses", Emu.call("iRBAddLast", rb, 4));
		assertEquals(3, Emu.call("iRBSize", rb));
		// Removing the front element frees one slot, so 5 fits again; removing from the back then
		// returns that 5 and leaves 2 and 3.
		assertEquals(1, Emu.call("iRBRemoveFirst", rb));
		assertEquals(5, Emu.call("iRBAddLast", rb, 5));
		assertEquals(5, Emu.call("iRBRemoveLast", rb));
		Object it = Emu.call("iRBIterator", rb);
		List<Object> order = new ArrayList<Object>();
		while ((Boolean) Emu.call("iRBHasMoreElements", rb, it)) order.add(Emu.call("iRBNextElement", rb, it));
		assertEquals("[2, 3]", order.toString());
		it = Emu.call("iRBReverseIterator", rb);
		order.clear();
		while ((Boolean) Emu.call("iRBHasMoreElements", rb, it)) order.add(Emu.call("iRBNextElement", rb, it));
		assertEquals("[3, 2]", order.toString());
		// The clear is expected to return 3 although only two elements remain; afterwards,
		// removing from the front finds nothing.
		assertEquals(3, Emu.call("iClearRingBuffer", rb));
		assertNull(Emu.call("iRBRemoveFirst", rb));

		Object v = Emu.call("iNewVector");
		Emu.call("iVectorAddElement", v, "b");
		Emu.call("iVectorInsertElementAt", v, "a");
		assertEquals("a", Emu.call("iVectorFirstElement", v));
		// An index past the end gives null instead of throwing.
		assertNull(Emu.call("iVectorElementAt", v, 5));
		assertEquals("a", Emu.call("iVectorRemoveElementAt", v));
		assertEquals(1, Emu.call("iVectorSize", v));
	}

	@Test
	public void saveRecordStartsWithDefaultsAndSurvivesARestart() {
		Emu.fresh();
		Emu.waitState(55, 400);
		byte[] save = (byte[]) Emu.get("saveData");
		assertEquals(103, save.length);
		byte[] expected = new byte[103];
		// Apart from these six bytes, an empty store yields an all-zero record.
		expected[40] = expected[41] = expected[42] = expected[43] = expected[44] = -1;
		expected[67] = 1;
		assertArrayEquals(expected, save);
		// yes on the sound prompt sets byte 42 to 0 in memory; confirming the story map's first
		// stage saves the record, and a restart reads it back
		Emu.key(Emu.UP);
		Emu.key(Emu.FIRE);
		Emu.waitState(2, 100);
		Emu.waitFrames(2);
		Emu.key(Emu.FIRE);
		Emu.waitFrames(3);
		Emu.key(Emu.FIRE);
		Emu.waitState(70, 100);
		Emu.waitFrames(5);
		Emu.key(Emu.FIRE);
		Emu.waitState(72, 100);
		// No fresh here, so the restarted MIDlet finds the record that state 72 saved.
		Emu.start();
		Emu.waitState(55, 400);
		assertEquals(0, Emu.at("saveData", 42));
	}

	@Test
	public void configTableLoadsTheFrontEndPackAndFreesTheTitle() {
		Emu.toMenu();
		assertTrue(Emu.i("resourceEntryCount") > 0);
		Object[] sprites = (Object[]) Emu.get("sprites");
		// The front-end sprites that must be loaded once the main menu shows.
		for (int s : new int[] { 28, 29, 30, 31, 32, 42, 43 }) {
			assertNotNull("sprite " + s, sprites[s]);
		}
		assertNull("title sprite freed", sprites[46]);
		assertFalse(Emu.b("silentLoad"));
		assertEquals(318, ((Object[]) Emu.get("strings")).length);
	}
}
