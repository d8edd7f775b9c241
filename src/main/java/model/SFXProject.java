/*
 * Wraps one DefinitionLayers, built from a definition image, an empty size, or existing layers
 * regrouped by a paint image, and renders preview images from it. getPreviewImage reads the
 * preview mode from Model2 and, for each pixel, keeps the definition colour of pixels mapped to no
 * index and colours indexed pixels by index colour, shadow alone, or the index's gradient and
 * texture. The two export modes add gloss and blur, REDUCED also drops low colour bits, and a
 * final pass keeps indexed pixels from matching a special colour.
 */
package model;

import enums.PreviewMode;

import javafx.scene.image.Image;

import model.utility.ColorUtility;
import model.utility.ImageUtility;

/**
 * 1枚の定義イメージから作るプロジェクトです。
 */
public class SFXProject {

	private static final int BLACK = 0xFF000000;
	private static final int WHITE = 0xFFFFFFFF;

	public final int width;
	public final int height;

	private final DefinitionLayers layers;

	/**
	 * 定義イメージからプロジェクトを生成します。
	 *
	 * @param definitionImage 定義イメージ
	 */
	public SFXProject(Image definitionImage) {
		this(new DefinitionLayers((int) definitionImage.getWidth(), (int) definitionImage.getHeight(),
				ImageUtility.toArgb(definitionImage)));
	}

	/**
	 * 空のプロジェクトを生成します。
	 *
	 * @param width 幅
	 * @param height 高さ
	 */
	public SFXProject(int width, int height) {
		// An all-zero pixel array serves as the definition image.
		this(new DefinitionLayers(width, height, new int[width * height]));
	}

	/**
	 * 塗装イメージの色ごとにインデックスを分け直したプロジェクトを生成します。
	 *
	 * @param layers 元のレイヤー
	 * @param paintImage 塗装イメージ
	 */
	public SFXProject(DefinitionLayers layers, Image paintImage) {
		this(layers.regroup(ImageUtility.toArgb(paintImage)));
	}

	/**
	 * レイヤーからプロジェクトを生成します。
	 *
	 * @param layers レイヤー
	 */
	public SFXProject(DefinitionLayers layers) {
		this.layers = layers;
		this.width = layers.width;
		this.height = layers.height;
	}

	public DefinitionLayers getDefinitionLayers() {
		return this.layers;
	}

	/**
	 * 現在のプレビュー表示モードでプロジェクト全体のイメージを生成します。
	 *
	 * @return プレビューイメージ
	 */
	public Image getPreviewImage() {
		PreviewMode mode = Model2.getInstance().getPreviewMode();
		// Only EXPORTPREVIEW and REDUCED receive gloss and blur.
		boolean exporting = (mode == PreviewMode.EXPORTPREVIEW) || (mode == PreviewMode.REDUCED);
		int[] preview = new int[this.width * this.height];

		for (int i = 0; i < preview.length; i++) {
			int position = this.layers.getMappedIndex(i);
			// A negative mapped index marks a pixel that belongs to no index.
			if (position < 0) {
				// 特殊色と編集不可の色は定義イメージのまま。
				int special = this.layers.getMappedSpecialColor(i);
				// A special colour of 0 counts as none, and the uneditable colour is used instead.
				preview[i] = (special != 0) ? special : this.layers.getMappedUneditable(i);
				continue;
			}

			DefinitionIndex index = this.layers.idxColor.get(position);
			// Shade is shadow times shadowstrength, clamped; a shadow of 0.6 at strength 2.0 gives
			// 1.2, which becomes 1.0.
			double shade = ColorUtility.clamp(this.layers.getMappedShadow(i) * this.layers.shadowstrength.get());
			if (mode == PreviewMode.INDEXMAP) {
				preview[i] = index.indexArgb.get();
			} else if (mode == PreviewMode.SHADOWONLY) {
				preview[i] = ColorUtility.mix(WHITE, BLACK, shade);
			} else {
				preview[i] = index.getColorArgb(i, shade);
			}

			// Gloss mixes the pixel toward the brightness colour by brightness times
			// brightnessStrength, clamped to 0 to 1.
			if (exporting) {
				// 光沢を加える。
				preview[i] = ColorUtility.mix(preview[i], this.layers.brightnessColorArgb.get(),
						ColorUtility.clamp(this.layers.getMappedBrightness(i) * this.layers.brightnessStrength.get()));
			}
		}

		// Blur runs only after every pixel is coloured, so neighbours contribute final colours.
		if (exporting && this.layers.blurStrength.get() > 0) {
			preview = blur(preview);
		}

		for (int i = 0; i < preview.length; i++) {
			// Pixels of no index keep their definition colours and are not altered here.
			if (this.layers.getMappedIndex(i) < 0) continue;
			// The mask clears the low three bits of red, green and blue, for example 0xFF7F7F7F
			// becomes 0xFF787878, while alpha is kept.
			if (mode == PreviewMode.REDUCED) {
				// 16bitの色で表示されるとおり、各色の上位5bitだけを残す。
				preview[i] &= 0xFFF8F8F8;
			}
			// Flipping the lowest blue bit makes the colour differ from the special colour it
			// matched; this runs after reduction so the change is not masked away.
			if (DefinitionLayers.isSpecialColor(preview[i])) {
				// 特殊色と読まれないよう、青を1段階ずらす。
				preview[i] ^= 1;
			}
		}

		return ImageUtility.toImage(this.width, this.height, preview);
	}

