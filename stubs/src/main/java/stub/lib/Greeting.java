/*
 * Stand-in library, served by the stand-in academy server and reached by the app only through the download.
 */
package stub.lib;

public class Greeting {
	public static String text() {
		return "Hola desde la biblioteca descargada";
	}
}
