/*
 * Shows a JavaFX splash window, asks a server for the current application manifest, and downloads
 * the listed library jars plus an encrypted application binary into a per-user directory when the
 * binary named after the manifest is absent; it then runs that application in the same process.
 * start builds the splash, and when its fade-in ends it schedules the update-and-run routine on
 * the FX thread. Downloads run on a background thread that sends progress back through
 * Platform.runLater. loadAndStart adds the libraries to the system class loader, decrypts the
 * binary with a key built from the device id and the manifest name, and calls startApp on the
 * manifest's starter class. Static fields carry the directory, version, name and download counters
 * between these steps, and failures become alerts through handleError and end the process through
 * shutdown.
 */
package ar.com.mirelio.prime.starter;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javafx.animation.FadeTransition;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import javax.net.ssl.SSLHandshakeException;
import javax.sound.midi.MidiUnavailableException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

import unnamed.AppManifest;
import unnamed.ApiConfig;
import unnamed.BytesClassLoader;
import unnamed.CryptoUtil;
import unnamed.StarterData;
import unnamed.StringPair;

public class Starter extends Application {

    private static Logger logger = Logger.getLogger(Starter.class);
    /**
     * Set in start before anything else runs; the download thread and loadAndStart both read it,
     * so start must have run first.
     */
    private static File appDir;
    private static String propertiesFileName = "app.properties";
    private static File propertiesFile;
    /**
     * Preloaded from the properties file when it exists, then replaced by the manifest value, and
     * written back by loadAndStart after a successful start.
     */
    private static String appVersion;
    /**
     * Running byte total across every library and the binary, so a single progress bar covers the
     * whole download.
     */
    private static double bytesDownloaded = 0;
    /**
     * Denominator for progress; it starts at 1 and is later clamped to at least 1, so the division
     * never divides by zero.
     */
    private static double expectedSize = 1;
    private static String appName;
    private ProgressBar progressBar;
    private VBox progressBox;
    /**
     * Kept static so the static helpers showAlert and shutdown can own and close the splash
     * window.
     */
    private static Stage splashStage;

