/*
 * Runs the public HTTP listener on a SocketListener base. hello stores the route map and request
 * bus, then gives the base a ListenerCtx whose settings come from LocalProperties, with defaults
 * such as port 3333. The fields are set before super.hello, so the pipelines built later by
 * initChannel see them. Each new connection gets its own pipeline, with a fresh OptHandler and a
 * fresh HttpReqHandler that share the stored map and bus.
 */
package v3.api.venus.route;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpRequestDecoder;
import io.netty.handler.codec.http.HttpResponseEncoder;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.stream.ChunkedWriteHandler;

import java.util.HashMap;

import mecury.io.LocalProperties;

import netty.mecury.listener.ListenerCtx;
import netty.mecury.listener.SocketListener;

import v3.api.venus.handler.HttpReqHandler;
import v3.api.venus.handler.OptHandler;

public class OpenAPIProxy extends SocketListener {
	
	protected HashMap<String, APIStatus> uris;
	protected RequestBus bus;
	
	public void hello(HashMap<String, APIStatus> uris, RequestBus bus) throws Exception {
		this.uris = uris;
		this.bus = bus;
		
		super.hello(new ListenerCtx(){

			@Override
			public String logId() {
				return "API.Proxy";
			}

			@Override
			public LogLevel logLevel() {
				// Only the exact value INFO gives INFO; a missing key or any other value, such as
				// info, gives DEBUG.
				String level = LocalProperties.get("open.lst.log.level");
				if(level != null && "INFO".equals(level))
					return LogLevel.INFO;
				return LogLevel.DEBUG;
			}

			@Override
			public int port() {
				return LocalProperties.getInt("open.lst.port", 3333);
			}

			@Override
			public int readTimeout() {
				return LocalProperties.getInt("open.lst.rd.timeout", 1000);
			}

			@Override
			public int writeTimeout() {
				return LocalProperties.getInt("open.lst.wt.timeout", 1000);
			}

			@Override
			public int serverIdleTimeout() {
				return LocalProperties.getInt("open.lst.si.timeout", 2000);
			}

			@Override
			public boolean isSecure() {
				// Only the exact string true turns secure mode on; TRUE or a missing key leaves it
				// off.
				String secure = LocalProperties.get("open.lst.secure");
				if(secure != null && "true".equals(secure))
					return true;
				return false;
			}
			
		});
	}
	
	protected ChannelHandler initChannel(final ListenerCtx ctx){
		return new ChannelInitializer<SocketChannel>(){
			@Override
			protected void initChannel(SocketChannel ch) throws Exception {
				// Order matters: inbound data passes the decoder and the aggregator, which joins
				// it into one FullHttpRequest and rejects bodies over 100*1024*1024 = 104857600
				// bytes, then OptHandler and HttpReqHandler; replies written through ctx go out
				// through the encoder. The true argument makes OptHandler always add the CORS
				// headers.
				ch.pipeline()
					.addLast("log", new LoggingHandler(ctx.logLevel()))
		            .addLast("encoder", new HttpResponseEncoder())
					.addLast("decoder", new HttpRequestDecoder())
					.addLast("aggregator", new HttpObjectAggregator(100*1024*1024)) // POST--在最大接受 100M 范围内
					.addLast("chunkedWriter", new ChunkedWriteHandler())
					
						.addLast("1", new OptHandler(logId, true))
						.addLast("20", new HttpReqHandler(uris, bus))
					;
			}
		};
	}
}
