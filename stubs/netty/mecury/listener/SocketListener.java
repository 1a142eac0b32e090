package netty.mecury.listener;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import mecury.log.Log;

/**
 * Stand-in for the maker's netty server (netty.mecury), which no registry serves: binds a NIO
 * server on ctx.port() with initChannel(ctx) as the child handler. It uses only the port and the
 * log id of the ctx: the timeouts and isSecure are not applied.
 */
public abstract class SocketListener {
	protected String logId;
	private EventLoopGroup boss;
	private EventLoopGroup workers;
	private Channel channel;

	/** Returns once the port is bound. */
	public void hello(ListenerCtx ctx) throws Exception {
		this.logId = ctx.logId();
		boss = new NioEventLoopGroup(1);
		workers = new NioEventLoopGroup();
		channel = new ServerBootstrap().group(boss, workers)
				.channel(NioServerSocketChannel.class)
				.childHandler(initChannel(ctx))
				.bind(ctx.port()).sync().channel();
		Log.info(logId, "listening on port " + ctx.port());
	}

	/** Closes the server channel and shuts its event loops down. */
	public void bye() throws Exception {
		channel.close().sync();
		workers.shutdownGracefully();
		boss.shutdownGracefully().sync();
		workers.terminationFuture().sync();
	}

	protected abstract ChannelHandler initChannel(ListenerCtx ctx);
}
