package v3.api.venus.route;

/**
 * Lifecycle: APIProxy calls hello at startup and bye at shutdown.
 */
public interface MBus {
	public void hello() throws Exception;
	
    /**
     * The method is used to set topics that this service will handle
     */
	public void addListen(String[] ts) throws Exception;
	
	public void discardListen(String[] ts) throws Exception;
	
	public void pub(String topic, byte[] body) throws Exception;
	
	public void bye() throws Exception;

}
