package v3.api.venus;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mecury.log.Log;

import v3.api.venus.route.APIBus;
import v3.api.venus.route.APIMos;
import v3.api.venus.route.OpenAPIProxy;
import v3.api.venus.route.REQMos;
import v3.api.venus.route.RequestBus;

import venus.BootStrap;

public class APIProxy implements BootStrap {
	public static final String ID = "API.Proxy";
	/** Working directory plus separator. */
	public static final String abs = new File("").getAbsolutePath()+File.separator;
	/**
	 * The classpath directory being scanned plus separator. setDir strips it to turn a class file
	 * path into a class name.
	 */
	protected String root;
	protected APIBus apis;
	protected RequestBus req;
	protected OpenAPIProxy listener;
	
	@Override
	public void hello() throws Exception {
		Log.info(ID, "++++++++++++++++++ root path : "+APIProxy.abs);
		
		// 加载路径下所有类，读取注解
		// From Java 9 on, the application class loader is no URLClassLoader: its entries are then
		// those of java.class.path.
		ClassLoader cLoader = getClass().getClassLoader();
		List<URL> urls = new ArrayList<URL>();
		if(cLoader instanceof URLClassLoader)
			urls.addAll(Arrays.asList(((URLClassLoader) cLoader).getURLs()));
		else for(String entry : System.getProperty("java.class.path").split(File.pathSeparator))
			urls.add(new File(entry).toURI().toURL());
		// Only existing directory entries of the classpath are scanned. Annotated classes inside
		// jars are never picked up.
		for(URL url : urls){
			File dir = new File(url.toURI());
			if(!url.getFile().endsWith(".jar") && dir.isDirectory()){
				this.root = dir.getAbsolutePath()+File.separator;
				this.setDir(dir.getPath());
			}
		}
		
		// Defaults only fill slots that no annotated class filled during the scan.
		if(this.apis == null)
			this.apis = new APIMos();
		if(this.req == null)
			this.req = new REQMos();
		if(this.listener == null)
			this.listener = new OpenAPIProxy();
		
		Log.info(ID, "++++ Listener : "+this.listener);
		Log.info(ID, "++++ Request BUS : "+this.req);
		Log.info(ID, "++++ API BUS : "+this.apis);

		// The buses start before the listener, which needs their URI map and request bus.
		this.apis.hello();
		this.req.hello();
		this.listener.hello(this.apis.getUris(), this.req);
	}
	
	@Override
	public void bye() {
		// Each stop is caught on its own, so one failure does not skip the others.
		try {this.listener.bye();} catch (Exception e) {e.printStackTrace();}
		try {this.apis.bye();} catch (Exception e) {e.printStackTrace();}
		try {this.req.bye();} catch (Exception e) {e.printStackTrace();}
	}
	
	protected void setDir(String in) throws Exception {
		for(File f : new File(in).listFiles()){
			if(f.isDirectory()){
				this.setDir(f.getAbsolutePath());
			}else{
				if(f.getName().endsWith(".class")){
					// For example root+"a/b/C.class" becomes "a.b.C". If several classes carry
					// the same annotation, the last one found wins.
					String cName = f.getAbsolutePath().replace(this.root, "")
							.replace(".class", "")
							.replace(File.separator.charAt(0), '.');
					// Throwable is caught so that one class that fails to load does not stop the
					// scan.
					try {
						Class<?> mc = getClass().getClassLoader().loadClass(cName);
						if(mc.isAnnotationPresent(_APIBus.class)){
							this.apis = (APIBus) mc.newInstance();
						}else if(mc.isAnnotationPresent(_RequestBus.class)){
							this.req = (RequestBus) mc.newInstance();
						}else if(mc.isAnnotationPresent(_Listener.class)){
							this.listener = (OpenAPIProxy) mc.newInstance();
						}
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
