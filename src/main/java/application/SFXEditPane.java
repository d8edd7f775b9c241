/*
 * Builds the right-hand edit panel from Model2's current project and rebuilds it whenever the edit
 * mode, edit option or project changes. In GENERALS mode it edits the project-wide shadow, gloss
 * and blur settings of the layers; otherwise it edits the name, gradient colours, positions and
 * blur flag of the index chosen by the edit option. Each control is bound to a layer or index
 * property, and any value change makes the project render a fresh preview that is stored back into
 * Model2.
 */
package application;

import enums.EditMode;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import model.DefinitionIndex;
import model.DefinitionLayers;
import model.Model2;
import model.SFXProject;
import model.utility.ColorUtility;

/**
 * 編集メニュー。共通項目または編集中のインデックスのパラメータを編集します。
 */
public class SFXEditPane extends VBox {

	public SFXEditPane() {
		super(4);
		setPadding(new Insets(8));
		setPrefWidth(240);
		// The constructor only registers listeners, so the pane stays empty until one of these
		// three properties first changes.
		Model2.getInstance().EditModeProperty().addListener((obs, oldValue, newValue) -> showEditMenu());
		Model2.getInstance().EditOptionProperty().addListener((obs, oldValue, newValue) -> showEditMenu());
		Model2.getInstance().ProjectProperty().addListener((obs, oldValue, newValue) -> showEditMenu());
	}

	/**
	 * 編集モードにあわせて編集メニューを作り直します。
	 */
	private void showEditMenu() {
		// Clearing first means every rebuild starts from an empty pane, even when it then returns
		// early for a missing project or mode.
		getChildren().clear();
		SFXProject project = Model2.getInstance().getProject();
		EditMode mode = Model2.getInstance().getEditMode();
		if (project == null || mode == null) return;

		DefinitionLayers layers = project.getDefinitionLayers();
		if (mode == EditMode.GENERALS) {
			addSlider("影の強さ", layers.shadowstrength, 0.0, 2.0);
			addSlider("光沢の強さ", layers.brightnessStrength, 0.0, 2.0);
			addColorPicker("光沢の色", layers.brightnessColorArgb);
			addSlider("ぼかしの強さ", layers.blurStrength, 0.0, 1.0);
			addCheckBox("特殊色をぼかす", layers.blurSpecialColor);
			return;
		}

		// Every mode other than GENERALS reaches this point, with the edit option selecting which
		// index is edited.
		DefinitionIndex index = layers.idxColor.get(Model2.getInstance().getEditOption());
		TextField name = new TextField();
		name.textProperty().bindBidirectional(index.name);
		addControl("名前", name);
		addColorPicker("1色目", index.colorArgb);
		addSlider("1色目の位置", index.position1, 0.0, 1.0);
		addCheckBox("2色目を使う", index.usingColor2);
		addColorPicker("2色目", index.color2Argb);
		addSlider("2色目の位置", index.position2, 0.0, 1.0);
		addCheckBox("3色目を使う", index.usingColor3);
		addColorPicker("3色目", index.color3Argb);
		addSlider("3色目の位置", index.position3, 0.0, 1.0);
		addCheckBox("このインデックスをぼかす", index.blurMe);
	}

	private void addSlider(String label, DoubleProperty property, double min, double max) {
		// The slider starts at the property's value and is then kept in step with it in both
		// directions.
		Slider slider = new Slider(min, max, property.get());
		slider.valueProperty().bindBidirectional(property);
		// Each value change, including every intermediate step of a drag, renders the whole
		// preview again.
		slider.valueProperty().addListener((obs, oldValue, newValue) -> render());
		addControl(label, slider);
	}

	private void addCheckBox(String label, BooleanProperty property) {
		CheckBox checkBox = new CheckBox(label);
		checkBox.selectedProperty().bindBidirectional(property);
		checkBox.selectedProperty().addListener((obs, oldValue, newValue) -> render());
		getChildren().add(checkBox);
	}

	private void addColorPicker(String label, IntegerProperty property) {
		ColorPicker picker = new ColorPicker(ColorUtility.toColor(property.get()));
		// The picker holds a Color while the property holds an int ARGB value, so the link is made
		// by hand through ColorUtility instead of by binding.
		picker.valueProperty().addListener((obs, oldValue, newValue) -> {
			property.set(ColorUtility.toArgb(newValue));
			render();
		});
		// プロパティからの変更も反映する。(リスナーはピッカーと共に破棄される)
		ChangeListener<Number> toPicker = (obs, oldValue, newValue) -> picker.setValue(ColorUtility.toColor(newValue.intValue()));
		// Storing the listener as user data gives the picker a strong reference to it; without
		// this the weakly held lambda could be collected at once and property changes would stop
		// reaching the picker.
		picker.setUserData(toPicker);
		// The weak wrapper keeps the property from holding pickers alive after a rebuild removes
		// them.
		property.addListener(new WeakChangeListener<>(toPicker));
		addControl(label, picker);
	}

	private void addControl(String label, Node control) {
		getChildren().addAll(new Label(label), control);
	}

	/**
	 * 変更をプレビューに反映します。
	 */
	private void render() {
		// The project is read again here because it may have been replaced since the controls were
		// built.
		SFXProject project = Model2.getInstance().getProject();
		Model2.getInstance().setPreviewImage(project.getPreviewImage());
	}
}
