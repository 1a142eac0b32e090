package netty.mecury.listener;

import io.netty.handler.logging.LogLevel;

/**
 * Stand-in for the maker's listener settings (netty.mecury), which no registry serves.
 */
public interface ListenerCtx {
	public String logId();

	public LogLevel logLevel();

	public int port();

	public int readTimeout();

	public int writeTimeout();

	public int serverIdleTimeout();

	public boolean isSecure();
}
