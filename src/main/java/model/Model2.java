/*
 * Holds the editor's shared state as JavaFX properties and moves projects and single indexes
 * between memory and disk. One instance is created lazily through getInstance. It first reads
 * key=value settings from ./setting.ini, then installs listeners: replacing the project clears the
 * saved flag and the edit mode, and leaving the INDEXES edit mode resets the edit option to 0.
 * Saving writes DataType-tagged records through an ObjectOutputStream to a sibling ".temp" file,
 * then zips that file as a single entry. Opening unzips the first entry to the same ".temp" path
 * and dispatches on each record's code.
 */
package model;

import enums.DataType;
import enums.EditMode;
import enums.PreviewMode;
import enums.SettingParameters;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;

import model.utility.ColorUtility;
import model.utility.ImageUtility;

/**
 * The project and index file methods catch their own I/O errors, set a status message and return.
 * Callers get no exception and must read the status message or the project property to learn the
 * outcome.
 */
public class Model2 {

	// プロジェクト　プロパティ　ここから
	/**
	 * プロジェクトプロパティ
	 */
	private final ObjectProperty<SFXProject> project = new SimpleObjectProperty<>(null);

	/**
	 * プロジェクトプロパティ
	 */
	public final ObjectProperty<SFXProject> ProjectProperty() {
		return this.project;
	}

	/**
	 * プロジェクトプロパティを取得します。
	 *
	 * @return プロジェクトプロパティ
	 */
	public final SFXProject getProject() {
		return this.ProjectProperty().get();
	}

	/**
	 * プロジェクトプロパティを設定します。
	 *
	 * @param project プロジェクトプロパティ
	 */
	public final void setProject(final SFXProject project) {
		this.ProjectProperty().set(project);
	}
	// プロジェクトプロパティ　ここまで

	// プレビューイメージプロパティ　ここから
	/**
	 * プレビューイメージプロパティ
	 */
	private final ObjectProperty<Image> previewImage = new SimpleObjectProperty<>(null);

	/**
	 * プレビューイメージプロパティ
	 */
	public final ObjectProperty<Image> PreviewImageProperty() {
		return this.previewImage;
	}

	/**
	 * プレビューイメージプロパティを取得します。
	 *
	 * @return プレビューイメージプロパティ
	 */
	public final Image getPreviewImage() {
		return this.PreviewImageProperty().get();
	}

	/**
	 * プレビューイメージプロパティを設定します。
	 *
	 * @param preview プレビューイメージプロパティ
	 */
	public final void setPreviewImage(final Image preview) {
		this.PreviewImageProperty().set(preview);
	}
	// プレビューイメージプロパティ　ここまで

	// ズームプロパティ　ここから
	/**
	 * ズームプロパティ
	 */
	private final IntegerProperty zoom = new SimpleIntegerProperty(1);

	/**
	 * ズームプロパティ
	 */
	public final IntegerProperty ZoomProperty() {
		return this.zoom;
	}

	/**
	 * ズームプロパティを取得します。
	 *
	 * @return ズームプロパティ
	 */
	public final int getZoom() {
		return this.ZoomProperty().get();
	}

	/**
	 * ズームプロパティを設定します。
	 *
	 * @param zoom ズームプロパティ
	 */
	public final void setZoom(final int zoom) {
		this.ZoomProperty().set(zoom);
	}
	// ズームプロパティ　ここまで

	// 横スクロールバー位置プロパティ　ここから
	/**
	 * 横スクロールバー位置プロパティ
	 */
	private final DoubleProperty hScrollPos = new SimpleDoubleProperty(0.0);

	/**
	 * 横スクロールバー位置プロパティ
	 */
	public final DoubleProperty HScrollPosProperty() {
		return this.hScrollPos;
	}

	/**
	 * 横スクロールバー位置プロパティを取得します。
	 *
	 * @return 横スクロールバー位置プロパティ
	 */
	public final double getHScrollPos() {
		return this.HScrollPosProperty().get();
	}

	/**
	 * 横スクロールバー位置プロパティを設定します。
	 *
	 * @param hScrollPos 横スクロールバー位置プロパティ
	 */
	public final void setHScrollPos(final double hScrollPos) {
		this.HScrollPosProperty().set(hScrollPos);
	}
	// 横スクロールバー位置プロパティ　ここまで

	// 縦スクロールバー位置プロパティ　ここから
	/**
	 * 縦スクロールバー位置プロパティ
	 */
	private final DoubleProperty vScrollPos = new SimpleDoubleProperty(0.0);

	/**
	 * 縦スクロールバー位置プロパティ
	 */
	public final DoubleProperty VScrollPosProperty() {
		return this.vScrollPos;
	}

	/**
	 * 縦スクロールバー位置プロパティを取得します。
	 *
	 * @return 縦スクロールバー位置プロパティ
	 */
	public final double getVScrollPos() {
		return this.VScrollPosProperty().get();
	}

