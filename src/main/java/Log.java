/**
 * Prints messages to standard error with a bracketed level prefix; `log` writes only when `level`
 * is 1 or lower, so the default of 2 prints nothing.
 */
public final class Log {

	public static int level = 2;

	public static int getLogLevel() {
		return level;
	}

	public static void log(String msg) {
		if ( level <= 1 ) {
			write(msg, 1, null);
		}
	}

	private static void write(String msg, int msgLevel, Throwable e) {
		 if(msg==null){
	        	msg="";
	        }
	        System.err.print("[");
	        System.err.print(msgLevel);
	        System.err.print("] ");
	        System.err.println(msg);
	        if (e != null) {
	            e.printStackTrace();
	        }
		
	}
}