    public static void main(String[] args) {
        try {
            // launch blocks until the JavaFX runtime exits; anything it throws is only logged.
            launch(args);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public void start(final Stage primaryStage) throws IOException {

        // If not present, create ~/.Optimus
        appDir = new File(FileUtils.getUserDirectoryPath(), ".Optimus");
        if (!appDir.exists()) {
            appDir.mkdir();
        }

        // Check if properties file exists
        propertiesFile = new File(appDir, propertiesFileName);
        // On a first run there is no file, so appVersion and appName stay null until the manifest
        // fills them.
        if (propertiesFile.exists()) {
            // Read version and name from properties
            Properties props = new Properties();
            FileInputStream is = new FileInputStream(propertiesFile);
            props.load(is);
            is.close();
            appVersion = props.getProperty("appversion", "noversion");
            appName = props.getProperty("name", "noname");
        }

        // "Splash screen" stage setup
        final Stage stage = new Stage();
        stage.getIcons().add(new Image(getClass().getResourceAsStream("/images/icon.png")));
        splashStage = stage;

        // Runs on the FX thread, posted from the fade's finish handler, so the manifest request
        // briefly blocks the UI; it returns after handing work to the download thread or after
        // starting the app.
        final Runnable runAfterSplash = () -> {
            // Query the latest version, download it if missing and start the app.
            // On failure, display an error message and finish this process.
            // The encoded binary file and library files are located on ~/.Optimus
            File encodedFile = null;
            try {
                // Any exception from the device-id or encryption step aborts start-up through the
                // outer catch, before any network request is made.
                CryptoUtil.encrypt(CryptoUtil.getDeviceId());

                URL url = new URL(ApiConfig.baseUrl + "appqv");
                URLConnection conn = url.openConnection();

                conn.setRequestProperty("Accept-Charset", "UTF-8");
                conn.setRequestProperty("Content-Type",
                        "application/json; utf-8");
                conn.setDoOutput(true);
                conn.setDoInput(true);

                // With an HTTP URL, opening the output stream and writing the JSON body sends the
                // request as a POST.
                OutputStream os = conn.getOutputStream();
                Gson gson = new Gson();
                StarterData info = new StarterData();
                info.starterVersion = "1.0";
                String deviceInfo = gson.toJson(info);
                os.write(deviceInfo.getBytes());
                os.flush();
                os.close();

                Reader reader = new InputStreamReader(conn.getInputStream(), "UTF-8");
                // Gson returns null for an empty response body; the next check turns that into an
                // error.
                AppManifest manifest = gson.fromJson(reader, AppManifest.class);
                reader.close();

                // Anything other than the exact status "success" fails; the server's message is
                // shown when present, otherwise a fixed fallback text.
                if (manifest == null || manifest.status == null || !manifest.status.equals("success")) {
                    throw new Exception(manifest != null && manifest.message != null ? manifest.message : "El sitio no responde correctamente");
                }

                appVersion = manifest.version;
                appName = manifest.name;

                // Check if client has updated files
                encodedFile = resolveInside(appDir, manifest.name + ".bin");
                final File libDir = new File(appDir, "lib");
                final File binFile = encodedFile;
                // If not present, download corresponding files, and run the app
                libDir.mkdir();
                expectedSize = Math.max(1, manifest.size);
                // Only the presence of <name>.bin decides whether to download; the manifest
                // version is never compared with the stored one.
                if (!encodedFile.exists()) {
                    // Safe to touch directly because this routine is already on the FX thread.
                    progressBox.setVisible(true);

                    // Background thread keeps the splash painting while large files arrive; every
                    // UI change from here goes through Platform.runLater.
                    new Thread(() -> {
                        try {
                            // Download new version's files
                            deleteMatching(appDir, ".*[.]bin");
                            deleteMatching(libDir, ".*[.]jar");
                            byte[] data = new byte[65536];
                            int readSize = 0;
                            // Reset so the bar counts libraries and binary together against
                            // manifest.size.
                            bytesDownloaded = 0;
                            for (int i = 0; i < manifest.library.length; i++) {
                                File file = resolveInside(libDir, manifest.library[i]);
                                URL target1 = new URL(ApiConfig.baseUrl + "lib/" + manifest.library[i]);
                                URLConnection conn1 = target1.openConnection();

                                conn1.setRequestProperty("Content-Type", "application/x-binary");
                                conn1.setDoOutput(true);
                                conn1.setDoInput(true);

                                // Opening the output stream with nothing written makes the request
                                // a POST with an empty body.
                                conn1.getOutputStream();
                                InputStream libis = conn1.getInputStream();

                                // The whole file is buffered in memory first, so a read failure
                                // writes nothing to disk for this entry.
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                while ((readSize = libis.read(data)) > 0) {
                                    baos.write(data, 0, readSize);
                                    bytesDownloaded += readSize;
                                    Platform.runLater(() -> {
                                        // The lambda reads the shared static when it runs, so it
                                        // shows the latest total, which may be past this chunk.
                                        progressBar.setProgress(Math.min(1, bytesDownloaded / expectedSize));
                                    });
                                }
                                libis.close();
                                libis = new ByteArrayInputStream(baos.toByteArray());
                                try (FileOutputStream fos = new FileOutputStream(file)) {
                                    IOUtils.copy(libis, fos);
                                }

                            }

                            // The encrypted device id is registered and then sent as the "data"
                            // parameter of the binary request.
                            String token = CryptoUtil.encrypt(CryptoUtil.getDeviceId());
                            List<StringPair> params = new ArrayList<StringPair>();
                            params.add(new StringPair("starterversion", "1.0"));
                            params.add(new StringPair("data", token));

                            CryptoUtil.register(token);

                            // Download the encoded application binary
                            URL target1 = new URL(ApiConfig.baseUrl + "appdl?" + buildQueryString(params));
                            URLConnection conn1 = target1.openConnection();

                            conn1.setRequestProperty("Content-Type", "application/json; utf-8");
                            conn1.setDoOutput(true);
                            conn1.setDoInput(true);

                            conn1.getOutputStream();
                            InputStream libis = conn1.getInputStream();

                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            while ((readSize = libis.read(data)) > 0) {
                                baos.write(data, 0, readSize);
                                bytesDownloaded += readSize;
                                Platform.runLater(() -> {
                                    progressBar.setProgress(Math.min(1, bytesDownloaded / expectedSize));
                                });
                            }
                            libis.close();
                            libis = new ByteArrayInputStream(baos.toByteArray());
                            try (FileOutputStream fos = new FileOutputStream(binFile)) {
                                IOUtils.copy(libis, fos);
                            }

                            // Force the new bytecode to be loaded
                            Platform.runLater(() -> {
                                try {
                                    // false means reading or decrypting failed; loadAndStart has
                                    // already deleted the binary, so the next launch downloads it
                                    // again.
                                    if (!loadAndStart(primaryStage, binFile, libDir, manifest)) {
                                        showAlert("No se pudo iniciar la aplicación",
                                                "Ocurrió un error al cargar la actualización", Alert.AlertType.ERROR);
                                    }
                                } catch (Exception e) {
                                    handleError(logger, e, "Ocurrió un error al cargar la actualización");
                                    stage.close();
                                    shutdown();
                                }
                                // Reached after a successful start or after the alert; the catch
                                // path above exits the process before this point.
                                stage.close();
                            });
                        } catch (Exception e) {
                            logger.error(e.getMessage(), e);
                            // Alerts need the FX thread, so reporting is posted there from the
                            // worker thread.
                            Platform.runLater(() -> {
                                handleError(logger, e, "Ocurrió un error al descargar la actualización");
                                stage.close();
                                shutdown();
                            });
                        }
                    }).start();
                    // Returns with the splash still open; the worker closes it once the app is
                    // started.
                    return;

                } // Else, just run it
                else {
                    if (!loadAndStart(primaryStage, encodedFile, libDir, manifest)) {
                        showAlert("No se pudo iniciar la aplicación",
                                "Ocurrió un error al cargar la actualización", Alert.AlertType.ERROR);
                    }
                    stage.close();
                    return;
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                if (encodedFile != null && !encodedFile.delete()) {
                    encodedFile.deleteOnExit();
                }
                handleError(logger, e, "Ocurrió un error al iniciar la aplicación: " + e.getMessage());
                shutdown();
            }
        };

        Scene splashScene;
        Pane splashPane;
        stage.initStyle(StageStyle.UNDECORATED);
        try {
            splashPane = FXMLLoader.load(getClass().getResource("/view/Splash.fxml"));
            ImageView image = (ImageView) splashPane.lookup("#image");
            progressBar = (ProgressBar) splashPane.lookup("#progress");
            progressBox = (VBox) splashPane.lookup("#progressbase");

            Screen screen = Screen.getPrimary();
            Rectangle2D bounds = screen.getVisualBounds();
            // Screens wider than 1024 px get the 800x600 splash; others get 640x480.
            if (bounds.getWidth() > 1024) {
                splashPane.setPrefWidth(800);
                splashPane.setPrefHeight(600);
                image.setImage(new Image(getClass().getResourceAsStream("/images/splash800.png")));
            } else {
                splashPane.setPrefWidth(640);
                splashPane.setPrefHeight(480);
                image.setImage(new Image(getClass().getResourceAsStream("/images/splash.png")));
            }

            // Adjust the image to cover the whole window
            image.fitWidthProperty().bind(splashPane.widthProperty());
            image.fitHeightProperty().bind(splashPane.heightProperty());

            // Position the "splash screen" by centering it on
            // the primary screen
            double splashWidth = bounds.getWidth() - bounds.getMinX();
            double splashHeight = bounds.getHeight() - bounds.getMinY();
            // Centres the splash, e.g. minX 0, width 1920, pref 800 gives x = 0 + (1920 - 800) / 2
            // = 560.
            double splashX = bounds.getMinX() + (splashWidth - splashPane.getPrefWidth()) / 2;
            double splashY = bounds.getMinY() + (splashHeight - splashPane.getPrefHeight()) / 2;
            stage.setX(splashX);
            stage.setY(splashY);
            stage.setWidth(splashPane.getPrefWidth());
            stage.setHeight(splashPane.getPrefHeight());

            splashScene = new Scene(splashPane);

            final FadeTransition fadeInSplash = new FadeTransition(Duration.millis(100.0), splashPane);
            fadeInSplash.setFromValue(0.0);
            fadeInSplash.setToValue(1.0);
            fadeInSplash.setCycleCount(1);

            // Starting the work only after the 100 ms fade lets the splash paint before the
            // blocking manifest request.
            fadeInSplash.setOnFinished(event -> {
                Platform.runLater(runAfterSplash);
            });

            stage.setScene(splashScene);
            fadeInSplash.play();
            stage.show();
        } catch (IOException e) {
            // Reached when the FXML cannot be loaded; the process exits without a splash.
            handleError(logger, e, "Ocurrió un error al iniciar la aplicación");
            shutdown();
        }
    }

    /**
     * Returns false only when reading or decrypting the binary fails; class-loading, reflection
     * and startApp errors propagate to the caller. Library jars must already be in libDir under
     * the manifest names.
     */
    private static boolean loadAndStart(Stage stage, File encodedFile, File libDir, AppManifest manifest) throws Exception {
        // Load libraries to classpath
        for (int i = 0; i < manifest.library.length; i++) {
            File file = resolveInside(libDir, manifest.library[i]);
            URL u = file.toURL();
            // The cast requires the system loader to be a URLClassLoader; otherwise a
            // ClassCastException reaches the caller. addURL is protected, so it is reached through
            // reflection for each jar.
            URLClassLoader urlClassLoader = (URLClassLoader) ClassLoader.getSystemClassLoader();
            Method addMethod = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
            addMethod.setAccessible(true);
            addMethod.invoke(urlClassLoader, u);
        }

        // Load encoded file from path and decode it
        byte[] bytes;
        try {
            FileInputStream fis = new FileInputStream(encodedFile);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            IOUtils.copy(fis, baos);
            fis.close();

            // Key is the device id without ':' and '-', plus the first four characters of the
            // name; e.g. id "AA:BB-CC" and name "Piano" give "AABBCCPian". A name shorter than
            // four characters throws here and returns false.
            String id = CryptoUtil.getDeviceId();
            id = id.replace(":", "");
            id = id.replace("-", "");
            id = id + manifest.name.substring(0, 4);
            bytes = CryptoUtil.decrypt(baos.toByteArray(), id);
        } catch (Exception e) {
            // An unreadable or undecryptable binary is removed so it is fetched again rather than
            // failing on every launch.
            if (!encodedFile.delete()) {
                encodedFile.deleteOnExit();
            }
            logger.error(e.getMessage(), e);
            return false;
        }

        // Create custom class loader
        // Use it to load the whole app module
        // then invoke its startApp method
        BytesClassLoader classLoader = new BytesClassLoader(bytes);
        Class appStarter = classLoader.loadClass(manifest.starterClass);
        // Set as context loader so libraries that load classes or resources through it find the
        // app's classes.
        Thread.currentThread().setContextClassLoader(classLoader);
        Object instance = appStarter.newInstance();
        // The method is looked up with the stage's runtime class as its parameter type; a missing
        // startApp raises NoSuchMethodException, which handleError reports as a faulty update.
        appStarter.getDeclaredMethod("startApp", stage.getClass()).invoke(instance, stage);

        // Store new version on the properties file
        propertiesFile = new File(appDir, propertiesFileName);
        Properties props = new Properties();
        props.setProperty("appversion", appVersion);
        props.setProperty("name", appName);
        FileOutputStream os = new FileOutputStream(propertiesFile);
        props.store(os, null);
        os.close();
        return true;
    }

    /**
     * A separator is appended before the prefix test so a sibling such as base "lib" and path
     * "lib2/x" is rejected. Canonical paths also resolve "..", so "lib/../a.jar" fails.
     */
    private static File resolveInside(File base, String name) throws IOException {
        File file = new File(base, name);
        String basePath = base.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Invalid file name: " + name);
        }
        return file;
    }

    /**
     * The regex must match the whole file name, because String.matches is used. Only regular files
     * are deleted; files that cannot be deleted now are scheduled for deletion at exit.
     */
    private static void deleteMatching(File dir, String regex) {
        String[] files = dir.list();
        for (int i = 0; i < files.length; i++) {
            if (files[i].matches(regex)) {
                File file = new File(dir, files[i]);
                if (file.isFile() && !file.delete()) {
                    file.deleteOnExit();
                }
            }
        }
    }

    /**
     * Tests only the exception's own class, in order, and the first match picks the message.
     * Wrapped errors, such as an InvocationTargetException from startApp, fall through to details.
     * With null details and no match, nothing is shown and the error is only logged.
     */
    private static void handleError(Logger logger, Exception e, String details) {
        if (e instanceof MidiUnavailableException) {
            logger.error(e.getMessage(), e);
            showAlert("Error", "No es posible conectar al dispositivo MIDI. Intenta nuevamente", Alert.AlertType.ERROR);
        } else if (e instanceof IllegalStateException) {
            logger.error(e.getMessage(), e);
            showAlert("Error", "El sitio no responde. Intenta nuevamente", Alert.AlertType.ERROR);
        } else if (e instanceof NoSuchMethodException) {
            logger.error(e.getMessage(), e);
            showAlert("Error", "Existe un error en la actualización. Consulta con Optimus Academia de Música", Alert.AlertType.ERROR);
        } else if (e instanceof JsonSyntaxException) {
            logger.error(e.getMessage(), e);
            showAlert("Error", "Parece que no tienes internet. Quizás debas actualizar la aplicación. ", Alert.AlertType.ERROR);

        } else if (e instanceof SSLHandshakeException) {
            showAlert("Error", "Parece que experimentamos problemas tecnicos en el sitio de Optimus Academia de Música. ", Alert.AlertType.ERROR);

        } else if (e instanceof SocketTimeoutException || e instanceof NoRouteToHostException || e instanceof UnknownHostException) {
            showAlert("Error", "Parece que no tienes internet. Verifica tu conexión y reintentalo. ", Alert.AlertType.ERROR);

        } else if (details != null) {
            showAlert("Error", details, Alert.AlertType.ERROR);
        }
        logger.error(e.getMessage(), e);
    }

    /**
     * Closes the splash, stops JavaFX, then ends the JVM with status 0, including on error paths.
     */
    private static void shutdown() {
        try {
            if(splashStage != null){
                splashStage.close();
            }
            Platform.exit();
            System.exit(0);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Blocks until the dialog is dismissed and must run on the FX thread; every caller here is
     * already on it or posts through runLater. A null type becomes INFORMATION.
     */
    private static void showAlert(String header, String message, Alert.AlertType type) {
        if (type == null) {
            type = Alert.AlertType.INFORMATION;
        }
        Alert alert = new Alert(type);
        alert.initOwner(splashStage);
        alert.setTitle("Optimus");
        alert.setHeaderText(header);
        alert.setContentText(message);
        alert.showAndWait();
    }

    /**
     * Joins pairs with '&' and URL-encodes both sides as UTF-8; e.g. [("starterversion","1.0"),
     * ("data","a b")] gives "starterversion=1.0&data=a+b". An empty list gives an empty string.
     */
    private static String buildQueryString(List<StringPair> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (StringPair pair : params) {
            if (first) {
                first = false;
            } else {
                result.append("&");
            }

            result.append(URLEncoder.encode(pair.first, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.second, "UTF-8"));
        }

        return result.toString();
    }
}
