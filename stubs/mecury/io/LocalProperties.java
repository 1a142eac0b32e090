package mecury.io;

import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for the maker's settings reader (mecury), which no registry serves: the keys of
 * local.properties on the class path.
 */
public class LocalProperties {
	private static final Properties props = new Properties();

	static {
		try (InputStream in = LocalProperties.class.getClassLoader().getResourceAsStream("local.properties")) {
			if (in != null)
				props.load(in);
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/** The value, or null when the key is unset. */
	public static String get(String key) {
		return props.getProperty(key);
	}

	public static int getInt(String key, int def) {
		String value = get(key);
		return value == null ? def : Integer.parseInt(value.trim());
	}
}
