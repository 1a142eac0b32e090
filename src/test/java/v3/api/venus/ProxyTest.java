/*
 * Drives the proxy end to end: start loads it through its own class loader and connects a second
 * MQTT client that plays the backend, subscribed to every topic under the header. Each test speaks
 * raw HTTP over a socket through call or send; the requests the proxy publishes land in the
 * requests queue, nextRequest takes them in order, and reply answers them. The queue is shared by
 * all tests and emptied before each one, and register blocks until the proxy's map holds a topic,
 * so no test routes before its API is known.
 */
package v3.api.venus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import mecury.io.LocalProperties;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import v3.api.venus.route.APIStatus;

import venus.Main;

/**
 * Runs the proxy as venus.Main starts it, against the real broker, with this test as the backend.
 */
public class ProxyTest {
	static final String HEADER = LocalProperties.get("mos.topic.header");
	static final ObjectMapper JSON = new ObjectMapper();
	static final BlockingQueue<Object[]> requests = new LinkedBlockingQueue<Object[]>();
	static MqttClient backend;
	static Object proxy;

	@BeforeAll
	static void start() throws Exception {
		proxy = Main.hello("v3.api.venus.APIProxy", classPath("classes"));
		backend = new MqttClient(LocalProperties.get("mos.broker"), MqttClient.generateClientId(), null);
		backend.setCallback(new v3.api.venus.route.MosCallback() {
			@Override
			public void messageArrived(String topic, MqttMessage msg) throws Exception {
				// The backend also receives its own replies and registrations, since it subscribes
				// to everything under the header; dropping RES/ and REG/ leaves only the requests
				// the proxy published.
				if (!topic.startsWith(HEADER + "RES/") && !topic.startsWith(HEADER + "REG/"))
					requests.add(new Object[] {topic, JSON.readValue(msg.getPayload(), Map.class)});
			}
		});
		backend.connect();
		backend.subscribe(HEADER + "#");
		// Waiting on POST is enough for both, because setAPIs puts the list's topics in order.
		register("{\"user\":[\"GET:/user:v1\",\"POST:/user:v1\"]}", "POST:/user:v1");
	}

	@AfterAll
	static void stop() throws Exception {
		backend.disconnect();
		backend.close();
		Main.bye(proxy);
	}

	@BeforeEach
	void clear() {
		// A request left unanswered, as in the silent backend test, would otherwise be taken by
		// the next test's nextRequest.
		requests.clear();
	}

	@Test
	void unknownRouteGets404AndIsClosed() throws Exception {
		String response = call("GET", "/nope", "", "");
		assertEquals(404, status(response));
		// With no API-Ver header, the topic in desc ends in v1.
		assertEquals(Map.of("code", "url_not_found", "desc", "GET:/nope:v1 not found", "action", 0), body(response));
	}

	@Test
	void optionsGetsCorsHeadersWithoutRouting() throws Exception {
		String response = call("OPTIONS", "/anything", "", "");
		assertEquals(200, status(response));
		// Only the start of the Allow-Headers value is checked, since contains matches any longer
		// value.
		for (String header : new String[] {"Access-Control-Allow-Origin: *", "Access-Control-Allow-Headers: Content-type,",
				"Access-Control-Allow-Methods: GET,PUT,DELETE,POST,OPTIONS", "Access-Control-Max-Age: 3600"})
			assertTrue(response.contains(header), header);
	}

	@Test
	void registeredRouteCarriesRequestAndReply() throws Exception {
		// Sent on another thread, because the proxy answers only after this thread has replied.
		CompletableFuture<String> response = send("GET", "/user", "", "{\"id\":7}");
		Map<?, ?> request = nextRequest("GET:/user:v1");
		assertEquals(7, request.get("id"));
		reply(request, Map.of("isErr", false, "name", "ann"));
		String r = response.get(10, TimeUnit.SECONDS);
		assertEquals(200, status(r));
		// The isErr flag is not passed on in the body.
		assertEquals(Map.of("name", "ann"), body(r));
	}

	@Test
	void emptyReplyGets204AndErrorReplyItsState() throws Exception {
		CompletableFuture<String> empty = send("GET", "/user", "", "");
		reply(nextRequest("GET:/user:v1"), Map.of("isErr", false));
		String r = empty.get(10, TimeUnit.SECONDS);
		assertEquals(204, status(r));
		// The response ends right after its headers, so a 204 carries no body.
		assertTrue(r.endsWith("\r\n\r\n"), r);

		CompletableFuture<String> denied = send("GET", "/user", "", "");
		// With isErr true, state becomes the HTTP status, and code, desc and action form the body.
		reply(nextRequest("GET:/user:v1"), Map.of("isErr", true, "state", 403, "code", "no_auth", "desc", "log in", "action", 2));
		r = denied.get(10, TimeUnit.SECONDS);
		assertEquals(403, status(r));
		assertEquals(Map.of("code", "no_auth", "desc", "log in", "action", 2), body(r));
	}

	@Test
	void replyWithoutIsErrGets500() throws Exception {
		CompletableFuture<String> response = send("GET", "/user", "", "");
		reply(nextRequest("GET:/user:v1"), Map.of("name", "ann"));
		String r = response.get(10, TimeUnit.SECONDS);
		assertEquals(500, status(r));
		assertEquals("err_svc", body(r).get("code"));
	}

