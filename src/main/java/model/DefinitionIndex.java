/*
 * Holds the paint settings of one index region: a colour gradient of one to three stops over
 * shade, and an optional texture tiled and transformed across the project. getColorArgb combines
 * them per pixel, taking the gradient colour at the given shade and blending in the texture
 * colour, darkened by the same shade, in the proportion textureRatio. Texture pixels come from
 * setTextureData and are laid out per project pixel by applyTexture, whose cached result reflects
 * the texture properties only as they stood when it last ran. isInRange decides by hue whether a
 * colour belongs to this index.
 */
package model;

import java.util.Map;
import java.util.TreeMap;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Point2D;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.scene.transform.Affine;
import javafx.scene.transform.NonInvertibleTransformException;

import model.utility.ColorUtility;

/**
 * 定義イメージの塗装可能な領域(インデックス)の1つと、その塗装方法を表します。
 */
public class DefinitionIndex {

	/**
	 * Opaque black, the colour that shade darkens toward.
	 */
	private static final int BLACK = 0xFF000000;

	// インデックスの名前と色
	public final StringProperty name;
	/**
	 * Fully saturated, full-brightness colour of the index's hue, used as its colour in INDEXMAP
	 * previews.
	 */
	public final IntegerProperty indexArgb;
	public final IntegerProperty colorArgb;
	/**
	 * Positions are the shade values, 0 to 1, at which each gradient stop sits; with the defaults,
	 * enabling both extra colours runs white at shade 0 to colour 1 at 0.5 to black at 1.0.
	 */
	public final DoubleProperty position1 = new SimpleDoubleProperty(0.5);
	public final BooleanProperty usingColor2 = new SimpleBooleanProperty(false);
	public final IntegerProperty color2Argb = new SimpleIntegerProperty(BLACK);
	public final DoubleProperty position2 = new SimpleDoubleProperty(1.0);
	public final BooleanProperty usingColor3 = new SimpleBooleanProperty(false);
	public final IntegerProperty color3Argb = new SimpleIntegerProperty(0xFFFFFFFF);
	public final DoubleProperty position3 = new SimpleDoubleProperty(0.0);
	public final BooleanProperty blurMe = new SimpleBooleanProperty(true);

	// テクスチャ(位置と大きさはテクスチャの幅・高さに対する割合)
	public final ObjectProperty<Image> textureImage = new SimpleObjectProperty<>(null);
	public final IntegerProperty textureWidth = new SimpleIntegerProperty(0);
	public final IntegerProperty textureHeight = new SimpleIntegerProperty(0);
	public final DoubleProperty textureRotate = new SimpleDoubleProperty(0.0);
	public final DoubleProperty textureZoomX = new SimpleDoubleProperty(1.0);
	public final DoubleProperty textureZoomY = new SimpleDoubleProperty(1.0);
	public final DoubleProperty textureShearX = new SimpleDoubleProperty(0.0);
	public final DoubleProperty textureShearY = new SimpleDoubleProperty(0.0);
	public final DoubleProperty textureOffsetX = new SimpleDoubleProperty(0.0);
	public final DoubleProperty textureOffsetY = new SimpleDoubleProperty(0.0);
	public final DoubleProperty textureBrightness = new SimpleDoubleProperty(0.0);
	public final DoubleProperty textureContrast = new SimpleDoubleProperty(0.0);
	public final DoubleProperty textureSaturation = new SimpleDoubleProperty(0.0);
	/**
	 * Texture weight in the final mix: 0 keeps the pure gradient and 1 the pure texture.
	 */
	public final DoubleProperty textureRatio = new SimpleDoubleProperty(0.0);

	/**
	 * プロジェクトの幅と高さ
	 */
	private final int width;
	private final int height;

	/**
	 * このインデックスの色相と、同じインデックスとみなす色相の幅(度)
	 */
	private final double hueDegree;
	/**
	 * Checked as the largest circular hue distance on either side, so a range of 10 around hue 100
	 * accepts hues 90 through 110.
	 */
	private final double allowRange;

