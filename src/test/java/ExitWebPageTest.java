import static org.junit.Assert.*;

import org.junit.Test;

/** The exit screen's left soft key opens the web page, then the game quits. */
public class ExitWebPageTest {
	@Test
	public void exitScreenLeftSoftOpensTheWebPageAndQuits() throws Exception {
		Phone.toMenu();
		Phone.listenForUrls();
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitState(MainMenuScreen.class, 109);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitQuit();
		Phone.waitFor("the address", () -> Phone.urls.size() == 1);
		assertEquals("http://wap.game.example/?from=game", Phone.urls.elementAt(0));
	}
}
