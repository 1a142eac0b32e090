package netty.mecury.handler;

import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.util.ReferenceCountUtil;

/**
 * Stand-in for the maker's OPTIONS handler (netty.mecury), which no registry serves: answers an
 * OPTIONS request itself with 200 and the headers of setOptionHeader, then closes; every other
 * message goes on unchanged.
 */
public abstract class OptionsHandler extends ChannelInboundHandlerAdapter {
	protected String logId;
	protected boolean allow;

	public OptionsHandler(String logId, boolean allow) {
		this.logId = logId;
		this.allow = allow;
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		if (msg instanceof HttpRequest && HttpMethod.OPTIONS.equals(((HttpRequest) msg).method())) {
			ReferenceCountUtil.release(msg);
			DefaultFullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
			setOptionHeader(response);
			ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
		} else {
			ctx.fireChannelRead(msg);
		}
	}

	protected abstract void setOptionHeader(DefaultFullHttpResponse response);
}
