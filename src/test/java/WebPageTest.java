import static org.junit.Assert.*;

import org.junit.Test;

/** The main menu row "more games" asks the phone for the web page, then quits. */
public class WebPageTest {
	@Test
	public void moreGamesRowOpensTheWebPageAndQuits() throws Exception {
		MainMenuScreen menu = Phone.toMenu();
		Phone.listenForUrls();
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		assertEquals(6, ((int[]) Phone.get(menu, "menuFrames"))[((Byte) Phone.get(menu, "menuIndex")).intValue()]);
		Phone.press(Phone.FIRE);
		Phone.waitQuit();
		Phone.waitFor("the address", () -> Phone.urls.size() == 1);
		assertEquals("http://wap.game.example/?from=game", Phone.urls.elementAt(0));
	}
}
