/*
 * Builds a BytesClassLoader from the library jar under stubs and checks that only classes of that
 * jar are defined by it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class BytesClassLoaderTest {

	@Test
	public void loadsClassesOfTheJarOnly() throws Exception {
		// The stand-in library of stubs/, which is not on the class path
		byte[] jar = Files.readAllBytes(Paths.get("stubs/target/academy-standin-1.0-lib.jar"));
		BytesClassLoader loader = new BytesClassLoader(jar);
		Class<?> greeting = loader.loadClass("stub.lib.Greeting");
		// Getting this loader back instead of the system loader shows that the parent missed the
		// class and findClass defined it.
		assertSame(loader, greeting.getClassLoader());
		assertEquals("Hola desde la biblioteca descargada", greeting.getMethod("text").invoke(null));
		try {
			// This class is not in the library jar, and the parent does not find it either.
			loader.loadClass("stub.app.StandinApp");
			fail("A class outside the jar was found");
		} catch (ClassNotFoundException expected) {
		}
	}
}
