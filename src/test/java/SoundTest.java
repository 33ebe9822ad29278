/*
 * Drives the menu through Phone's key presses and watches the sound player's private player field,
 * which is null whenever no music is playing, as sound is switched off and on again from the sound
 * screen and as the canvas is hidden and shown again.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/**
 * Yes to the intro's sound question, the sound screen, and hiding the game. With
 * no MIDI line the player fails quietly, but it is still made and closed, so it shows the music.
 */
public class SoundTest {
	static Object player() throws Exception {
		return Phone.get(BaseScreen.soundPlayer, "player");
	}

	@Test
	public void soundQuestionSoundScreenAndHideShow() throws Exception {
		MainMenuScreen menu = Phone.toMenu(Phone.LEFT_SOFT);
		assertTrue(menu.settings.sfxOn);
		Phone.waitFor("the music", () -> player() != null);
		assertEquals("/bg.mid", Phone.get(BaseScreen.soundPlayer, "fileName"));
		// Three DOWN presses reach the row whose FIRE opens state 7, the sound screen.
		for (int i = 0; i < 3; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		Phone.waitState(MainMenuScreen.class, 7);
		assertNull(player());
		Phone.press(Phone.LEFT);
		assertTrue(menu.settings.sfxOn);
		// LEFT leaves sound on; DOWN turns it off.
		Phone.press(Phone.DOWN);
		assertFalse(menu.settings.sfxOn);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitState(MainMenuScreen.class, 3);
		// A few frames give the menu time to restart music, so the null proves sound is still off.
		Phone.frames(3);
		assertNull(player());

		Phone.press(Phone.FIRE);
		Phone.waitState(MainMenuScreen.class, 7);
		Phone.press(Phone.UP);
		assertTrue(menu.settings.sfxOn);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitState(MainMenuScreen.class, 3);
		Phone.waitFor("the music again", () -> player() != null);

		Display display = Display.getDisplay(GameMidlet.getMidlet());
		// Showing another screen hides the canvas, which closes the player and raises the continue
		// prompt.
		display.setCurrent(new Form("call"));
		Phone.waitFor("the continue prompt", () -> (Boolean) Phone.get(GameMidlet.getCanvas(), "waitingForContinue"));
		assertNull(player());
		display.setCurrent(GameMidlet.getCanvas());
		Phone.frames(3);
		// Coming back alone does not resume; FIRE is needed.
		assertTrue((Boolean) Phone.get(GameMidlet.getCanvas(), "waitingForContinue"));
		Phone.press(Phone.FIRE);
		Phone.waitFor("play to resume", () -> !(Boolean) Phone.get(GameMidlet.getCanvas(), "waitingForContinue"));
		Phone.waitFor("the music after the prompt", () -> player() != null);
		assertEquals(3, Phone.state(menu));
	}
}