	/**
	 * 縦スクロールバー位置プロパティを設定します。
	 *
	 * @param vScrollPos 縦スクロールバー位置プロパティ
	 */
	public final void setVScrollPos(final double vScrollPos) {
		this.VScrollPosProperty().set(vScrollPos);
	}
	// 縦スクロールバー位置プロパティ　ここまで

	// 編集モードプロパティ　ここから
	/**
	 * 編集モードプロパティ
	 */
	private final ObjectProperty<EditMode> editMode = new SimpleObjectProperty<>(null);

	/**
	 * 編集モードプロパティ
	 */
	public final ObjectProperty<EditMode> EditModeProperty() {
		return this.editMode;
	}

	/**
	 * 編集モードプロパティを取得します。
	 *
	 * @return 編集モードプロパティ
	 */
	public final EditMode getEditMode() {
		return this.EditModeProperty().get();
	}

	/**
	 * 編集モードプロパティを設定します。
	 *
	 * @param mode 編集モードプロパティ
	 */
	public final void setEditMode(final EditMode mode) {
		this.EditModeProperty().set(mode);
	}
	// 編集モードプロパティ　ここまで

	// 編集オプション(対象となるレイヤーの番号)プロパティ　ここから
	/**
	 * 編集オプションプロパティ
	 */
	private final IntegerProperty editOption = new SimpleIntegerProperty(0);

	/**
	 * 編集オプションプロパティ
	 */
	public final IntegerProperty EditOptionProperty() {
		return this.editOption;
	}

	/**
	 * 編集オプションプロパティを取得します。
	 *
	 * @return 編集オプションプロパティ
	 */
	public final int getEditOption() {
		return this.EditOptionProperty().get();
	}

	/**
	 * 編集オプションプロパティを設定します。
	 *
	 * @param option 編集オプションプロパティ
	 */
	public final void setEditOption(final int option) {
		this.EditOptionProperty().set(option);
	}
	// 編集オプションプロパティ　ここまで

	// ステータスメッセージプロパティ　ここから
	/**
	 * ステータスメッセージプロパティ
	 */
	private final StringProperty statusMessage = new SimpleStringProperty(null);

	/**
	 * ステータスメッセージプロパティ
	 */
	public final StringProperty StatusMessageProperty() {
		return this.statusMessage;
	}

	/**
	 * ステータスメッセージプロパティを設定します。
	 *
	 * @param message ステータスメッセージ
	 */
	public final void setStatusMessage(final String message) {
		this.StatusMessageProperty().set(message);
	}
	// ステータスメッセージプロパティ　ここまで

	// 編集プレビューモードプロパティ　ここから
	/**
	 * 編集プレビューモードプロパティ
	 */
	private final ObjectProperty<PreviewMode> previewMode = new SimpleObjectProperty<>(PreviewMode.REALINDEX);

	/**
	 * 編集プレビューモードプロパティ
	 */
	public final ObjectProperty<PreviewMode> PreviewModeProperty() {
		return this.previewMode;
	}

	/**
	 * 編集プレビューモードプロパティを取得します。
	 *
	 * @return 編集プレビューモードプロパティ
	 */
	public final PreviewMode getPreviewMode() {
		return this.PreviewModeProperty().get();
	}

	/**
	 * 編集プレビューモードプロパティを設定します。
	 *
	 * @param previewMode 編集プレビューモードプロパティ
	 */
	public final void setPreviewMode(final PreviewMode previewMode) {
		this.PreviewModeProperty().set(previewMode);
	}
	// 編集プレビューモードプロパティ　ここまで

	/**
	 * セーブ済み　フラグ
	 */
	public boolean saved = false;


	/**
	 * 設定ファイルから読み込んだの設定内容を格納します。
	 */
	private final Map<String, String> settings = new TreeMap<>();

	/**
	 * このクラスの唯一のオブジェクトです。
	 */
	private static Model2 instance = null;

	/**
	 * 設定値プロパティを取得します。
	 *
	 * @param key 設定キー
	 * @return 設定値
	 */
	public final String getSettingProperty(final String key) {
		// Returns null for any key not read from setting.ini, so callers must handle a missing
		// setting themselves.
		if (this.settings.containsKey(key)) {
			return this.settings.get(key);
		}
		return null;
	}

	/**
	 * このクラスの唯一のインスタンスを取得します。
	 *
	 * @return このクラスのインスタンス
	 */
	public static Model2 getInstance() {
		// Created on the first call and reused afterward. The constructor reads setting.ini and
		// sets the status message, so that work happens once, on first access.
		if (Model2.instance == null) {
			Model2.instance = new Model2();
		}

		return Model2.instance;
	}

