package mecury.log;

/**
 * Stand-in for the maker's logging library (mecury), which no registry serves: prints each line
 * to standard out, and errors with their stack trace to standard error.
 */
public class Log {

	public static void info(String id, String msg) {
		System.out.println("INFO  [" + id + "] " + msg);
	}

	public static void debug(String id, String msg) {
		System.out.println("DEBUG [" + id + "] " + msg);
	}

	public static void err(String id, String msg, Throwable e) {
		System.err.println("ERROR [" + id + "] " + msg);
		if (e != null)
			e.printStackTrace();
	}
}
