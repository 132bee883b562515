/*
 * System class loader that is a URLClassLoader, so libraries can be added to it with addURL.
 * Set with -Djava.system.class.loader=unnamed.SystemClassLoader.
 */
package unnamed;

import java.net.URL;
import java.net.URLClassLoader;

public class SystemClassLoader extends URLClassLoader {
	public SystemClassLoader(ClassLoader parent) {
		super(new URL[0], parent);
	}
}
