package mecury.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Stand-in for the maker's time helpers (mecury), which no registry serves.
 */
public class TimeUtil {

	/** Now, as yyyyMMddHHmmssSSS. */
	public static String timeStamp() {
		return timeStamp("yyyyMMddHHmmssSSS", System.currentTimeMillis());
	}

	public static String timeStamp(String pattern, long millis) {
		return new SimpleDateFormat(pattern).format(new Date(millis));
	}

	/** Six random digits, so that two ids made in the same millisecond differ. */
	public static String getOTP() {
		return String.format("%06d", ThreadLocalRandom.current().nextInt(1000000));
	}
}