	/**
	 * コンストラクタ
	 */
	private Model2() {
		//-----------------------------------------------------
		// 設定ファイルの読み込み
		//-----------------------------------------------------
		try (FileReader fr = new FileReader(new File("./setting.ini"))) {
			// Each non-comment line is split on "=" and kept only when it gives exactly two parts.
			// "zoom=2" is stored, but "a=b=c" (three parts) and "key=" (one part, because split
			// drops trailing empty strings) are skipped.
			try (BufferedReader br = new BufferedReader(fr)) {
				while (br.ready()) {
					String strRead = br.readLine();

					// Lines starting with "#" are comments in the settings file and are never
					// stored.
					if (strRead.startsWith("#")) {
						continue;
					}

					String[] splitStream = strRead.split("=");
					if (splitStream.length == 2) {
						this.settings.put(splitStream[0], splitStream[1]);
					}
				}
				this.setStatusMessage("iniファイルを読み込みました。");
			}
		} catch (FileNotFoundException e) {
			// When setting.ini is missing, one line per SettingParameters constant is written with
			// its initial value. The settings map is not filled from those values in this run, so
			// getSettingProperty returns null until the file is read on a later start.
			try (FileWriter fw = new FileWriter(new File("./setting.ini"))) {
				try (BufferedWriter bw = new BufferedWriter(fw)) {
					for (SettingParameters output : SettingParameters.values()) {
						bw.write(output.getKey() + "=" + output.getInitialValue());
						bw.newLine();
					}
					this.setStatusMessage("iniファイルが見つからなかったため、生成しました。以降、初期設定を変更することができます。");
				}
			} catch (IOException e2) {
				this.setStatusMessage("iniファイルの生成に失敗しました....");
			}
		} catch (IOException e) {
			// Any other read failure leaves the settings map partly or wholly empty and only
			// reports through the status message.
			this.setStatusMessage("ファイルI/Oに失敗しました....");
		}

		//-----------------------------------------------------
		// プロパティの変更を監視する
		//-----------------------------------------------------
		// プロジェクト設定処理
		this.ProjectProperty().addListener((evt) -> {
			// プロジェクトが替わった場合は未保存に戻す。
			this.saved = false;
			// This is an invalidation listener, and calling getProject here revalidates the
			// property so later changes fire it again. Every replacement, including reopening or
			// replacing an index, resets saved to false.
			if (this.getProject() == null) {
				// プロジェクトがクローズした場合は編集モードとプレビュー画像を
				// 初期状態に戻す。
				this.setEditMode(null);
				// Closing clears the preview mode to null. The open branch below restores
				// REALINDEX only when the mode is null, so a mode chosen before a project
				// replacement is kept.
				this.setPreviewImage(null);
				this.setPreviewMode(null);

			} else {
				// プロジェクトがオープンされた場合は、編集モードは無効。
				this.setEditMode(null);
				// The new project always starts on the first index. setEditMode(null) above
				// already triggers the edit-mode listener, which also sets this to 0.
				this.setEditOption(0);
				if (this.getPreviewMode() == null) this.setPreviewMode(PreviewMode.REALINDEX);
			}
		});

		// 編集モードの設定処理
		this.EditModeProperty().addListener((evt) -> {
			// Any mode other than INDEXES, null included, resets the option to 0. The option holds
			// a layer number only while INDEXES is active.
			if (this.getEditMode() != EditMode.INDEXES) {
				this.setEditOption(0);
			}
		});
	}

	/**
	 * プロジェクトを生成します。
	 * ベースとなるイメージファイルを開きます。
	 *
	 * @param defFile ベースファイル。
	 */
	public void openDefImageFile(File defFile) {
		// ファイルを読み込む。
		Image defImage = new Image(defFile.toURI().toString());

		// 各レイヤーを生成します。
		setProject(new SFXProject(defImage));
		// The model's preview image is a separate property, so it must be copied from the new
		// project after each replacement.
		setPreviewImage(getProject().getPreviewImage());
	}

	/**
	 * 色レイヤーへ設定する画像ファイルを読み込みます。
	 *
	 * @param paintFile ペイントイメージ
	 */
	public void openPaintImageFile(File paintFile) {
		// ファイルを読み込みます。
		Image paintImage = new Image(paintFile.toURI().toString());

		// 画像サイズをチェックし、問題なければプロジェクトの再生成を実施。
		DefinitionLayers layers = project.get().getDefinitionLayers();
		// If the paint image's size differs from the definition layers' size, nothing changes and
		// no status message is set. A 640x480 paint image over 640x480 layers rebuilds the project
		// with the existing layers.
		if((layers.width == paintImage.getWidth())
			&& (layers.height == paintImage.getHeight())) {
			setProject(new SFXProject(
					project.get().getDefinitionLayers(),
					paintImage));
			setPreviewImage(getProject().getPreviewImage());
		}
	}

