import javax.microedition.lcdui.Graphics;

/**
 * The link page (state 52) and the flags of the link prompts (state 53). The link is handed to
 * the host with MIDlet.platformRequest.
 */
public final class LinkScreen {

	public static final void open(String title, int mode) {
		LinkScreen.title = title;
		GameCanvas.setSoftKeys(0, 1);
	}

	public static final void paint(Graphics g) {
		GameCanvas.drawTiles(g);
		GameCanvas.drawTitle(g, title);
		if (url != null) {
			GameCanvas.sprites[28].drawWrappedText(g, url, 64, 80, 120, -1, -1, 3, 0, true);
		}
		GameCanvas.drawSoftKeys(g, true);
	}

	/**
	 * Confirm (25) hands the link to the host, or keeps it for the exit as the link prompt does;
	 * back (26) leaves without it; both close the page.
	 */
	public static final boolean handleKey(int code) {
		if (code == 25 && available) {
			new Thread(new PlatformRequestTask()).start();
		} else if (code == 25) {
			exitUrl = url;
			url = null;
		}
		return code == 25 || code == 26;
	}

	/** true when the host can take the link while the game runs. */
	public static boolean available;
	public static String url;
	/** A link kept for the host when the game must end first; non-null ends the frame loop. */
	public static Object exitUrl;
	public static boolean showStagePrompt;
	public static boolean showEndingPrompt;
	static String title;
}
