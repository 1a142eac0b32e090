package venus;

/**
 * Stand-in for the host's plug-in interface (venus), which no registry serves: the host calls
 * hello() to start a plug-in and bye() to stop it.
 */
public interface BootStrap {
	public void hello() throws Exception;

	public void bye();
}