	/**
	 * プロジェクトファイルを読み込みます。
	 * ファイルを読み込み、Modelの状態を更新します。
	 *
	 * @param projectFile 読み込むファイル
	 */
	public void openProjectFile(File projectFile) {
		// プロジェクトファイルと同じ場所にテンポラリファイルを作成する。
		File tempFile = new File(projectFile.toString() + ".temp");

		// 圧縮ファイルを解凍する処理
		try (FileInputStream fis = new FileInputStream(projectFile)) {
			// Only the first zip entry is extracted, and a file with no entries is reported as
			// unreadable.
			try (ZipInputStream zis = new ZipInputStream(fis)) {
				try (FileOutputStream fos = new FileOutputStream(tempFile)) {
					// 次のデータ
					if (zis.getNextEntry() == null) throw new IOException("No entry in " + projectFile);

					// Copies the entry in 256-byte chunks. The length check skips the -1 returned
					// once the entry is exhausted.
					while (zis.available() > 0) {
						byte[] data = new byte[256];
						int length = zis.read(data);

						if (length > 0) {
							fos.write(data, 0, length);
						}
					}

					// 現在のデータを閉じる。
					zis.closeEntry();
				}
			}
		} catch (FileNotFoundException fnfe) {
			Model2.getInstance().setStatusMessage("開くファイルが見つかりません。");
			return;
		} catch (IOException ioe) {
			Model2.getInstance().setStatusMessage("ファイルを開けません。");
			return;
		}

		// The second stage reads the extracted temp file as a sequence of records. Each record
		// starts with an int DataType code, and unknown codes are ignored without consuming their
		// payload.
		try (FileInputStream fis = new FileInputStream(tempFile)) {
			try (ObjectInputStream ois = new ObjectInputStream(fis)) {
				// データ変換用の一時データ群

				SFXProject project = null;
				// Filled by the DEFLAYERS record. The code after the loop assumes that record was
				// present.
				DefinitionLayers layers = null;
				List<DefinitionIndex> indexes = new ArrayList<>();
				// Set by PROJECTBASE and passed to each index. A file must therefore start with
				// PROJECTBASE before any DEFLAYERS or INDEXLAYER record, since DEFLAYERS also
				// dereferences project.
				int width = 0;
				int height = 0;

				int[] mappedIndex = null;
				int[] mappedSpecialColor = null;
				int[] mappedUneditable = null;
				double[] mappedShadow = null;
				double[] mappedBrightness = null;

				while (ois.available() > 0) {

					int code = ois.readInt();

					if (code == DataType.PROJECTBASE.code) {
						width = ois.readInt();
						height = ois.readInt();
						// Rejects sizes the file cannot hold: the color array alone needs four
						// bytes per pixel. For 100x100 the temp file must be at least 40000 bytes,
						// or the read stops before any large array is allocated.
						if (checkedArea(width, height) > tempFile.length() / Integer.BYTES) {
							throw new IOException("Project size exceeds file content: " + width + "x" + height);
						}
						// This project only carries the dimensions used by the following records.
						// The project finally installed is built from layers below.
						project = new SFXProject(width, height);

					} else if (code == DataType.DEFLAYERS.code) {
						// ベースの色の段階
						int[] colordata = new int[project.width * project.height];
						// The DEFLAYERS payload is read in exactly the order saveProjectFile
						// writes it: the color ints, four effect settings plus a flag, then five
						// per-pixel mapping arrays (three int, two double).
						for (int i = 0; i < colordata.length; i++) {
							colordata[i] = ois.readInt();
						}

						double shadowStrength = ois.readDouble();
						double brightnessStrength = ois.readDouble();
						int brightnessColor = ois.readInt();
						double blurStrength = ois.readDouble();
						boolean blurSpecialColor = ois.readBoolean();

						// The effect settings are read into locals first because they precede the
						// mapping arrays in the stream but are applied to layers, which is built
						// from the color data.
						layers = new DefinitionLayers(
								project.width, project.height, colordata);
						layers.shadowstrength.set(shadowStrength);
						layers.brightnessStrength.set(brightnessStrength);
						layers.brightnessColorArgb.set(brightnessColor);
						layers.blurStrength.set(blurStrength);
						layers.blurSpecialColor.set(blurSpecialColor);

						// イメージマッピングの段階
						mappedIndex = new int[project.width * project.height];
						for (int i = 0; i < mappedIndex.length; i++) {
							mappedIndex[i] = ois.readInt();
						}

						mappedSpecialColor = new int[project.width * project.height];
						for (int i = 0; i < mappedSpecialColor.length; i++) {
							mappedSpecialColor[i] = ois.readInt();
						}

						mappedUneditable = new int[project.width * project.height];
						for (int i = 0; i < mappedUneditable.length; i++) {
							mappedUneditable[i] = ois.readInt();
						}

						mappedShadow = new double[project.width * project.height];
						for (int i = 0; i < mappedShadow.length; i++) {
							mappedShadow[i] = ois.readDouble();
						}

						mappedBrightness = new double[project.width * project.height];
						for (int i = 0; i < mappedBrightness.length; i++) {
							mappedBrightness[i] = ois.readDouble();
						}

					} else if (code == DataType.INDEXLAYER.code) {
						// Indexes keep file order, which is the order of idxColor when the project
						// was saved.
						indexes.add(readIndexInformation(ois, width, height));

					} else if (code == DataType.TEXTURELAYER.code) {
						// テクスチャ情報は直前に読み込んだインデックスに属する
						DefinitionIndex index = indexes.get(indexes.size() - 1);
						// A texture record belongs to the index read just before it. A texture
						// record with no preceding index makes indexes.get(-1) throw
						// IndexOutOfBoundsException, which is not caught here.
						readTextureInformation(index, ois);
					}
				}

				System.out.println("Index count : " + indexes.size());
				// Mapping data is attached only after all records are read, so every index is
				// known when the per-pixel mappings are set.
				layers.setMappingData(
						indexes,
						mappedIndex,
						mappedSpecialColor,
						mappedUneditable, 
						mappedShadow,
						mappedBrightness);
				
				// Installing the project fires the project listener, resetting saved, the edit
				// mode and the edit option.
				setProject(new SFXProject(layers));
			}

		} catch (FileNotFoundException fnfe) {
			Model2.getInstance().setStatusMessage("開くファイルが見つかりません。");
			return;
		} catch (IOException ioe) {
			Model2.getInstance().setStatusMessage("ファイルを開けません。");
			return;
		}

		// テンポラリーファイルの削除
		tempFile.delete();
		// Reached only when both stages succeeded, after which the model's preview image is
		// refreshed from the new project.
		Model2.getInstance().setStatusMessage("ファイルを読み込みました。");
		Model2.getInstance().setPreviewImage(Model2.getInstance().getProject().getPreviewImage());
	}

