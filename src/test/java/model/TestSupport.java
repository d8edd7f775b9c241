/*
 * Shared test helpers: a 4x2 definition image, a way to run test code on the JavaFX thread and
 * wait for it, and small PNG and pixel utilities.
 */
package model;

import enums.PreviewMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import javafx.application.Platform;
import javafx.scene.image.Image;

/**
 * テスト用の定義イメージと、FXスレッドでの実行。
 */
public class TestSupport {

	/**
	 * 赤(純色、影、色相356度、光沢)と青のインデックス、透過色、編集不可の色、特殊色の灰色
	 */
	public static final int[][] DEFINITION = {
			{ 0xFF0000, 0x800000, 0xFF0010, 0x0000FF },
			{ 0xFF8080, 0xE7FFFF, 0x804040, 0x6B6B6B } };

	public interface Action {
		void run() throws Exception;
	}

	public static void onFxThread(Action action) throws Exception {
		try {
			// startup throws IllegalStateException once the platform is running, and later calls
			// ignore it.
			Platform.startup(() -> {});
		} catch (IllegalStateException alreadyStarted) {
			// 起動済み
		}
		// Keeps the platform alive after a test closes its last window.
		Platform.setImplicitExit(false);
		CompletableFuture<Void> done = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				action.run();
				done.complete(null);
			} catch (Throwable t) {
				done.completeExceptionally(t);
			}
		});
		try {
			// Waits at most 60 seconds; an Error from the action is rethrown as is, and anything
			// else is rethrown as its Exception cause.
			done.get(60, TimeUnit.SECONDS);
		} catch (ExecutionException e) {
			if (e.getCause() instanceof Error error) throw error;
			throw (Exception) e.getCause();
		}
	}

	public static File writePng(File file, int[][] rgb) throws Exception {
		// Rows are y and columns are x, and the width comes from the first row; TYPE_INT_RGB drops
		// any alpha, so pixels read back opaque.
		BufferedImage image = new BufferedImage(rgb[0].length, rgb.length, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < rgb.length; y++) {
			for (int x = 0; x < rgb[y].length; x++) {
				image.setRGB(x, y, rgb[y][x]);
			}
		}
		ImageIO.write(image, "png", file);
		return file;
	}

	/**
	 * 定義イメージを開き、プレビュー表示モードを設定します。
	 */
	public static SFXProject openDefinition(File folder, PreviewMode mode) throws Exception {
		// Overwrites def.png in the folder on each call.
		Model2.getInstance().openDefImageFile(writePng(new File(folder, "def.png"), DEFINITION));
		Model2.getInstance().setPreviewMode(mode);
		return Model2.getInstance().getProject();
	}

	public static int pixel(Image image, int x, int y) {
		return image.getPixelReader().getArgb(x, y);
	}
}