	/**
	 * ぼかす設定のインデックスの画素を、上下左右の画素と平均します。
	 */
	private int[] blur(int[] source) {
		// Reads come from the untouched source while writes go to the copy; writing in place would
		// feed already blurred left and upper neighbours into later pixels.
		int[] blurred = source.clone();
		double weight = this.layers.blurStrength.get();
		int[][] neighbours = { { -1, 0 }, { 1, 0 }, { 0, -1 }, { 0, 1 } };

		for (int y = 0; y < this.height; y++) {
			for (int x = 0; x < this.width; x++) {
				int i = y * this.width + x;
				if (!isBlurred(i)) continue;

				double[] sum = new double[3];
				// The centre weighs 1 and each counted neighbour weighs blurStrength; at 0.5 with
				// four counted neighbours the total is 3 and the centre contributes a third.
				double total = 1.0;
				addChannels(sum, source[i], 1.0);
				for (int[] neighbour : neighbours) {
					int nx = x + neighbour[0];
					int ny = y + neighbour[1];
					if (nx < 0 || ny < 0 || nx >= this.width || ny >= this.height) continue;
					int j = ny * this.width + nx;
					// Neighbours outside the image are skipped; a neighbour counts when it is
					// itself blurred, or when special colours are blurred and it has a special
					// colour whose RGB is not TRANSPARENT_COLOR.
					int special = this.layers.getMappedSpecialColor(j);
					if (isBlurred(j) || (this.layers.blurSpecialColor.get() && special != 0
							&& (special & 0xFFFFFF) != DefinitionLayers.TRANSPARENT_COLOR)) {
						addChannels(sum, source[j], weight);
						total += weight;
					}
				}

				// The centre's alpha is kept and red, green and blue are rebuilt from the weighted
				// averages, each staying within 0 to 255.
				blurred[i] = source[i] & 0xFF000000;
				for (int channel = 0; channel < 3; channel++) {
					blurred[i] |= (int) Math.round(sum[channel] / total) << (channel * 8);
				}
			}
		}
		return blurred;
	}

	private boolean isBlurred(int i) {
		int position = this.layers.getMappedIndex(i);
		// A pixel is blurred only when it belongs to an index whose blurMe flag is set.
		return (position >= 0) && this.layers.idxColor.get(position).blurMe.get();
	}

	private static void addChannels(double[] sum, int argb, double weight) {
		for (int channel = 0; channel < 3; channel++) {
			// Channel 0 is blue, 1 green and 2 red.
			sum[channel] += ((argb >> (channel * 8)) & 0xFF) * weight;
		}
	}
}