	/**
	 * プロジェクトファイルを保存します。
	 * ファイルの出力処理を実行します。
	 *
	 * @param projectFile 保存先のファイル
	 */
	public void saveProjectFile(File projectFile) {
		// プロジェクトファイルと同じ場所にテンポラリファイルを作成する。
		File tempFile = new File(projectFile.toString() + ".temp");

		// 保存ファイルを作成する。
		try (FileOutputStream fos = new FileOutputStream(tempFile)) {
			// 内容を書き出すストリームを作成する。
			try (ObjectOutputStream oos = new ObjectOutputStream(fos)) {
				// 保存先データをキャプチャする。
				SFXProject pjt = project.get();

				// プロジェクトの基本情報
				oos.writeInt(DataType.PROJECTBASE.code);
				// The record layout here must stay in step with openProjectFile. Adding or
				// reordering a field needs the same change in both methods, or older files will be
				// misread.
				oos.writeInt(pjt.width);
				oos.writeInt(pjt.height);

				// 各種情報を保存していく。
				oos.writeInt(DataType.DEFLAYERS.code);

				// ベースの色の段階
				int[] colordata = pjt.getDefinitionLayers().color;
				// Writes one int per pixel. The reader allocates width*height entries, so this
				// array's length must equal that product.
				for (int i = 0; i < colordata.length; i++) {
					oos.writeInt(colordata[i]);
				}

				// 輝度・影の段階
				oos.writeDouble(pjt.getDefinitionLayers().shadowstrength.get());
				oos.writeDouble(pjt.getDefinitionLayers().brightnessStrength.get());
				oos.writeInt(pjt.getDefinitionLayers().brightnessColorArgb.get());
				oos.writeDouble(pjt.getDefinitionLayers().blurStrength.get());
				oos.writeBoolean(pjt.getDefinitionLayers().blurSpecialColor.get());

				// マッピングデータの段階
				for (int i = 0; i < pjt.width * pjt.height; i++) {
					oos.writeInt(pjt.getDefinitionLayers().getMappedIndex(i));
				}

				for (int i = 0; i < pjt.width * pjt.height; i++) {
					oos.writeInt(pjt.getDefinitionLayers().getMappedSpecialColor(i));
				}

				for (int i = 0; i < pjt.width * pjt.height; i++) {
					oos.writeInt(pjt.getDefinitionLayers().getMappedUneditable(i));
				}

				for (int i = 0; i < pjt.width * pjt.height; i++) {
					oos.writeDouble(pjt.getDefinitionLayers().getMappedShadow(i));
				}

				for (int i = 0; i < pjt.width * pjt.height; i++) {
					oos.writeDouble(pjt.getDefinitionLayers().getMappedBrightness(i));
				}

				// 各インデックスの情報
				for (int i = 0; i < pjt.getDefinitionLayers().idxColor.size(); i++) {
					// Each index is written as an INDEXLAYER record, followed by a TEXTURELAYER
					// record only when it has a texture image.
					DefinitionIndex index = pjt.getDefinitionLayers().idxColor.get(i);
					writeIndexInformation(oos, index);
				}
			}
		} catch (FileNotFoundException fnfe) {
			Model2.getInstance().setStatusMessage("保存ファイルが見つかりません。");
			return;
		} catch (IOException ioe) {
			Model2.getInstance().setStatusMessage("保存先に書き込めません。");
			return;
		}

		// 圧縮ファイルを作る処理
		try (FileOutputStream fos = new FileOutputStream(projectFile)) {
			// The zip's single entry holds the exact bytes of the temp file. openProjectFile
			// extracts that first entry regardless of its name.
			try (ZipOutputStream zos = new ZipOutputStream(fos)) {
				try (FileInputStream fis = new FileInputStream(tempFile)) {
					// 次のデータ
					zos.putNextEntry(new ZipEntry("project.dat"));

					while (fis.available() > 0) {
						byte[] data = new byte[256];
						int length = fis.read(data);
						zos.write(data, 0, length);
					}

					// 現在のデータを閉じる。
					zos.closeEntry();
				}
			}
		} catch (FileNotFoundException fnfe) {
			Model2.getInstance().setStatusMessage("保存ファイルが見つかりません。");
			return;
		} catch (IOException ioe) {
			Model2.getInstance().setStatusMessage("保存先に書き込めません。");
			return;
		}

		// テンポラリーファイルの削除
		tempFile.delete();

		// Saved is set only after both the temp file and the zip were written.
		this.saved = true;
		Model2.getInstance().setStatusMessage("ファイルを保存しました。");
	}