	@Test
	void silentBackendGets503AfterTimeout() throws Exception {
		// Nobody replies, so call returns only after the proxy's request timeout, which has to be
		// shorter than the socket's 15 s.
		String r = call("GET", "/user", "", "");
		assertEquals(503, status(r));
		assertEquals(Map.of("code", "err_busy", "desc", "GET:/user:v1 is busy", "action", 0), body(r));
	}

	@Test
	void bodyThatIsNotAJsonObjectIsClosedUnanswered() throws Exception {
		// A JSON array is read but is not an object, and the proxy closes the connection without
		// writing, so readAllBytes returns an empty string.
		assertEquals("", call("POST", "/user", "", "[1,2]"));
	}

	@Test
	void apiVerHeaderPicksTheVersion() throws Exception {
		// Before v2 is registered, only GET:/user:v1 exists, so the header yields 404.
		assertEquals(404, status(call("GET", "/user", "API-Ver: v2\r\n", "")));
		register("{\"user\":[\"GET:/user:v2\"]}", "GET:/user:v2");
		CompletableFuture<String> response = send("GET", "/user", "API-Ver: v2\r\n", "");
		reply(nextRequest("GET:/user:v2"), Map.of("isErr", false));
		assertEquals(204, status(response.get(10, TimeUnit.SECONDS)));
	}

	@Test
	void badRegistrationLeavesTheBusWorking() throws Exception {
		// messageArrived catches the parse error; the registration after it shows the client still
		// receives messages.
		backend.publish(HEADER + "REG/api", new MqttMessage("not json".getBytes(StandardCharsets.UTF_8)));
		register("{\"later\":[\"GET:/later:v1\"]}", "GET:/later:v1");
	}

	@Test
	void regTimeUsesTheCalendarYear() {
		APIStatus api = new APIStatus();
		api.lastCallTime = LocalDateTime.of(2026, 12, 28, 9, 30).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		assertEquals("2026-12-28 09:30", api.toReg());
	}

	/** The proxy's classes directories, relative to target/, and the jars of the test's class path. */
	static String classPath(String dirs) {
		StringBuilder cp = new StringBuilder(dirs);
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
			if (entry.endsWith(".jar"))
				cp.append(File.pathSeparator).append(entry);
		return cp.toString();
	}

	/** A field of a class that the proxy's own loader holds, so it is reached by reflection. */
	static Object field(Object owner, String name) throws Exception {
		// getDeclaredField looks only at the runtime class itself, so a field inherited from a
		// superclass is not found.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** One HTTP exchange on its own connection: all that comes back before the proxy closes it. */
	static String call(String method, String uri, String headers, String body) throws IOException {
		try (Socket s = new Socket("localhost", LocalProperties.getInt("open.lst.port", 3333))) {
			// A proxy that never closes makes readAllBytes throw after 15 s instead of hanging the
			// test.
			s.setSoTimeout(15000);
			byte[] content = body.getBytes(StandardCharsets.UTF_8);
			// Content-Length counts UTF-8 bytes, not chars, and is sent even when it is 0.
			s.getOutputStream().write((method + " " + uri + " HTTP/1.1\r\nHost: localhost\r\n" + headers
					+ "Content-Length: " + content.length + "\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8));
			// Reads until end of stream, so the result is complete only because the proxy closes
			// after each answer.
			return new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static CompletableFuture<String> send(String method, String uri, String headers, String body) {
		return CompletableFuture.supplyAsync(() -> {
			try {
				return call(method, uri, headers, body);
			} catch (IOException e) {
				// A Supplier cannot throw IOException, so it is wrapped, and get then throws
				// ExecutionException.
				throw new UncheckedIOException(e);
			}
		});
	}

	static int status(String response) {
		// The status code is chars 9 to 11 of the status line: "HTTP/1.1 404 Not Found" gives 404.
		return Integer.parseInt(response.substring(9, 12));
	}

	static Map<?, ?> body(String response) throws IOException {
		// Adding 4 skips the blank line's CRLF CRLF that ends the headers.
		return JSON.readValue(response.substring(response.indexOf("\r\n\r\n") + 4), Map.class);
	}

	/** Publishes a registration and waits until the proxy's API bus holds the topic. */
	static void register(String json, String topic) throws Exception {
		backend.publish(HEADER + "REG/api", new MqttMessage(json.getBytes(StandardCharsets.UTF_8)));
		Object bus = field(proxy, "apis");
		// getUris returns the bus's live map, so the loop below sees entries put by the MQTT
		// thread.
		Map<?, ?> uris = (Map<?, ?>) bus.getClass().getMethod("getUris").invoke(bus);
		// At most 100 waits of 50 ms, so registration gets 5 s.
		for (int i = 0; i < 100 && !uris.containsKey(topic); i++)
			Thread.sleep(50);
		assertTrue(uris.containsKey(topic), topic + " not registered");
	}

	/** The next request the proxy published, checked against the expected topic. */
	static Map<?, ?> nextRequest(String topic) throws Exception {
		Object[] request = requests.poll(5, TimeUnit.SECONDS);
		// A null poll fails here with the expected topic shown, before the cast below would throw.
		assertEquals(HEADER + topic, request == null ? null : request[0]);
		return (Map<?, ?>) request[1];
	}

	static void reply(Map<?, ?> request, Map<String, Object> reply) throws Exception {
		Map<String, Object> msg = new HashMap<String, Object>(reply);
		msg.put("syncId", request.get("syncId"));
		// The reply goes to RES/ plus the request's syncId, and carries the same syncId in its
		// body.
		backend.publish(HEADER + "RES/" + request.get("syncId"), new MqttMessage(JSON.writeValueAsBytes(msg)));
	}
}
