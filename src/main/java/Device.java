/**
 * Device and platform set-up read from the MIDlet's own properties (manifest or JAD), once the
 * title animation has ended.
 */
public final class Device {

	/**
	 * Reads the link properties: Link-URL the address of the link page, Link-Menu "true" adds
	 * the link item to the main menu, Link-Stage-Prompt and Link-Ending-Prompt "true" turn on the
	 * link prompts of story mode, Link-After-Exit "true" says the host takes the link only after
	 * the game has ended.
	 */
	public static final void init(GloftCCAF midlet) {
		LinkScreen.url = midlet.getAppProperty("Link-URL");
		LinkScreen.available = LinkScreen.url != null && !"true".equals(midlet.getAppProperty("Link-After-Exit"));
		linkMenuEnabled = "true".equals(midlet.getAppProperty("Link-Menu"));
		LinkScreen.showStagePrompt = "true".equals(midlet.getAppProperty("Link-Stage-Prompt"));
		LinkScreen.showEndingPrompt = "true".equals(midlet.getAppProperty("Link-Ending-Prompt"));
	}

	/** true shows the link item in the main menu. */
	public static boolean linkMenuEnabled;
}