	/**
	 * Writes one INDEXLAYER record and, when a texture image exists, one TEXTURELAYER record. The
	 * byte order must match readIndexInformation and readTextureInformation.
	 */
	private void writeIndexInformation(ObjectOutputStream oos, DefinitionIndex index) throws IOException {
		// インデックスの種類ごとの情報
		oos.writeInt(DataType.INDEXLAYER.code);
		oos.writeUTF(index.name.get());
		// The raw index color is written, but readIndexInformation keeps only its hue, so the
		// stored ARGB value is not restored as written.
		oos.writeInt(index.indexArgb.get());
		oos.writeInt(index.colorArgb.get());
		oos.writeDouble(index.position1.get());
		oos.writeBoolean(index.usingColor2.get());
		oos.writeInt(index.color2Argb.get());
		oos.writeDouble(index.position2.get());
		oos.writeBoolean(index.usingColor3.get());
		oos.writeInt(index.color3Argb.get());
		oos.writeDouble(index.position3.get());
		oos.writeBoolean(index.blurMe.get());

		// テクスチャ画像で分岐する処理
		if(index.textureImage.get() == null) {
			// Without a texture image no TEXTURELAYER code is written. The reader then sees the
			// next index's code or the end of the stream.
			return;
		}

		// 各種情報を保存していく。
		oos.writeInt(DataType.TEXTURELAYER.code);

		// テクスチャイメージのデータ
		int textureWidth = index.textureWidth.get();
		int textureHeight = index.textureHeight.get();

		oos.writeInt(textureWidth);
		oos.writeInt(textureHeight);

		// The texture is written as textureWidth*textureHeight ints taken from the index's texture
		// data, not from the image pixels.
		for (int i = 0; i < textureWidth * textureHeight; i++) {
			oos.writeInt(index.getTextureData(i));
		}

		// インデックス連動アフィン行列情報
		oos.writeDouble(index.textureRotate.get());
		oos.writeDouble(index.textureZoomX.get());
		oos.writeDouble(index.textureZoomY.get());
		oos.writeDouble(index.textureRatio.get());
		oos.writeDouble(index.textureShearX.get());
		oos.writeDouble(index.textureShearY.get());
		oos.writeDouble(index.textureOffsetX.get());
		oos.writeDouble(index.textureOffsetY.get());
		oos.writeDouble(index.textureBrightness.get());
		oos.writeDouble(index.textureContrast.get());
		oos.writeDouble(index.textureSaturation.get());
	}

	/**
	 * プロジェクトファイルを閉じる。
	 */
	public void closeProjectFile() {
		// An unsaved project asks for confirmation. Answering NO or closing the dialog keeps the
		// project open.
		if (!this.saved) {
			Alert msgbox = new Alert(
					Alert.AlertType.CONFIRMATION,
					"保存していませんが閉じますか？",
					ButtonType.YES,
					ButtonType.NO);
			msgbox.showAndWait();
			if (msgbox.resultProperty().get() == ButtonType.YES) {
				setProject(null);
			}
		} else {
			setProject(null);
		}

		// プロジェクトを正常に閉じられた場合はステータスメッセージを表示する。
		if (this.getProject() == null) {
			// The project is null here only if it was closed, so a cancelled close sets no
			// message.
			this.setStatusMessage("プロジェクトを閉じました。");
		}
	}

	/**
	 * 完成イメージファイル(*.png)を保存します。
	 * ファイルの出力処理を実行し、引数のファイルを作成します。
	 *
	 * @param targetFile 保存先のファイル
	 */
	public void writeCompleteImageFile(File targetFile) {
		// 保存先データをキャプチャする。
		SFXProject project = Model2.getInstance().getProject();
		// Switching the shared preview mode is a side effect that stays after return. The image is
		// fetched only after the mode is set.
		if (project == null)
			return;

		// エクスポートプレビューに設定する。
		Model2.getInstance().setPreviewMode(PreviewMode.EXPORTPREVIEW);

		// プレビューイメージを取得する。
		Image combinedImage = project.getPreviewImage();

		// ファイルへ保存する。
		if (ImageUtility.saveAsPNG24Image(combinedImage, targetFile)) {
			Model2.getInstance().setStatusMessage("ファイルを保存しました。");
		} else {
			Model2.getInstance().setStatusMessage("ファイルの生成に失敗しました。");
		}
	}

