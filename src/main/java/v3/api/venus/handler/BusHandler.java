/*
 * Netty inbound handler that adds nothing to ChannelInboundHandlerAdapter, passing every event on.
 */
package v3.api.venus.handler;

import io.netty.channel.ChannelInboundHandlerAdapter;

public class BusHandler extends ChannelInboundHandlerAdapter{

}
