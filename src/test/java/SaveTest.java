import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;

/** A won stage, its best score and a challenge rank, read back from the record store. */
public class SaveTest {
	/** What a restarted MIDlet reads: a fresh GameProgress loaded from the (memory) record store. */
	static GameProgress restarted() throws Exception {
		GameProgress fresh = new GameProgress();
		Method load = GameProgress.class.getDeclaredMethod("loadState");
		load.setAccessible(true);
		load.invoke(fresh);
		return fresh;
	}

	static GameScreen play() throws Exception {
		GameScreen game = (GameScreen) Phone.waitState(GameScreen.class, 14);
		Phone.waitFor("the rules", () -> BaseScreen.dialogVisible);
		return game;
	}

	@Test
	public void wonStageBestScoreAndRankSurviveARestart() throws Exception {
		MainMenuScreen menu = Phone.toMenu();
		Phone.press(Phone.FIRE);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the flag", () -> (Integer) Phone.get(menu, "scrollX") == 0 && (Integer) Phone.get(menu, "scrollY") == 0);
		Phone.press(Phone.FIRE);
		GameScreen game = play();
		// the board has collected all ten password stones
		menu.settings.levelScore = 1234;
		((GameBoard) Phone.get(game, "controller")).collected = 10;
		for (int i = 0; i < 30 && Phone.state(game) == 14; i++) {
			Phone.press(BaseScreen.dialogVisible ? Phone.FIRE : Phone.UP);
		}
		assertEquals(19, Phone.state(game));
		GameProgress saved = restarted();
		assertEquals(1, saved.maxReached);
		assertEquals(1, saved.level);
		assertEquals(1234, saved.levelBest[0]);

		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitState(MainMenuScreen.class, 3);
		while (((Byte) Phone.get(menu, "menuIndex")).intValue() != 1) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		Phone.waitState(MainMenuScreen.class, 15);
		Phone.press(Phone.FIRE);
		play();
		for (int i = 0; i < 30 && !menu.settings.paused; i++) {
			Phone.press(BaseScreen.dialogVisible ? Phone.FIRE : Phone.RIGHT_SOFT);
		}
		// a run's score, below the level's target; leaving through the pause menu ranks it
		menu.settings.score = 70;
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitState(MainMenuScreen.class, 3);
		saved = restarted();
		assertEquals(70, saved.rankScores[0]);
		assertEquals(1234, saved.levelBest[0]);
		assertEquals(1, saved.maxReached);
	}
}
