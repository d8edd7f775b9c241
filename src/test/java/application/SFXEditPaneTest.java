/*
 * Drives the edit pane on the right of the main window through its input controls. It checks that
 * edits reach the definition layers, the edit menu and the re-rendered preview.
 */
package application;

import static model.TestSupport.onFxThread;
import static model.TestSupport.openDefinition;
import static model.TestSupport.pixel;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import enums.EditMode;
import enums.PreviewMode;

import java.io.File;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Labeled;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import model.DefinitionLayers;
import model.Model2;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SFXEditPaneTest {

	@TempDir
	File dir;

	private final Model2 model = Model2.getInstance();

	private static BorderPane startMain() {
		Stage stage = new Stage();
		new Main().start(stage);
		return (BorderPane) stage.getScene().getRoot();
	}

	/**
	 * ラベルの次に置かれた入力欄を取得します。
	 */
	private static Node control(BorderPane root, String label) {
		// Finds the first Labeled child whose text equals the label. A CheckBox carries its own
		// text and is returned itself; otherwise the following sibling is the input. Fails with
		// AssertionError when no child matches.
		List<Node> children = ((SFXEditPane) root.getRight()).getChildren();
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i) instanceof Labeled labeled && labeled.getText().equals(label)) {
				return (children.get(i) instanceof CheckBox) ? children.get(i) : children.get(i + 1);
			}
		}
		throw new AssertionError(label + " が表示されていません。");
	}

	@Test
	void generalsEditRerendersThePreview() throws Exception {
		onFxThread(() -> {
			BorderPane root = startMain();
			DefinitionLayers layers = openDefinition(dir, PreviewMode.EXPORTPREVIEW).getDefinitionLayers();
			model.setEditMode(EditMode.GENERALS);
			// Only checks that the general settings show these labels, since control throws if one
			// is missing.
			for (String label : List.of("光沢の強さ", "光沢の色", "ぼかしの強さ", "特殊色をぼかす")) {
				control(root, label);
			}

			((Slider) control(root, "影の強さ")).setValue(0.6);
			assertEquals(0.6, layers.shadowstrength.get());
			// Pixel (1,0) is the shadowed red of the definition, so its value depends on the new
			// shadow strength and shows the preview was rendered again.
			assertEquals(0xFFB30000, pixel(model.getPreviewImage(), 1, 0));
		});
	}

	@Test
	void indexEditRenamesMenuItemAndRerenders() throws Exception {
		onFxThread(() -> {
			BorderPane root = startMain();
			openDefinition(dir, PreviewMode.REALINDEX);
			Menu edit = ((MenuBar) root.getTop()).getMenus().get(1);
			// The third item of the second menu switches to index editing; items 5 and 6 are
			// expected to be enabled afterwards.
			edit.getItems().get(2).fire();
			assertEquals(EditMode.INDEXES, model.getEditMode());
			assertFalse(edit.getItems().get(5).isDisable());
			assertFalse(edit.getItems().get(6).isDisable());

			((TextField) control(root, "名前")).setText("車体");
			assertEquals("車体の編集メニューを開く", edit.getItems().get(2).getText());
			((ColorPicker) control(root, "1色目")).setValue(Color.BLUE);
			assertEquals(0xFF0000FF, pixel(model.getPreviewImage(), 0, 0));
		});
	}
}