	/**
	 * ペイントイメージファイル(*.png)を保存します。
	 *
	 * @param targetFile 保存先のファイル
	 * @return ファイルの保存に成功した場合にはtrue。
	 */
	public boolean writePaintImageFile(File targetFile) {
		// 保存先データをキャプチャする。
		SFXProject project = Model2.getInstance().getProject();
		// Returns false with no message when no project is open. The preview mode is left as
		// INDEXMAP after the call.
		if (project == null)
			return false;

		// インデックスマップ表示に設定する。
		Model2.getInstance().setPreviewMode(PreviewMode.INDEXMAP);

		// プレビューイメージを取得する。
		Image paintImage = project.getPreviewImage();

		// ファイルへ保存する。
		boolean result = ImageUtility.saveAsPNG24Image(paintImage, targetFile);
		// A successful paint image export also counts as saved, so closeProjectFile will not ask
		// for confirmation afterward.
		if (result) Model2.getInstance().saved = true;
		return result;
	}

	/**
	 * インデックス　ファイルを保存します。
	 * ファイルの出力処理を実行します。
	 *
	 * @param targetFile 保存先のファイル
	 */
	public void saveIndexFile(File targetFile) {
		// 保存先ファイルと同じ場所にテンポラリファイルを作成する。
		File tempFile = new File(targetFile.toString() + ".temp");

		// 保存ファイルを作成する。
		try (FileOutputStream fos = new FileOutputStream(tempFile)) {
			// 内容を書き出すストリームを作成する。
			try (ObjectOutputStream oos = new ObjectOutputStream(fos)) {
				// 保存先データをキャプチャする。
				SFXProject project = this.getProject();

				// 保存対象のインデックス
				DefinitionIndex index = project.getDefinitionLayers().idxColor.get(this.EditOptionProperty().get());

				// インデックスの保存を行う
				this.writeIndexInformation(oos, index);
			}
		} catch (FileNotFoundException fnfe) {
			// Only the index selected by the edit option is written, in the same record format
			// used inside project files.
			Model2.getInstance().setStatusMessage("保存ファイルが見つかりません。");
			return;
		} catch (IOException ioe) {
			Model2.getInstance().setStatusMessage("保存先に書き込めません。");
			return;
		}

		// 圧縮ファイルを作る処理
		try (FileOutputStream fos = new FileOutputStream(targetFile)) {
			try (ZipOutputStream zos = new ZipOutputStream(fos)) {
				try (FileInputStream fis = new FileInputStream(tempFile)) {
					// 次のデータ
					zos.putNextEntry(new ZipEntry("project.dat"));

					// The index file uses the same single-entry zip layout as a project file, and
					// its entry is also named "project.dat".
					while (fis.available() > 0) {
						byte[] data = new byte[256];
						int length = fis.read(data);
						zos.write(data, 0, length);
					}

					// 現在のデータを閉じる。
					zos.closeEntry();
				}
			}
		} catch (FileNotFoundException fnfe) {
			Model2.getInstance().setStatusMessage("保存ファイルが見つかりません。");
			return;
		} catch (IOException ioe) {
			Model2.getInstance().setStatusMessage("保存先に書き込めません。");
			return;
		}

		// テンポラリーファイルの削除
		tempFile.delete();

		Model2.getInstance().setStatusMessage("ファイルを保存しました。");
	}

	/**
	 * インデックス　ファイルを読み込みます。
	 * 読み込んだインデックスで編集中のインデックスを置き換えます。
	 *
	 * @param targetFile 読み込むファイル
	 */
	public void openIndexFile(File targetFile) {
		// 読み込むファイルと同じ場所にテンポラリファイルを作成する。
		File tempFile = new File(targetFile.toString() + ".temp");

		// 圧縮ファイルを解凍する処理
		try (FileInputStream fis = new FileInputStream(targetFile)) {
			// Index files are extracted exactly as project files are: first entry only, in
			// 256-byte chunks.
			try (ZipInputStream zis = new ZipInputStream(fis)) {
				try (FileOutputStream fos = new FileOutputStream(tempFile)) {
					// 次のデータ
					if (zis.getNextEntry() == null) throw new IOException("No entry in " + targetFile);

					while (zis.available() > 0) {
						byte[] data = new byte[256];
						int length = zis.read(data);

						if (length > 0) {
							fos.write(data, 0, length);
						}
					}

					// 現在のデータを閉じる。
					zis.closeEntry();
				}
			}
		} catch (FileNotFoundException fnfe) {
			Model2.getInstance().setStatusMessage("開くファイルが見つかりません。");
			return;
		} catch (IOException ioe) {
			Model2.getInstance().setStatusMessage("ファイルを開けません。");
			return;
		}

		// Needs an open project, because the index is sized to the project's dimensions and
		// replaces one of its layers.
		try (FileInputStream fis = new FileInputStream(tempFile)) {
			try (ObjectInputStream ois = new ObjectInputStream(fis)) {
				// 読み込んだインデックスを格納する。
				DefinitionLayers layers = this.getProject().getDefinitionLayers();

				// データ変換用の一時クラス
				DefinitionIndex index = null;

				// If the file holds several INDEXLAYER records, each overwrites index and only the
				// last is kept. A TEXTURELAYER record attaches to the most recent one.
				while (ois.available() > 0) {

					int code = ois.readInt();

					if (code == DataType.INDEXLAYER.code) {
						SFXProject project = this.getProject();
						index = readIndexInformation(ois, project.width, project.height);

					} else if (code == DataType.TEXTURELAYER.code) {
						readTextureInformation(index, ois);
					}
				}

				// インデックスデータの上書き処理
				layers.replaceIndex(getEditOption(), index);
				// replaceIndex must run before setProject, since the project listener resets the
				// edit option to 0. Running setProject first would replace index 0 instead of the
				// selected one.
				this.setProject(new SFXProject(layers));
			}

		} catch (FileNotFoundException fnfe) {
			Model2.getInstance().setStatusMessage("開くファイルが見つかりません。");
			return;
		} catch (IOException ioe) {
			Model2.getInstance().setStatusMessage("ファイルを開けません。");
			return;
		}

		// テンポラリーファイルの削除
		tempFile.delete();

		// The refreshed preview reflects the replaced index in the rebuilt project.
		Model2.getInstance().setStatusMessage("ファイルを読み込みました。");
		Model2.getInstance().setPreviewImage(Model2.getInstance().getProject().getPreviewImage());
	}