	/**
	 * テクスチャの画素
	 */
	private int[] textureData = new int[0];

	/**
	 * プロジェクトの各画素に配置したテクスチャの色(未配置の場合はnull)
	 */
	private int[] appliedTexture = null;

	/**
	 * コンストラクタ
	 *
	 * @param name 名前
	 * @param width プロジェクトの幅
	 * @param height プロジェクトの高さ
	 * @param colorArgb 1色目
	 * @param hueDegree 色相
	 * @param allowRange 同じインデックスとみなす色相の幅
	 */
	public DefinitionIndex(String name, int width, int height, int colorArgb, double hueDegree, double allowRange) {
		this.name = new SimpleStringProperty(name);
		// For example hue 120 gives 0xFF00FF00.
		this.indexArgb = new SimpleIntegerProperty(ColorUtility.toArgb(Color.hsb(hueDegree, 1.0, 1.0)));
		this.colorArgb = new SimpleIntegerProperty(colorArgb);
		this.width = width;
		this.height = height;
		this.hueDegree = hueDegree;
		this.allowRange = allowRange;
	}

	/**
	 * 色相がこのインデックスの範囲内か判定します。
	 *
	 * @param hue 色相
	 * @return 範囲内の場合にはtrue。
	 */
	boolean isInRange(double hue) {
		// The distance wraps round the colour circle: a hue of 350 against 10 gives 340, and the
		// shorter way round, 20, is compared with the range.
		double distance = Math.abs(hue - this.hueDegree) % 360.0;
		return Math.min(distance, 360.0 - distance) <= this.allowRange;
	}

	public void setTextureData(int width, int height, int[] argb) {
		this.textureWidth.set(width);
		this.textureHeight.set(height);
		// The array is stored as given and is read row by row as texY * width + texX, so its
		// length must be at least width times height.
		this.textureData = argb;
	}

	public int getTextureData(int i) {
		return this.textureData[i];
	}

	/**
	 * テクスチャを繰り返し並べ、ずらし・拡大・せん断・回転(中心が基準)と
	 * 明るさ・コントラスト・彩度の調整をしてプロジェクトの各画素に配置します。
	 */
	public void applyTexture() {
		int texWidth = this.textureWidth.get();
		int texHeight = this.textureHeight.get();
		Affine affine = new Affine();
		// Appended steps apply to a point in reverse order: translate by the offset, then scale,
		// shear and rotate about the project centre; an offset of 0.5 on a 64-wide texture shifts
		// it by 32 pixels.
		affine.appendRotation(this.textureRotate.get(), this.width / 2.0, this.height / 2.0);
		affine.appendShear(this.textureShearX.get(), this.textureShearY.get(), this.width / 2.0, this.height / 2.0);
		affine.appendScale(this.textureZoomX.get(), this.textureZoomY.get(), this.width / 2.0, this.height / 2.0);
		affine.appendTranslation(this.textureOffsetX.get() * texWidth, this.textureOffsetY.get() * texHeight);

		Affine inverse;
		try {
			// The inverse maps each project pixel back into texture space; when it is singular,
			// for instance at zoom 0, appliedTexture is cleared and getColorArgb falls back to the
			// gradient alone.
			inverse = affine.createInverse();
		} catch (NonInvertibleTransformException e) {
			// 拡大率が0の場合などは配置できない。
			this.appliedTexture = null;
			return;
		}

		// Colour adjustment runs once per texel rather than once per project pixel.
		int[] adjusted = new int[this.textureData.length];
		for (int i = 0; i < adjusted.length; i++) {
			adjusted[i] = adjustTexel(this.textureData[i]);
		}

		this.appliedTexture = new int[this.width * this.height];
		for (int y = 0; y < this.height; y++) {
			for (int x = 0; x < this.width; x++) {
				// Sampling at the pixel centre and wrapping with floorMod tiles the texture in
				// every direction, so x = -1 on a 64-wide texture reads column 63; texture width
				// and height must be positive, as floorMod by zero throws ArithmeticException.
				Point2D point = inverse.transform(x + 0.5, y + 0.5);
				int texX = Math.floorMod((int) Math.floor(point.getX()), texWidth);
				int texY = Math.floorMod((int) Math.floor(point.getY()), texHeight);
				this.appliedTexture[y * this.width + x] = adjusted[texY * texWidth + texX];
			}
		}
	}

