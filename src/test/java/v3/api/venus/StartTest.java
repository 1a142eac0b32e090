/*
 * Checks the proxy's lifecycle: hello connects both MQTT buses and opens the HTTP port, and bye
 * closes all three; an annotated bus class found on the scanned class path replaces the default
 * one; and a request whose publish fails gets 503 without keeping its body's pooled memory.
 */
package v3.api.venus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.PooledByteBufAllocator;

import java.io.File;
import java.net.ConnectException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.Test;

import v3.api.venus.route.APIStatus;
import v3.api.venus.route.REQMos;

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
		Object proxy = Main.hello("v3.api.venus.APIProxy", ProxyTest.classPath("classes" + File.pathSeparator + "missing"));
		assertEquals(true, connected(proxy, "apis") && connected(proxy, "req"));
		// No API is registered for "/", so the 404 only shows that the listener answers.
		assertEquals(404, ProxyTest.status(ProxyTest.call("GET", "/", "", "")));
		Main.bye(proxy);
		assertEquals(false, connected(proxy, "apis") || connected(proxy, "req"));
		// After bye nothing listens on the port, so the connection is refused.
		assertThrows(ConnectException.class, () -> ProxyTest.call("GET", "/", "", ""));
	}

	@Test
	void annotatedClassInAScannedDirectoryReplacesTheDefault() throws Exception {
		// The directories follow the package, so the loader finds the copied class under its name.
		Path dir = Files.createDirectories(Path.of("scanned dir", "v3", "api", "venus"));
		Files.copy(Path.of("test-classes", "v3", "api", "venus", "MarkedBus.class"), dir.resolve("MarkedBus.class"),
				StandardCopyOption.REPLACE_EXISTING);
		Object proxy = Main.hello("v3.api.venus.APIProxy", ProxyTest.classPath("classes" + File.pathSeparator + "scanned dir"));
		try {
			assertEquals("v3.api.venus.MarkedBus", ProxyTest.field(proxy, "apis").getClass().getName());
		} finally {
			Main.bye(proxy);
		}
	}

	@Test
	void startsOnTheApplicationClassLoaderAndAFailedPublishGets503AndReleasesTheBody() throws Exception {
		// Built directly rather than through Main, so its fields are reached without reflection.
		APIProxy proxy = new APIProxy();
		proxy.hello();
		try {
			proxy.apis.getUris().put("GET:/down:v1", new APIStatus().reg());
			((REQMos) proxy.req).client.disconnect();
			// Each body is just over 1 MiB: 1 << 20 is 1,048,576 characters.
			String body = "{\"pad\":\"" + "x".repeat(1 << 20) + "\"}";
			long used = 0;
			// Once each event loop's pool has grown, the pools stay the same size unless bodies leak.
			for (int i = 0; i < 24; i++) {
				if (i == 12)
					used = PooledByteBufAllocator.DEFAULT.metric().usedDirectMemory();
				assertEquals(503, ProxyTest.status(ProxyTest.call("GET", "/down", "", body)));
			}
			// Twelve bodies kept after the baseline would hold over 12 MiB, more than the 8 MiB (8
			// << 20) allowed.
			assertTrue(PooledByteBufAllocator.DEFAULT.metric().usedDirectMemory() - used < 8 << 20);
		} finally {
			proxy.bye();
		}
	}
}
