package v3.api.venus.route;

import io.netty.channel.ChannelHandlerContext;

import java.util.HashMap;

/**
 * 
 * Lock model connectBus, wait for response and return responseMsg
 * Used to be client-server connection, which is the default model between Front-End and Back-End.
 * 
 */
public interface RequestBus extends MBus{

	/**
	 * Send message with a channelHandlerContext and lock the connectBus.
	 * The connectBus will be blocked by the unique channelHandlerContext until get a response. 
	 * If there has no response being back in certain milliseconds, the block status will be relieved and return a error response to client. 
	 * 
	 * @param topic_request - MQTT topic of the request
	 * @param msg - Map messages structure as Json
	 * @param ctx - channelHandlerContext will be locked if connectBus is fine.
	 */
	public void request(String topic_request, HashMap<String, Object> msg, ChannelHandlerContext ctx) throws Exception;
}
