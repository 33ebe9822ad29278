import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Touch with keysEnabled set, as a porter would in GameMidlet, on MicroEmulator's default device,
 * which reports pointer events.
 */
public class TouchTest {
	@Test
	public void tapSelectsARowSecondTapOpensItSoftKeyAreasWork() throws Exception {
		Phone.start();
		GameConfig.getInstance().keysEnabled = true;
		MainMenuScreen menu = Phone.toMenu();
		assertTrue(GameMidlet.getCanvas().hasPointerEvents());
		// row 3, "sound", is centred at y 115 + 3 * 28
		Phone.tap(120, 199);
		assertEquals(3, ((Byte) Phone.get(menu, "menuIndex")).intValue());
		assertEquals(3, Phone.state(menu));
		Phone.tap(120, 199);
		Phone.waitState(MainMenuScreen.class, 7);
		Phone.tap(137, 93);
		assertTrue(menu.settings.sfxOn);
		Phone.tap(230, 310);
		Phone.waitState(MainMenuScreen.class, 3);
		Phone.tap(230, 310);
		assertTrue(menu.exitConfirm);
		Phone.tap(230, 310);
		assertFalse(menu.exitConfirm);
		Phone.tap(230, 310);
		Phone.tap(10, 310);
		Phone.waitState(MainMenuScreen.class, 109);
	}
}
