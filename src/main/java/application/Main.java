/*
 * Builds the main window around the shared Model2 instance. A scrollable preview shows the model's
 * preview image scaled by the zoom factor, with a menu bar on top, the edit pane on the right, and
 * a zoom choice plus status line at the bottom. Every control is bound to a Model2 property, so
 * the window follows the model and user changes flow back into it.
 */
package application;

import javafx.application.Application;
import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.scene.Scene;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import model.Model2;

public class Main extends Application {

	public static void main(String[] args) {
		launch(args);
	}

	@Override
	public void start(Stage primaryStage) {
		Model2 model = Model2.getInstance();

		// プレビュー(ズーム倍率で拡大し、スクロール位置はModelに保持する)
		ImageView preview = new ImageView();
		preview.imageProperty().bind(model.PreviewImageProperty());
		// Smoothing is off so that each source pixel is enlarged as a sharp block when zoomed in.
		preview.setSmooth(false);
		// Display width is image width times zoom, recomputed whenever the image or zoom changes;
		// for example a 256-pixel-wide image at zoom 4 is shown 1024 wide, and with no image the
		// width is 0.
		preview.fitWidthProperty().bind(Bindings.createDoubleBinding(
				() -> (model.getPreviewImage() == null) ? 0.0 : model.getPreviewImage().getWidth() * model.getZoom(),
				model.PreviewImageProperty(), model.ZoomProperty()));
		preview.fitHeightProperty().bind(Bindings.createDoubleBinding(
				() -> (model.getPreviewImage() == null) ? 0.0 : model.getPreviewImage().getHeight() * model.getZoom(),
				model.PreviewImageProperty(), model.ZoomProperty()));
		ScrollPane previewPane = new ScrollPane(preview);
		// Scroll positions are bound both ways, so the model holds them and a change on either
		// side moves the other.
		previewPane.hvalueProperty().bindBidirectional(model.HScrollPosProperty());
		previewPane.vvalueProperty().bindBidirectional(model.VScrollPosProperty());

		// ズーム倍率とステータス
		ChoiceBox<Number> zoomChoice = new ChoiceBox<>(FXCollections.observableArrayList(1, 2, 4, 8));
		zoomChoice.valueProperty().bindBidirectional(model.ZoomProperty());
		Label status = new Label();
		status.textProperty().bind(model.StatusMessageProperty());

		BorderPane root = new BorderPane(previewPane);
		root.setTop(new SFXMenuBar());
		root.setRight(new SFXEditPane());
		root.setBottom(new HBox(8, zoomChoice, status));

		primaryStage.setTitle("SuiteFX4");
		primaryStage.setScene(new Scene(root, 1024, 768));
		primaryStage.show();
	}
}
