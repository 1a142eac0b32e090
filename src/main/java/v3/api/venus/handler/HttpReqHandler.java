/*
 * Turns each aggregated HTTP request into a bus call. channelRead builds a topic key from the
 * method, the URL-decoded URI and the API-Ver header, and looks it up in the uris map that
 * OpenAPIProxy hands in. A match is stamped with the call time, and its body is parsed as a JSON
 * object and passed with topic and channel context to RequestBus.request, which owns the reply. An
 * unknown topic gets a JSON error built from HTTPCode.url_not_found, and the connection is closed.
 */
package v3.api.venus.handler;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.util.ReferenceCountUtil;

import java.net.URLDecoder;
import java.util.HashMap;

import mecury.code.Code;
import mecury.log.Log;

import v3.api.venus.HTTPCode;
import v3.api.venus.route.APIStatus;
import v3.api.venus.route.RequestBus;

public class HttpReqHandler extends ChannelInboundHandlerAdapter {
	
	protected HashMap<String, APIStatus> uris;
	protected RequestBus bus;
	
	public HttpReqHandler(HashMap<String, APIStatus> uris, RequestBus bus){
		this.uris = uris;
		this.bus = bus;
	}
	
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        if (ctx.channel().isActive()) {
            ctx.close();
        }
		Log.err("API.Proxy", "HTTP_In_response err", cause);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		// The cast holds because HttpObjectAggregator sits before this handler in the OpenAPIProxy
		// pipeline.
		FullHttpRequest request = (FullHttpRequest) msg;
		
		Log.debug("API.Proxy", "------------->>>"+request.getUri());
		
		HttpHeaders headers = request.headers();
		String url;
		try{
			url = URLDecoder.decode(request.getUri(), "UTF-8");
		}catch(IllegalArgumentException e){
			// A malformed escape ends the read here, so the request is released before the throw.
			ReferenceCountUtil.release(msg);
			throw e;
		}
		String method = request.getMethod().name();
		String version = headers.get("API-Ver")==null?"v1":headers.get("API-Ver");
		
		// For example, a POST to /user%2Flogin with no API-Ver header gives "POST:/user/login:v1";
		// a query string stays in the key, since getUri includes it.
		String topic = method+":"+url+":"+version;
		
		APIStatus api = this.uris.get(topic);
		if(api == null){
			ReferenceCountUtil.release(msg);
			Code err = HTTPCode.url_not_found;
			this.sendErrMsg(ctx, new Code(err.status(), err.code(), topic+" not found", err.action()));
			return;
		}else{
			api.lastCallTime = System.currentTimeMillis();
		}
        
        // The body is read from a copy, so the request buffer is left as it was; after the release
        // below, the request must not be used.
        byte[] content = new byte[request.content().readableBytes()];
        ByteBuf copiedBuf = request.content().copy();
        copiedBuf.readBytes(content);
        copiedBuf.release();
        ReferenceCountUtil.release(msg);
        
		StringBuffer preMsg = new StringBuffer()
				.append("\nRequest. ++++++++++++++++++++++++++++++++++++++++\n")
				.append("version [").append(version).append("] ")
				.append(method).append(" ")
				.append(url).append("\n");
		
		if(content != null)
			preMsg.append(new String(content)+"\n");
		
		preMsg.append("Request. ++++++++++++++++++++++++++++++++++++++++\n\n");
		Log.info("API.Proxy", preMsg.toString());
		
		if(content.length>0){ // 请求时 有数据 转换为 HashMap，否则 空数据 请求
			// A non-empty body must be a JSON object, or readValue throws and Netty passes the
			// exception to exceptionCaught, which closes the channel.
			this.bus.request(topic, (HashMap<String, Object>) new ObjectMapper().readValue(content, HashMap.class), ctx);
		} else
			this.bus.request(topic, new HashMap<String, Object>(), ctx);
	}
	
	protected void sendErrMsg(ChannelHandlerContext ctx, Code code){
		DefaultFullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.valueOf(code.status()));
		ByteBuf buf = response.content();
		HashMap<String, Object> errMsg = new HashMap<String, Object>();
		errMsg.put("code", code.code());
		errMsg.put("desc", code.desc());
		errMsg.put("action", code.action());
		try {
			buf.writeBytes(new ObjectMapper().writeValueAsBytes(errMsg));
			// sync waits for the write, so the close in finally cannot cut the reply short.
			ctx.writeAndFlush(response).sync();
		} catch (Exception ee) {
			Log.err("API.Proxy", "HTTP_In_response err", ee);
		} finally{
			ctx.close(); // 返回 ERR 需要关闭链接
		}
	}

}
