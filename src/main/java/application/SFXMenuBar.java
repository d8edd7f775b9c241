/*
 * Builds the JavaFX menu bar whose items forward user actions to the shared Model2 singleton and
 * whose enabled state follows that model. File actions first ask for a path through one of two
 * file-chooser helpers, then call the matching Model2 open, save or write method, and most of them
 * stay disabled while no project is loaded. The edit menu is rebuilt from the current project's
 * index list each time the project property changes. Preview-mode radio items and Model2's preview
 * mode are synced both ways: choosing a radio sets the mode, and a mode change selects the
 * matching radio and refreshes the preview image.
 */
package application;

import enums.EditMode;
import enums.PreviewMode;
import enums.SettingParameters;

import java.io.File;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Stop;
import javafx.stage.FileChooser;

import model.DefinitionIndex;
import model.Model2;
import model.SFXProject;
import model.utility.ColorUtility;

public class SFXMenuBar extends MenuBar {

	public SFXMenuBar() {
		Menu menuFile = new Menu("ファイル");
		MenuItem itemGeneratePaintImage = new MenuItem("定義イメージから塗装パターンを生成する");
		// Turns a definition image straight into a paint-pattern file through a temporary project;
		// both dialogs must be answered before the model is touched.
		itemGeneratePaintImage.setOnAction(evt -> {
			File defFile = getOpenFilename("SuiteFX4用定義画像ファイル", "png");
			if (defFile == null) return;
			File paintFile = getSaveFilename("塗装パターン画像ファイル", "png");
			if (paintFile == null) return;
			// 開いているプロジェクトを先に閉じる。閉じなかった場合は中止する。
			if (Model2.getInstance().getProject() != null) Model2.getInstance().closeProjectFile();
			if (Model2.getInstance().getProject() != null) return;
			// Setting the temporary project fires the project-property listeners, so the edit menu
			// is rebuilt and the disabled bindings change here and again when it is closed.
			Model2.getInstance().setProject(new SFXProject(new Image(defFile.toURI().toString())));
			boolean result = Model2.getInstance().writePaintImageFile(paintFile);
			// The temporary project is closed whatever the write returned, so the model goes back
			// to having no project before the result is reported.
			Model2.getInstance().closeProjectFile();
			if (result) Model2.getInstance().setStatusMessage("ファイルを保存しました。");
			else Model2.getInstance().setStatusMessage("ファイルの保存に失敗しました。");
		});
		MenuItem itemOpenDefImage = new MenuItem("定義イメージを開く");
		itemOpenDefImage.setOnAction(evt -> {
			File defFile = getOpenFilename("SuiteFX4用定義画像ファイル", "png");
			if (defFile != null) Model2.getInstance().openDefImageFile(defFile);
		});
		MenuItem itemOpenPaintImage = new MenuItem("塗装イメージを開く");
		itemOpenPaintImage.setOnAction(evt -> {
			File paintFile = getOpenFilename("塗装パターン画像ファイル", "png");
			if (paintFile != null) Model2.getInstance().openPaintImageFile(paintFile);
		});
		// A paint image can only be opened onto an already loaded project, from a definition image
		// or a project file.
		itemOpenPaintImage.disableProperty().bind(Bindings.isNull(Model2.getInstance().ProjectProperty()));
		MenuItem itemOpenProject = new MenuItem("プロジェクトを開く");
		itemOpenProject.setOnAction(evt -> {
			File projectFile = getOpenFilename("SuiteFX4プロジェクトファイル", "sfx4");
			if (projectFile != null) Model2.getInstance().openProjectFile(projectFile);
		});
		MenuItem itemSaveProject = new MenuItem("プロジェクトを保存する");
		itemSaveProject.disableProperty().bind(Model2.getInstance().ProjectProperty().isNull());
		itemSaveProject.setOnAction(evt -> {
			File projectFile = getSaveFilename("SuiteFX4プロジェクトファイル", "sfx4");
			if (projectFile != null) Model2.getInstance().saveProjectFile(projectFile);
		});
		MenuItem itemWriteCompleteImage = new MenuItem("結合画像を出力する");
		itemWriteCompleteImage.disableProperty().bind(Model2.getInstance().ProjectProperty().isNull());
		itemWriteCompleteImage.setOnAction(evt -> {
			File combinedFile = getSaveFilename("結合画像ファイル", "png");
			if (combinedFile != null) Model2.getInstance().writeCompleteImageFile(combinedFile);
		});
		MenuItem itemCloseProject = new MenuItem("プロジェクトを閉じる");
		itemCloseProject.disableProperty().bind(Model2.getInstance().ProjectProperty().isNull());
		itemCloseProject.setOnAction(evt -> Model2.getInstance().closeProjectFile());
		MenuItem itemCloseSuiteFX = new MenuItem("終了する");
		itemCloseSuiteFX.setOnAction(evt -> Platform.exit());
		menuFile.getItems().add(itemGeneratePaintImage);
		menuFile.getItems().add(new SeparatorMenuItem());
		menuFile.getItems().add(itemOpenDefImage);
		menuFile.getItems().add(itemOpenPaintImage);
		menuFile.getItems().add(itemOpenProject);
		menuFile.getItems().add(new SeparatorMenuItem());
		menuFile.getItems().add(itemSaveProject);
		menuFile.getItems().add(itemWriteCompleteImage);
		menuFile.getItems().add(new SeparatorMenuItem());
		menuFile.getItems().add(itemCloseProject);
		menuFile.getItems().add(new SeparatorMenuItem());
		menuFile.getItems().add(itemCloseSuiteFX);

		getMenus().add(menuFile);

		Menu menuEdit = new Menu("編集");
		menuEdit.disableProperty().bind(Bindings.isNull(Model2.getInstance().ProjectProperty()));
		Model2.getInstance().ProjectProperty().addListener(observable -> {
			// Old items are dropped before anything else, so with no project the menu stays empty,
			// and it is disabled anyway by the binding above.
			menuEdit.getItems().clear();
			if (Model2.getInstance().ProjectProperty().get() == null) return;

			MenuItem itemEditGeneralParams = new MenuItem("共通項目の編集メニューを開く");
			itemEditGeneralParams.setOnAction(evt -> Model2.getInstance().setEditMode(EditMode.GENERALS));
			menuEdit.getItems().add(itemEditGeneralParams);

			menuEdit.getItems().add(new SeparatorMenuItem());

			// The position of each entry in idxColor is the edit option passed to the model, e.g.
			// the third index gives 2.
			int idxCount = 0;
			for (DefinitionIndex index : Model2.getInstance().getProject().getDefinitionLayers().idxColor) {
				MenuItem itemEditIndexParams = new MenuItem(index.name.get() + "の編集メニューを開く");
				// idxSet copies the counter because the lambda can only capture an effectively
				// final local.
				int idxSet = idxCount;
				itemEditIndexParams.setOnAction(evt -> {
					Model2.getInstance().setEditMode(EditMode.INDEXES);
					Model2.getInstance().setEditOption(idxSet);
				});

				// Keeps the item label in step when the index is renamed while the menu exists.
				index.name.addListener(nameEvt -> itemEditIndexParams.setText(index.name.get() + "の編集メニューを開く"));

				// インデックスの色見本をメニュー項目のアイコンにする。
				Canvas colorCanvas = new Canvas(16, 16);
				GraphicsContext gc = colorCanvas.getGraphicsContext2D();
				// The gradient runs along the diagonal in absolute pixels (proportional is false):
				// transparent up to 60%, blending to the index colour at 80%, so only the
				// lower-right corner shows the swatch.
				gc.setFill(new LinearGradient(0, 0, 16, 16, false, CycleMethod.NO_CYCLE,
						new Stop(0.6,Color.TRANSPARENT),
						new Stop(0.8, ColorUtility.toColor(index.indexArgb.get()))));
				gc.fillRect(0, 0, 16, 16);
				// The swatch is frozen into an image here, so a later change to indexArgb shows
				// only after the menu is rebuilt.
				Image colorGraphic = colorCanvas.snapshot(null, null);

				itemEditIndexParams.graphicProperty().set(new ImageView(colorGraphic));

				menuEdit.getItems().add(itemEditIndexParams);
				idxCount++;
			}
			menuEdit.getItems().add(new SeparatorMenuItem());
			MenuItem itemOutputIndex = new MenuItem("編集中のインデックスを出力する");
			itemOutputIndex.setOnAction(evt -> {
				File targetFile = getSaveFilename("インデックス定義ファイル", "sfx4idx");
				if (targetFile != null) Model2.getInstance().saveIndexFile(targetFile);
			});
			// Exporting and importing index settings are enabled only while the edit mode is
			// INDEXES.
			itemOutputIndex.disableProperty().bind(Bindings.notEqual(EditMode.INDEXES, Model2.getInstance().EditModeProperty()));
			menuEdit.getItems().add(itemOutputIndex);
			MenuItem itemInputIndex = new MenuItem("編集中のインデックスに設定を取り込む");
			itemInputIndex.setOnAction(evt -> {
				File targetFile = getOpenFilename("インデックス定義ファイル", "sfx4idx");
				if (targetFile != null) Model2.getInstance().openIndexFile(targetFile);
			});
			itemInputIndex.disableProperty().bind(Bindings.notEqual(EditMode.INDEXES, Model2.getInstance().EditModeProperty()));
			menuEdit.getItems().add(itemInputIndex);
		});
		getMenus().add(menuEdit);

		Menu menuDisplay = new Menu("表示");
		menuDisplay.disableProperty().bind(Bindings.isNull(Model2.getInstance().ProjectProperty()));
		Menu menuPreviewMode = new Menu("プレビュー表示モード");
		ToggleGroup previewModeGroup = new ToggleGroup();
		RadioMenuItem radioAsExportImage = new RadioMenuItem("出力イメージ表示");
		radioAsExportImage.setToggleGroup(previewModeGroup);
		// The listener runs on both selection and deselection; the isSelected check acts only for
		// the newly chosen item, and the other four radios follow the same pattern.
		radioAsExportImage.selectedProperty().addListener(evt -> {
			if (radioAsExportImage.isSelected()) Model2.getInstance().setPreviewMode(PreviewMode.EXPORTPREVIEW);
		});
		RadioMenuItem radioAsReduced = new RadioMenuItem("減色イメージ表示");
		radioAsReduced.setToggleGroup(previewModeGroup);
		radioAsReduced.selectedProperty().addListener(evt -> {
			if (radioAsReduced.isSelected()) Model2.getInstance().setPreviewMode(PreviewMode.REDUCED);
		});
		RadioMenuItem radioAsShadowOnly = new RadioMenuItem("影のみ表示");
		radioAsShadowOnly.setToggleGroup(previewModeGroup);
		radioAsShadowOnly.selectedProperty().addListener(evt -> {
			if (radioAsShadowOnly.isSelected()) Model2.getInstance().setPreviewMode(PreviewMode.SHADOWONLY);
		});
		RadioMenuItem radioAsIndexMap = new RadioMenuItem("インデックスマップ表示");
		radioAsIndexMap.setToggleGroup(previewModeGroup);
		radioAsIndexMap.selectedProperty().addListener(evt -> {
			if (radioAsIndexMap.isSelected()) Model2.getInstance().setPreviewMode(PreviewMode.INDEXMAP);
		});
		RadioMenuItem radioAsRealIndex = new RadioMenuItem("インデックスカラー表示");
		radioAsRealIndex.setToggleGroup(previewModeGroup);
		radioAsRealIndex.selectedProperty().addListener(evt -> {
			if (radioAsRealIndex.isSelected()) Model2.getInstance().setPreviewMode(PreviewMode.REALINDEX);
		});
		// Selecting a radio here also runs that radio's listener, which passes the same mode back
		// to the model.
		Model2.getInstance().PreviewModeProperty().addListener(evt -> {
			// A null mode leaves the current radio selection as it is.
			if (Model2.getInstance().getPreviewMode() == null) return;
			switch(Model2.getInstance().getPreviewMode()) {
			case SHADOWONLY:
				radioAsShadowOnly.setSelected(true);
				break;
			case INDEXMAP:
				radioAsIndexMap.setSelected(true);
				break;
			case REALINDEX:
				radioAsRealIndex.setSelected(true);
				break;
			case EXPORTPREVIEW:
				radioAsExportImage.setSelected(true);
				break;
			case REDUCED:
				radioAsReduced.setSelected(true);
				break;
			default:
				break;
			}
			// The preview image is recomputed after every mode change, but only while a project is
			// loaded.
			if (Model2.getInstance().getProject() != null) {
				Model2.getInstance().setPreviewImage(Model2.getInstance().getProject().getPreviewImage());
			}
		});
		// Menu order differs from creation order; the index map and index colour views sit before
		// shadow-only.
		menuPreviewMode.getItems().addAll(radioAsExportImage, radioAsReduced, radioAsIndexMap, radioAsRealIndex, radioAsShadowOnly);
		menuDisplay.getItems().add(menuPreviewMode);

		getMenus().add(menuDisplay);
	}