	/**
	 * テクスチャの1画素の明るさ・コントラスト・彩度を調整します。
	 */
	private int adjustTexel(int argb) {
		// Saturation and brightness act as factors of 1 plus their setting, so 0 leaves the texel
		// unchanged.
		Color color = ColorUtility.toColor(argb).deriveColor(
				0.0, 1.0 + this.textureSaturation.get(), 1.0 + this.textureBrightness.get(), 1.0);
		// Contrast scales each channel's distance from 0.5: a setting of 1.0 doubles it, taking
		// 0.75 to 1.0, and clamping keeps larger results such as 1.1 at 1.0.
		double contrast = 1.0 + this.textureContrast.get();
		return ColorUtility.toArgb(Color.color(
				ColorUtility.clamp((color.getRed() - 0.5) * contrast + 0.5),
				ColorUtility.clamp((color.getGreen() - 0.5) * contrast + 0.5),
				ColorUtility.clamp((color.getBlue() - 0.5) * contrast + 0.5),
				color.getOpacity()));
	}

	/**
	 * 画素の影の濃さに応じたインデックスの色を取得します。
	 *
	 * @param i 画素の位置
	 * @param shade 影の濃さ(0～1)
	 * @return ARGB形式の色
	 */
	int getColorArgb(int i, double shade) {
		int gradient = getGradientArgb(shade);
		// With no texture image or no layout computed, only the gradient is used.
		if (this.textureImage.get() == null || this.appliedTexture == null) {
			return gradient;
		}
		// The texture is darkened toward black by the shade, the same way a single colour is.
		int texture = ColorUtility.mix(this.appliedTexture[i], BLACK, shade);
		return ColorUtility.mix(gradient, texture, this.textureRatio.get());
	}

	/**
	 * 影の濃さに応じたグラデーションの色を取得します。
	 * 2色目・3色目を使わない場合は1色目を影の濃さだけ黒に近づけます。
	 */
	private int getGradientArgb(double shade) {
		// With one colour, position1 plays no part: shade 0 gives colour 1, 1 gives black, 0.5
		// halfway between.
		if (!this.usingColor2.get() && !this.usingColor3.get()) {
			return ColorUtility.mix(this.colorArgb.get(), BLACK, shade);
		}

		// Stops are sorted by position; at an equal position a later put replaces an earlier one,
		// so colour 3 wins over colour 2, which wins over colour 1.
		TreeMap<Double, Integer> stops = new TreeMap<>();
		stops.put(this.position1.get(), this.colorArgb.get());
		if (this.usingColor2.get()) stops.put(this.position2.get(), this.color2Argb.get());
		if (this.usingColor3.get()) stops.put(this.position3.get(), this.color3Argb.get());

		// Below the lowest stop the lowest colour is used, above the highest the highest, and
		// between two stops the colour is interpolated; with white at 0, colour 1 at 0.5 and black
		// at 1, shade 0.75 gives colour 1 mixed halfway to black. Both entries cannot be null,
		// since the map always holds position1.
		Map.Entry<Double, Integer> lower = stops.floorEntry(shade);
		Map.Entry<Double, Integer> upper = stops.ceilingEntry(shade);
		if (lower == null) return upper.getValue();
		// An exact hit returns that stop directly, avoiding a division by zero.
		if (upper == null || upper.getKey().equals(lower.getKey())) return lower.getValue();
		return ColorUtility.mix(lower.getValue(), upper.getValue(),
				(shade - lower.getKey()) / (upper.getKey() - lower.getKey()));
	}
}
