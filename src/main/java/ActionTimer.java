public final class ActionTimer {

	public int counter = 0;

	private static ActionTimer instance;

	private int tick = 0;

	public int delay = -1;

	private ActionTimer() {
	}

	public static ActionTimer getInstance() {
		if ( instance == null ) {
			instance = new ActionTimer();
		}
		return instance;
	}

	public final boolean update() {
		// While blocked or a dialog shows, nothing advances and true keeps play going.
		if ( GameProgress.getInstance().isBlocked()
				|| BaseScreen.dialogVisible ) { //处于BLOCK状态，不更新
			return true;
		}

		if ( GameProgress.getInstance().gameMode == 1 ) {
			GameProgress.getInstance().addMagic(-1);
			// Mode 1 drains one magic point per update; reaching zero sets the result to 0 (lost)
			// and returns false.
			if ( GameProgress.getInstance().magicPower == 0 ) {
				GameProgress.getInstance().result = 0;
				return false;
			}
		} else {
			// delay -1 means normal ticking; any other value only counts up, freezing counter and
			// lamps.
			if ( delay == -1 ) {
				if ( counter > 0 ) {
					counter--;
				}

				if ( ++tick >= 9 ) { //每9帧灭一盏灯
					GameProgress.getInstance().addLitLamps(-1);
					tick = 0;
				}
			} else {
				delay++;
			} 
		}

		return true;
	}

	public final void reset() {
		if ( GameProgress.getInstance().gameMode == 2 ) {
			setCounter(100);
		} else {
			setCounter(959);
		}
		GameProgress.getInstance().setLitLamps(6);
		// -1 makes the first lamp to go out come after 10 updates, not 9.
		tick = -1;
	}

	public final void setCounter(int counter) {
		if ( counter >= 960 ) {
			counter = 959;
		}
		this.counter = counter;
	}

	public final void setStep(int step) {
		// Capped at 8 so the next update's ++tick reaches 9 and a lamp goes out at once.
		if ( step > 8 ) {
			step = 8;
		}
		this.tick = step;
	}
}
