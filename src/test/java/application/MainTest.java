/*
 * Starts the main window and checks that the preview image, zoom choice and status message set on
 * the shared Model2 instance reach the preview view and the status bar.
 */
package application;

import static model.TestSupport.onFxThread;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import model.Model2;

import org.junit.jupiter.api.Test;

class MainTest {

	@Test
	void windowShowsPreviewStatusAndZoom() throws Exception {
		onFxThread(() -> {
			Stage stage = new Stage();
			new Main().start(stage);
			BorderPane root = (BorderPane) stage.getScene().getRoot();
			// The preview is the content of the center ScrollPane; the bottom bar holds the zoom
			// choice first and the status label second.
			ImageView preview = (ImageView) ((ScrollPane) root.getCenter()).getContent();
			HBox bottom = (HBox) root.getBottom();

			Image image = new WritableImage(3, 2);
			Model2.getInstance().setPreviewImage(image);
			Model2.getInstance().setStatusMessage("テスト");
			((ChoiceBox<?>) bottom.getChildren().get(0)).getSelectionModel().select(2);
			assertSame(image, preview.getImage());
			// The third zoom choice is expected to mean zoom 4, so the fit width is 3 pixels × 4 =
			// 12.
			assertEquals(4, Model2.getInstance().getZoom());
			assertEquals(12.0, preview.getFitWidth());
			assertEquals("テスト", ((Label) bottom.getChildren().get(1)).getText());
			stage.close();
		});
	}
}
