/*
 * Converts between JavaFX images and row-major int ARGB arrays, with pixel (x, y) at y * width +
 * x, and saves an image as a PNG without alpha. Image width and height are truncated to int.
 */
package model.utility;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import javafx.scene.image.Image;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;

/**
 * イメージとARGB形式の画素配列の変換、PNGファイルの出力を行います。
 */
public class ImageUtility {

	/**
	 * イメージの画素をARGB形式の配列で取得します。
	 *
	 * @param image イメージ
	 * @return 左上から行ごとに並べた画素
	 */
	public static int[] toArgb(Image image) {
		int width = (int) image.getWidth();
		int height = (int) image.getHeight();
		int[] argb = new int[width * height];
		// A scanline stride equal to width packs rows without gaps.
		image.getPixelReader().getPixels(0, 0, width, height, PixelFormat.getIntArgbInstance(), argb, 0, width);
		return argb;
	}

	/**
	 * ARGB形式の画素配列からイメージを生成します。
	 *
	 * @param width 幅
	 * @param height 高さ
	 * @param argb 左上から行ごとに並べた画素
	 * @return イメージ
	 */
	public static Image toImage(int width, int height, int[] argb) {
		WritableImage image = new WritableImage(width, height);
		image.getPixelWriter().setPixels(0, 0, width, height, PixelFormat.getIntArgbInstance(), argb, 0, width);
		return image;
	}

	/**
	 * イメージを24bit(アルファなし)のPNGファイルに保存します。
	 *
	 * @param image イメージ
	 * @param file 保存先のファイル
	 * @return 保存に成功した場合にはtrue。
	 */
	public static boolean saveAsPNG24Image(Image image, File file) {
		int width = (int) image.getWidth();
		int height = (int) image.getHeight();
		// TYPE_INT_RGB stores no alpha, so setRGB keeps each pixel's colour channels and drops the
		// alpha byte rather than blending it.
		BufferedImage rgbImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		rgbImage.setRGB(0, 0, width, height, toArgb(image), 0, width);
		try {
			// ImageIO.write returns false when no PNG writer is found, and an IOException is also
			// reported as false.
			return ImageIO.write(rgbImage, "png", file);
		} catch (IOException e) {
			return false;
		}
	}
}