	/**
	 * Shows a modal open dialog with no owner window, filtered to a single extension, and returns
	 * null when the user cancels.
	 */
	private File getOpenFilename(String fileType, String extension) {
		FileChooser fileChooser = new FileChooser();
		// When the INITFOLDER setting has a value, the dialog starts in that directory; otherwise
		// the platform default is used.
		if (Model2.getInstance().getSettingProperty(SettingParameters.INITFOLDER.getKey()) != null) {
			String initPath = Model2.getInstance().getSettingProperty(SettingParameters.INITFOLDER.getKey());
			fileChooser.setInitialDirectory(new File(initPath));
		}

		// The pattern is built from the bare extension, e.g. "png" gives "*.png".
		fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(fileType, "*." + extension));
		return fileChooser.showOpenDialog(null);
	}

	/**
	 * Same setup as getOpenFilename but shows a save dialog, so the returned file need not exist
	 * yet; null again means the user cancelled.
	 */
	private File getSaveFilename(String fileType, String extension) {
		FileChooser fileChooser = new FileChooser();
		if(Model2.getInstance().getSettingProperty(SettingParameters.INITFOLDER.getKey()) != null) {
			String initPath = Model2.getInstance().getSettingProperty(SettingParameters.INITFOLDER.getKey());
			fileChooser.setInitialDirectory(new File(initPath));
		}
		fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(fileType, "*." + extension));
		return fileChooser.showSaveDialog(null);
	}
}
