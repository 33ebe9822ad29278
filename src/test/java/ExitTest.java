import static org.junit.Assert.*;

import org.junit.Test;

/** Menu back, the exit question, its left soft key; the exit screen's right soft key quits. */
public class ExitTest {
	@Test
	public void exitScreenRightSoftQuitsWithoutTheWebPage() throws Exception {
		MainMenuScreen menu = Phone.toMenu();
		Phone.listenForUrls();
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(menu.exitConfirm);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitState(MainMenuScreen.class, 109);
		Phone.press(Phone.FIRE);
		assertEquals(109, Phone.state(menu));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitQuit();
		assertEquals(0, Phone.urls.size());
	}
}
