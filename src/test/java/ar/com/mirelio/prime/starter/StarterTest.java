/*
 * Runs the academy server built under stubs/target and the starter, each as its own java process,
 * and records each process's merged output in a StringBuffer that a daemon thread fills. Tests
 * then poll those buffers and the files under a fresh temporary user.home until the expected text
 * or state appears. The starter reads its app directory, .Optimus, from that home, so each test
 * starts with it empty unless the test writes into it. After each test, every forked process and
 * any in-process HttpServer are stopped.
 */
package ar.com.mirelio.prime.starter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the starter in its own process, as its users start it, against the stand-in academy server of stubs/.
 */
public class StarterTest {
    /**
     * Relative base of the server build: adding .jar gives the server, and -app.jar and -lib.jar
     * give the jars it serves; it resolves against the working directory, which the forked
     * processes also use.
     */
    private static final String STUBS = "stubs/target/academy-standin-1.0";

    @Rule
    public TemporaryFolder home = new TemporaryFolder();
    private final List<Process> processes = new ArrayList<Process>();
    /**
     * Kept in the same order as processes, so outputs.get(0) belongs to the first process forked,
     * which is the server in the first test.
     */
    private final List<StringBuffer> outputs = new ArrayList<StringBuffer>();
    private HttpServer errorServer;

    @After
    public void stop() {
        for (Process process : processes) {
            process.destroyForcibly();
        }
        if (errorServer != null) {
            errorServer.stop(0);
        }
    }

    private StringBuffer fork(List<String> command) throws Exception {
        // Stderr is merged into stdout so that exceptions such as BadPaddingException appear in
        // the captured text.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        processes.add(process);
        StringBuffer output = new StringBuffer();
        outputs.add(output);
        // StringBuffer is synchronized, so this thread can append while the test thread reads it;
        // the daemon flag keeps a blocked reader from holding the JVM open.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = in.readLine()) != null) {
                    output.append(line).append('\n');
                }
            } catch (Exception e) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        return output;
    }

    private static void await(BooleanSupplier condition, String what) throws InterruptedException {
        // Polls every 100 ms, up to 600 times or about 60 s, then checks once more so that a
        // condition met on the last round still passes.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue("Timed out waiting for: " + what, condition.getAsBoolean());
    }

    private String startServer(String starterVersion) throws Exception {
        StringBuffer output = fork(List.of("java", "-jar", STUBS + ".jar", "0", starterVersion, STUBS + "-app.jar", STUBS + "-lib.jar"));
        await(() -> output.indexOf("/web/\n") > 0, "the server");
        return output.substring(output.indexOf("http://"), output.indexOf("/web/\n") + 5);
    }

    private StringBuffer startStarter(String baseUrl) throws Exception {
        List<String> modules = new ArrayList<String>();
        List<String> classes = new ArrayList<String>();
        // Class path entries containing "javafx" go to the module path, which --add-modules needs;
        // all other entries go to -cp.
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            (entry.contains("javafx") ? modules : classes).add(entry);
        }
        // The --add-opens flag opens java.net in java.base to unnamed-module code for reflection,
        // and user.home points the starter at the temporary folder.
        return fork(List.of("java", "-Djava.system.class.loader=unnamed.SystemClassLoader",
                "--add-opens=java.base/java.net=ALL-UNNAMED", "-Dbaseurl=" + baseUrl,
                "-Duser.home=" + home.getRoot(), "--module-path", String.join(File.pathSeparator, modules),
                "--add-modules", "javafx.controls,javafx.fxml", "-cp", String.join(File.pathSeparator, classes),
                Starter.class.getName()));
    }

    private File appDir() {
        return new File(home.getRoot(), ".Optimus");
    }

    @Test
    public void firstRunDownloadsAndStartsTheAppThenNextRunUsesTheInstalledOne() throws Exception {
        String baseUrl = startServer("1.0");
        StringBuffer server = outputs.get(0);
        StringBuffer first = startStarter(baseUrl);
        File properties = new File(appDir(), "app.properties");
        // File.length() is 0 while the file is missing, so this also waits until app.properties
        // has been written.
        await(() -> first.indexOf("Stand-in app started: Hola") >= 0 && properties.length() > 0, "the first start");
        assertTrue(new File(appDir(), "lib/academy-standin-1.0-lib.jar").isFile());
        assertTrue(new File(appDir(), "standin.bin").isFile());
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(properties)) {
            props.load(in);
        }
        assertEquals("1.0", props.getProperty("appversion"));
        assertEquals("standin", props.getProperty("name"));
        // Index 1 is the first starter, because the server was forked first; the test waits for it
        // to end before the second run.
        processes.get(1).destroyForcibly().waitFor();

        StringBuffer second = startStarter(baseUrl);
        await(() -> second.indexOf("Stand-in app started") >= 0, "the second start");
        // Splitting with limit -1 gives one more part than there are matches: both runs queried
        // appqv, but only the first downloaded from appdl.
        assertEquals(2, server.toString().split("/web/appqv", -1).length - 1);
        assertEquals(1, server.toString().split("/web/appdl", -1).length - 1);
    }

    @Test
    public void refusalOfTheServerEndsWithItsMessage() throws Exception {
        // The server now requires 2.0, while the first test shows the starter is accepted under
        // 1.0, so appqv returns an error with this message and no binary is fetched.
        StringBuffer output = startStarter(startServer("2.0"));
        await(() -> output.indexOf("Debes actualizar el iniciador") >= 0, "the refusal");
        assertFalse(new File(appDir(), "standin.bin").exists());
    }

    @Test
    public void errorStatusWithoutMessageEndsBeforeTheInstalledAppIsTouched() throws Exception {
        errorServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers with status "error" and no message; any other path gets the HttpServer default
        // 404.
        errorServer.createContext("/web/appqv", exchange -> {
            byte[] body = "{\"status\":\"error\"}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        errorServer.start();
        File bin = new File(appDir(), "standin.bin");
        appDir().mkdir();
        // Writes 4096 bytes as an installed binary; the assertion checks that the starter leaves
        // it in place.
        Files.write(bin.toPath(), new byte[4096]);
        StringBuffer output = startStarter("http://127.0.0.1:" + errorServer.getAddress().getPort() + "/web/");
        await(() -> output.indexOf("El sitio no responde correctamente") >= 0, "the error");
        assertTrue(bin.exists());
    }

    @Test
    public void binaryOfAnotherDeviceIsDeletedAndNotStarted() throws Exception {
        String baseUrl = startServer("1.0");
        File bin = new File(appDir(), "standin.bin");
        appDir().mkdir();
        // These bytes were not encrypted for this device's key, so decryption fails, and the
        // starter deletes the file.
        Files.write(bin.toPath(), new byte[4096]);
        StringBuffer output = startStarter(baseUrl);
        await(() -> !bin.exists(), "the .bin to be deleted");
        // Gives the starter a second to print a start line if it were to continue after the
        // deletion.
        Thread.sleep(1000);
        assertFalse(output.indexOf("Stand-in app started") >= 0);
        assertTrue(output.indexOf("javax.crypto.BadPaddingException") >= 0);
    }
}
