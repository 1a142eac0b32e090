package v3.api.venus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.net.ConnectException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.Test;

import venus.Main;

/**
 * Starts and stops the proxy as venus.Main does, from target/ like the README's start.
 */
public class StartTest {

	static boolean connected(Object proxy, String bus) throws Exception {
		Object client = ProxyTest.field(ProxyTest.field(proxy, bus), "client");
		return (Boolean) client.getClass().getMethod("isConnected").invoke(client);
	}

	@Test
	void helloStartsBothBusesAndTheListenerAndByeStopsThem() throws Exception {
		Object proxy = Main.hello("v3.api.venus.APIProxy", ProxyTest.classPath("classes"));
		assertEquals(true, connected(proxy, "apis") && connected(proxy, "req"));
		assertEquals(404, ProxyTest.status(ProxyTest.call("GET", "/", "", "")));
		Main.bye(proxy);
		assertEquals(false, connected(proxy, "apis") || connected(proxy, "req"));
		assertThrows(ConnectException.class, () -> ProxyTest.call("GET", "/", "", ""));
	}

	@Test
	void annotatedClassInAScannedDirectoryReplacesTheDefault() throws Exception {
		Path bin = Files.createDirectories(Path.of("bin", "v3", "api", "venus"));
		Files.copy(Path.of("test-classes", "v3", "api", "venus", "MarkedBus.class"), bin.resolve("MarkedBus.class"),
				StandardCopyOption.REPLACE_EXISTING);
		Object proxy = Main.hello("v3.api.venus.APIProxy", ProxyTest.classPath("classes" + File.pathSeparator + "bin"));
		try {
			assertEquals("v3.api.venus.MarkedBus", ProxyTest.field(proxy, "apis").getClass().getName());
		} finally {
			Main.bye(proxy);
		}
	}
}
