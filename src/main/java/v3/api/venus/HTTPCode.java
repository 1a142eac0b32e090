package v3.api.venus;

import mecury.code.Code;

/**
 * The proxy's error answers. Each code string equals its name, and each action is 0.
 */
public class HTTPCode {
	/** No API registered the request's topic. */
	public static final Code url_not_found = new Code(404, "url_not_found", "url not found", 0);
	/** The backend's reply could not be read. */
	public static final Code err_svc = new Code(500, "err_svc", "service reply unreadable", 0);
	/** No reply came within request.timeout milliseconds. */
	public static final Code err_busy = new Code(503, "err_busy", "service busy", 0);
}
