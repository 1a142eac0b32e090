/*
 * Bus that also holds the uris map, which APIProxy passes to the HTTP listener for routing.
 */
package v3.api.venus.route;

import java.util.HashMap;
import java.util.List;

public interface APIBus extends MBus {
	public void setAPIs(HashMap<String, List<String>> apis);

	public HashMap<String, APIStatus> getUris();

}
