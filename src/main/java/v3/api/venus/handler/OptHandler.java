/*
 * Fills in the CORS headers on the response given to setOptionHeader by the OptionsHandler base.
 * With allow set, any origin may call with GET, PUT, DELETE, POST or OPTIONS, sending the listed
 * headers, and a browser may cache the preflight answer for 3600 seconds; with allow unset, no
 * header is added.
 */
package v3.api.venus.handler;

import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;

import netty.mecury.handler.OptionsHandler;

public class OptHandler extends OptionsHandler {

	public OptHandler(String logId, boolean allow) {
		super(logId, allow);
	}

	@Override
	protected void setOptionHeader(DefaultFullHttpResponse response) {
		HttpHeaders header = response.headers();
        if(this.allow){
            header.add(HttpHeaders.Names.ACCESS_CONTROL_ALLOW_ORIGIN, "*");
            header.add(HttpHeaders.Names.ACCESS_CONTROL_ALLOW_HEADERS, "Content-type,x-requested-with,cache-control,user-agent,API-Key,Access-Token,Grant-Token,Refresh-Token,x-forward-for,x-forward-proto,x-forward-port,x-forward-host,x-forward-server");
            header.add(HttpHeaders.Names.ACCESS_CONTROL_ALLOW_METHODS, "GET,PUT,DELETE,POST,OPTIONS");
            header.add(HttpHeaders.Names.ACCESS_CONTROL_MAX_AGE, "3600");
        }
	}

}
