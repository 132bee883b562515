/*
 * Holds a static, reassignable base URL, taken from the baseurl system property when set, and requests the class logger at load.
 */
package unnamed;

import org.apache.log4j.Logger;

public class ApiConfig {
	public static String baseUrl = System.getProperty("baseurl", "https://www.academy.example/web/");

	static {
		// Initializes the class logger; the returned instance is not kept
		Logger.getLogger(ApiConfig.class);
	}
}
