/*
 * Splits a definition image pixel by pixel into index pixels, Simutrans special colors and
 * uneditable colors, and holds the paint parameters shared by all indexes. The constructor
 * classifies each pixel. It groups index pixels by hue through findIndex and derives per pixel
 * shadow and gloss from brightness and saturation. regroup builds new layers whose indexes follow
 * the exact colors of a paint image and installs them with setMappingData, which also accepts
 * saved data. The getMapped methods read each pixel's class by its position in the color array.
 */
package model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.scene.paint.Color;

import model.utility.ColorUtility;

/**
 * 定義イメージを画素ごとにインデックス・特殊色・編集不可の色へ分けたものと、
 * 全体に共通する塗装のパラメータを保持します。
 */
public class DefinitionLayers {

	/**
	 * Simutransの透過色
	 */
	static final int TRANSPARENT_COLOR = 0xE7FFFF;

	/**
	 * Simutransの特殊色(透過色、プレイヤーカラー1・2、ライト、窓、灰色)
	 */
	private static final Set<Integer> SPECIAL_COLORS = Set.of(
			TRANSPARENT_COLOR,
			0x244B67, 0x395E7C, 0x4C7191, 0x6084A7, 0x7497BD, 0x88ABD3, 0x9CBEE9, 0xB0D2FF,
			0x7B5803, 0x8E6F04, 0xA18605, 0xB49D07, 0xC6B408, 0xD9CB0A, 0xECE20B, 0xFFF90D,
			0x7F9BF1, 0xFFFF53, 0xFF211D, 0x01DD01, 0xE3E3FF, 0xFF017F, 0x0101FF,
			0x57656F, 0xC1B1D1, 0x4D4D4D,
			0x6B6B6B, 0x9B9B9B, 0xB3B3B3, 0xC9C9C9, 0xDFDFDF);

	/**
	 * 新しいインデックスに含める色相の幅(度)
	 */
	private static final double ALLOW_RANGE = 10.0;

	public final int width;
	public final int height;

	/**
	 * 定義イメージの画素(ARGB)
	 */
	public final int[] color;

	/**
	 * インデックスの一覧
	 */
	public final List<DefinitionIndex> idxColor = new ArrayList<>();

	// 共通のパラメータ
	public final DoubleProperty shadowstrength = new SimpleDoubleProperty(1.0);
	public final DoubleProperty brightnessStrength = new SimpleDoubleProperty(1.0);
	public final IntegerProperty brightnessColorArgb = new SimpleIntegerProperty(0xFFFFFFFF);
	public final DoubleProperty blurStrength = new SimpleDoubleProperty(0.0);
	public final BooleanProperty blurSpecialColor = new SimpleBooleanProperty(false);

	// 画素ごとのインデックスの位置(-1はインデックスでない)、特殊色、編集不可の色(該当しない場合は0)、影、光沢
	private int[] mappedIndex;
	private int[] mappedSpecialColor;
	private int[] mappedUneditable;
	private double[] mappedShadow;
	private double[] mappedBrightness;

	/**
	 * 定義イメージの画素を分類します。
	 *
	 * @param width 幅
	 * @param height 高さ
	 * @param argb 定義イメージの画素
	 */
	public DefinitionLayers(int width, int height, int[] argb) {
		this.width = width;
		this.height = height;
		// Kept as given, not copied; regroup hands the same array to the layers it builds.
		this.color = argb;
		this.mappedIndex = new int[argb.length];
		this.mappedSpecialColor = new int[argb.length];
		this.mappedUneditable = new int[argb.length];
		this.mappedShadow = new double[argb.length];
		this.mappedBrightness = new double[argb.length];

		for (int i = 0; i < argb.length; i++) {
			Color pixel = ColorUtility.toColor(argb[i]);
			// Each pixel starts as no index; one branch below records it, and the other arrays
			// keep 0 or -1 for it.
			this.mappedIndex[i] = -1;
			// Tested first, so a special color never becomes an index pixel.
			if (isSpecialColor(argb[i])) {
				this.mappedSpecialColor[i] = argb[i];
			} else if (pixel.getSaturation() > 0
					&& (pixel.getSaturation() == 1.0 || pixel.getBrightness() == 1.0)) {
				// 0x800000 has saturation 1 and gives shadow about 0.498; 0xFF8080 has brightness
				// 1 and gives gloss about 0.502; 0x804040 meets neither condition and is
				// uneditable.
				this.mappedIndex[i] = findIndex(pixel.getHue());
				this.mappedShadow[i] = 1.0 - pixel.getBrightness();
				this.mappedBrightness[i] = 1.0 - pixel.getSaturation();
			} else {
				// A pixel whose ARGB is 0 stores 0 here, the same value that marks a pixel as not
				// uneditable.
				this.mappedUneditable[i] = argb[i];
			}
		}
	}

