/*
 * Stand-in academy server, on 127.0.0.1 only. It serves one app jar and its libraries:
 *   java -jar target/academy-standin-1.0.jar <port, 0 for a free one> <required starterversion> <app jar> <library jar>...
 * appqv answers the manifest, lib/<file> a library, appdl?data=<token> the app encrypted for the token's device.
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AcademyServer {
	// The starter's token key: the protocol needs it to read the device id
	private static final String TOKEN_KEY = "mirelioprimeapp1";

	public static void main(String[] args) throws IOException {
		String starterVersion = args[1];
		File app = new File(args[2]);
		List<File> libraries = new ArrayList<File>();
		for (int i = 3; i < args.length; i++) {
			libraries.add(new File(args[i]));
		}
		Attributes attributes;
		try (JarFile jar = new JarFile(app)) {
			attributes = jar.getManifest().getMainAttributes();
		}
		String name = attributes.getValue("Implementation-Title");

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/web/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			System.out.println(exchange.getRequestMethod() + " " + path);
			try {
				if (path.endsWith("/appqv")) {
					String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
					Matcher m = Pattern.compile("\"starterversion\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
					String json;
					if (!m.find() || !m.group(1).equals(starterVersion)) {
						json = "{\"status\":\"error\",\"message\":\"Debes actualizar el iniciador a la versión " + starterVersion + "\"}";
					} else {
						long size = app.length();
						StringBuilder names = new StringBuilder();
						for (File library : libraries) {
							size += library.length();
							names.append(names.length() > 0 ? "," : "").append('"').append(library.getName()).append('"');
						}
						json = "{\"status\":\"success\",\"version\":\"" + attributes.getValue("Implementation-Version")
								+ "\",\"name\":\"" + name + "\",\"starterclass\":\"" + attributes.getValue("Main-Class")
								+ "\",\"size\":" + size + ",\"library\":[" + names + "]}";
					}
					send(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
				} else if (path.contains("/lib/")) {
					String file = path.substring(path.lastIndexOf('/') + 1);
					for (File library : libraries) {
						if (library.getName().equals(file)) {
							send(exchange, 200, Files.readAllBytes(library.toPath()));
							return;
						}
					}
					send(exchange, 404, new byte[0]);
				} else if (path.endsWith("/appdl")) {
					Matcher m = Pattern.compile("(?:^|&)data=([^&]*)").matcher(exchange.getRequestURI().getRawQuery());
					m.find();
					String token = URLDecoder.decode(m.group(1), StandardCharsets.UTF_8);
					String deviceId = new String(aes(Cipher.DECRYPT_MODE, TOKEN_KEY, Base64.getDecoder().decode(token)), StandardCharsets.UTF_8);
					String key = deviceId.replace(":", "").replace("-", "") + name.substring(0, 4);
					send(exchange, 200, aes(Cipher.ENCRYPT_MODE, key, Files.readAllBytes(app.toPath())));
				} else {
					send(exchange, 404, new byte[0]);
				}
			} catch (Exception e) {
				System.out.println("Refused: " + e);
				send(exchange, 400, new byte[0]);
			}
		});
		server.start();
		System.out.println("Academy stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/web/");
	}

	private static byte[] aes(int mode, String key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
		return cipher.doFinal(data);
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}
}