	/**
	 * Reads the INDEXLAYER payload after its code has been consumed by the caller. width and
	 * height size the new index to its project.
	 */
	private DefinitionIndex readIndexInformation(
			ObjectInputStream ois,
			int width, int height) throws IOException {

		String name = ois.readUTF();
		int indexArgb = ois.readInt();
		int colorArgb = ois.readInt();
		// Only the hue in degrees of the stored index color is passed on, together with 0.0, to
		// the DefinitionIndex constructor.
		double hueDegree = ColorUtility.toColor(indexArgb).getHue();
		DefinitionIndex index = new DefinitionIndex(
				name, width, height,
				colorArgb,
				hueDegree,
				0.0);

		// The remaining fields are read in the order writeIndexInformation writes them, starting
		// with position1.
		index.position1.set(ois.readDouble());
		index.usingColor2.set(ois.readBoolean());
		index.color2Argb.set(ois.readInt());
		index.position2.set(ois.readDouble());
		index.usingColor3.set(ois.readBoolean());
		index.color3Argb.set(ois.readInt());
		index.position3.set(ois.readDouble());
		index.blurMe.set(ois.readBoolean());
		return index;
	}

	/**
	 * テクスチャの読み込み処理を実施し、既存のインデックスにマージします。
	 * @param index 既存のインデックス
	 * @param ois 読み込み元ストリーム
	 * @throws IOException 読み込みに失敗した場合
	 */
	private void readTextureInformation(DefinitionIndex index, ObjectInputStream ois) throws IOException {
		int textureWidth = ois.readInt();
		int textureHeight = ois.readInt();
		// The texture size is validated before allocation, so a negative or overflowing size fails
		// as an IOException instead of a runtime error.
		int[] textureData = new int[checkedArea(textureWidth, textureHeight)];

		for (int i = 0; i < textureData.length; i++) {
			textureData[i] = ois.readInt();
		}

		// The same pixel array builds the texture image and is also stored as the index's texture
		// data.
		Image textureImage = ImageUtility.toImage(textureWidth, textureHeight, textureData);
		index.textureWidth.set(textureWidth);
		index.textureHeight.set(textureHeight);
		index.textureImage.set(textureImage);
		index.setTextureData(textureWidth, textureHeight, textureData);

		// インデックス連動アフィン行列情報
		index.textureRotate.set(ois.readDouble());
		index.textureZoomX.set(ois.readDouble());
		index.textureZoomY.set(ois.readDouble());
		index.textureRatio.set(ois.readDouble());
		index.textureShearX.set(ois.readDouble());
		index.textureShearY.set(ois.readDouble());
		index.textureOffsetX.set(ois.readDouble());
		index.textureOffsetY.set(ois.readDouble());
		index.textureBrightness.set(ois.readDouble());
		index.textureContrast.set(ois.readDouble());
		index.textureSaturation.set(ois.readDouble());

		// テクスチャの内容を編集した結果にあわせる。
		index.applyTexture();
	}

	/**
	 * 幅と高さから画素数を求めます。
	 * @param width 幅
	 * @param height 高さ
	 * @return 画素数
	 * @throws IOException サイズが不正な場合
	 */
	private static int checkedArea(int width, int height) throws IOException {
		// Zero is allowed and gives an area of 0, so a 0x5 texture reads no pixel ints.
		if (width < 0 || height < 0) {
			throw new IOException("Invalid size: " + width + "x" + height);
		}
		try {
			// multiplyExact throws on int overflow. For example, 65536x65536 exceeds
			// Integer.MAX_VALUE and is turned into an IOException, which the file methods report
			// as an unreadable file.
			return Math.multiplyExact(width, height);
		} catch (ArithmeticException e) {
			throw new IOException("Invalid size: " + width + "x" + height, e);
		}
	}
}
