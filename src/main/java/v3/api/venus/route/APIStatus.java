/*
 * Per-route record of the last call time; reg stamps it now, and toReg formats it to the minute.
 */
package v3.api.venus.route;

import mecury.util.TimeUtil;

public class APIStatus {
	public long lastCallTime;
	
	public APIStatus reg(){
		this.lastCallTime = System.currentTimeMillis();
		return this;
	}
	
	public String toReg(){
		return TimeUtil.timeStamp("yyyy-MM-dd HH:mm",this.lastCallTime);
	}
}
