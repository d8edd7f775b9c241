package model.utility;

import javafx.scene.paint.Color;

/**
 * ARGB形式の色とColorの変換、色の混合を行います。
 */
public class ColorUtility {

	/**
	 * ARGB形式の色をColorに変換します。
	 *
	 * @param argb ARGB形式の色
	 * @return 色
	 */
	public static Color toColor(int argb) {
		return Color.rgb((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, (argb >>> 24) / 255.0);
	}

	/**
	 * ColorをARGB形式の色に変換します。
	 *
	 * @param color 色
	 * @return ARGB形式の色
	 */
	public static int toArgb(Color color) {
		return (int) Math.round(color.getOpacity() * 255) << 24
				| (int) Math.round(color.getRed() * 255) << 16
				| (int) Math.round(color.getGreen() * 255) << 8
				| (int) Math.round(color.getBlue() * 255);
	}

	/**
	 * 2つの色を混ぜます。
	 *
	 * @param argb1 元の色
	 * @param argb2 混ぜる色
	 * @param ratio 混ぜる色の割合(0～1)
	 * @return 混ぜた色
	 */
	public static int mix(int argb1, int argb2, double ratio) {
		int mixed = 0;
		for (int shift = 0; shift < 32; shift += 8) {
			int channel1 = (argb1 >>> shift) & 0xFF;
			int channel2 = (argb2 >>> shift) & 0xFF;
			mixed |= (int) Math.round(channel1 + (channel2 - channel1) * ratio) << shift;
		}
		return mixed;
	}

	/**
	 * 値を0～1の範囲に収めます。
	 *
	 * @param value 値
	 * @return 0～1の値
	 */
	public static double clamp(double value) {
		return Math.min(1.0, Math.max(0.0, value));
	}
}
