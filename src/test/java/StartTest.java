/*
 * Reaches the main menu with sound off, then checks its frame field stays -1 after three frames.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
	@Test
	public void startsThroughIntroLogosAndCoverToMainMenu() throws Exception {
		MainMenuScreen menu = Phone.toMenu();
		assertFalse(menu.settings.sfxOn);
		assertSame(menu, Phone.panel());
		Phone.frames(3);
		assertEquals(-1, ((Integer) Phone.get(menu, "frame")).intValue());
	}
}
