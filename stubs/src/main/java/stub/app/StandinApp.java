/*
 * Stand-in academy app: the starter decrypts it, loads it from memory and calls startApp.
 */
package stub.app;

import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import stub.lib.Greeting;

public class StandinApp {
	public void startApp(Stage stage) {
		stage.setTitle("Stand-in app");
		stage.setScene(new Scene(new StackPane(new Label(Greeting.text())), 400, 200));
		stage.show();
		System.out.println("Stand-in app started: " + Greeting.text());
	}
}