	/**
	 * 色がSimutransの特殊色か判定します。
	 *
	 * @param argb ARGB形式の色
	 * @return 特殊色の場合にはtrue。
	 */
	static boolean isSpecialColor(int argb) {
		// Masking off alpha means only the RGB part must match an entry.
		return SPECIAL_COLORS.contains(argb & 0xFFFFFF);
	}

	/**
	 * 色相の合うインデックスを探し、なければ新しいインデックスを追加します。
	 */
	private int findIndex(double hue) {
		// The first matching index wins, so indexes keep the order in which their hues are first
		// met in the array.
		for (int i = 0; i < this.idxColor.size(); i++) {
			if (this.idxColor.get(i).isInRange(hue)) {
				return i;
			}
		}
		// Named by its 1-based position, with the full-saturation, full-brightness color of the
		// hue.
		this.idxColor.add(new DefinitionIndex(
				"インデックス" + (this.idxColor.size() + 1), this.width, this.height,
				ColorUtility.toArgb(Color.hsb(hue, 1.0, 1.0)), hue, ALLOW_RANGE));
		return this.idxColor.size() - 1;
	}

	/**
	 * 塗装イメージの色ごとにインデックスを分け直したレイヤーを生成します。
	 * インデックス以外の画素と共通のパラメータはこのレイヤーのままです。
	 *
	 * @param paintArgb 塗装イメージの画素
	 * @return 新しいレイヤー
	 */
	DefinitionLayers regroup(int[] paintArgb) {
		// Reclassifies the same color array, then copies the five shared parameters so only the
		// indexes differ.
		DefinitionLayers layers = new DefinitionLayers(this.width, this.height, this.color);
		layers.shadowstrength.set(this.shadowstrength.get());
		layers.brightnessStrength.set(this.brightnessStrength.get());
		layers.brightnessColorArgb.set(this.brightnessColorArgb.get());
		layers.blurStrength.set(this.blurStrength.get());
		layers.blurSpecialColor.set(this.blurSpecialColor.get());

		List<DefinitionIndex> indexes = new ArrayList<>();
		Map<Integer, Integer> positions = new HashMap<>();
		int[] regrouped = new int[paintArgb.length];
		for (int i = 0; i < paintArgb.length; i++) {
			// Non-index pixels stay -1; the others get one index per distinct paint color in
			// first-seen order, so index pixels painted red, red, green, blue get 0, 0, 1, 2.
			// paintArgb needs one entry per pixel, since mappedIndex is read at each of its
			// positions.
			regrouped[i] = (this.mappedIndex[i] < 0) ? -1 : positions.computeIfAbsent(paintArgb[i], paint -> {
				DefinitionIndex index = new DefinitionIndex(
						"インデックス" + (indexes.size() + 1), this.width, this.height,
						paint, ColorUtility.toColor(paint).getHue(), 0.0);
				index.indexArgb.set(paint);
				indexes.add(index);
				return indexes.size() - 1;
			});
		}
		// The other four arrays are passed as the same objects, so both layers share them.
		layers.setMappingData(indexes, regrouped,
				this.mappedSpecialColor, this.mappedUneditable, this.mappedShadow, this.mappedBrightness);
		return layers;
	}

	/**
	 * 保存されていたインデックスと画素ごとのデータで置き換えます。
	 */
	public void setMappingData(List<DefinitionIndex> indexes, int[] mappedIndex, int[] mappedSpecialColor,
			int[] mappedUneditable, double[] mappedShadow, double[] mappedBrightness) {
		// The list object stays the same and only its contents change, so holders of idxColor see
		// the new indexes.
		this.idxColor.clear();
		this.idxColor.addAll(indexes);
		this.mappedIndex = mappedIndex;
		this.mappedSpecialColor = mappedSpecialColor;
		this.mappedUneditable = mappedUneditable;
		this.mappedShadow = mappedShadow;
		this.mappedBrightness = mappedBrightness;
	}

	/**
	 * 指定した位置のインデックスを置き換えます。
	 *
	 * @param position インデックスの位置
	 * @param index 新しいインデックス
	 */
	public void replaceIndex(int position, DefinitionIndex index) {
		this.idxColor.set(position, index);
	}

	public int getMappedIndex(int i) {
		return this.mappedIndex[i];
	}

	public int getMappedSpecialColor(int i) {
		return this.mappedSpecialColor[i];
	}

	public int getMappedUneditable(int i) {
		return this.mappedUneditable[i];
	}

	public double getMappedShadow(int i) {
		return this.mappedShadow[i];
	}

	public double getMappedBrightness(int i) {
		return this.mappedBrightness[i];
	}
}
