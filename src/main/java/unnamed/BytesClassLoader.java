/*
 * Defines the classes of a jar that is held in memory; everything else comes from the system class loader.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

/**
 * With the system class loader as parent, loadClass asks that parent first and calls findClass
 * only when the parent fails, so a class found both on the class path and in the jar comes from
 * the class path.
 */
public class BytesClassLoader extends ClassLoader {
	private final Map<String, byte[]> classes = new HashMap<String, byte[]>();

	public BytesClassLoader(byte[] jarBytes) throws IOException {
		super(ClassLoader.getSystemClassLoader());
		JarInputStream jar = new JarInputStream(new ByteArrayInputStream(jarBytes));
		JarEntry entry;
		while ((entry = jar.getNextJarEntry()) != null) {
			if (entry.getName().endsWith(".class")) {
				String name = entry.getName().replace('/', '.');
				// Drops the six characters of ".class", so stub/lib/Greeting.class becomes
				// stub.lib.Greeting; readAllBytes returns only the bytes of the current entry, and
				// other entries such as resources are not kept.
				classes.put(name.substring(0, name.length() - 6), jar.readAllBytes());
			}
		}
		jar.close();
	}

	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		byte[] bytes = classes.get(name);
		if (bytes == null) {
			throw new ClassNotFoundException(name);
		}
		return defineClass(name, bytes, 0, bytes.length);
	}
}
