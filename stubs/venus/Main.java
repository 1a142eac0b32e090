package venus;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host program (venus), which no registry serves, and the program's start:
 * java venus.Main v3.api.venus.APIProxy. It loads the named BootStrap through a URLClassLoader over
 * the class path, calls hello(), and calls bye() when the JVM stops.
 */
public class Main {

	public static void main(String[] args) throws Exception {
		Object boot = hello(args[0], System.getProperty("java.class.path"));
		Runtime.getRuntime().addShutdownHook(new Thread(() -> bye(boot)));
	}

	/** Creates the named BootStrap through a new loader over classPath and calls its hello(). */
	public static Object hello(String name, String classPath) throws Exception {
		List<URL> urls = new ArrayList<URL>();
		for (String entry : classPath.split(File.pathSeparator))
			urls.add(new File(entry).toURI().toURL());
		ClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
		Object boot = loader.loadClass(name).getDeclaredConstructor().newInstance();
		boot.getClass().getMethod("hello").invoke(boot);
		return boot;
	}

	public static void bye(Object boot) {
		try {
			boot.getClass().getMethod("bye").invoke(boot);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
