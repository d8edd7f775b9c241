/*
 * Opens the TestSupport definition image through the shared Model2. It checks how the pixels are
 * grouped into indexes, rendered in each preview mode, shaded, glossed and blurred, and written
 * out as PNG files.
 */
package model;

import static model.TestSupport.onFxThread;
import static model.TestSupport.openDefinition;
import static model.TestSupport.pixel;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import enums.PreviewMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import javafx.scene.image.Image;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DefinitionImageTest {

	@TempDir
	File dir;

	private final Model2 model = Model2.getInstance();

	@Test
	void definitionImageOpensWithOneIndexPerHue() throws Exception {
		onFxThread(() -> {
			openDefinition(dir, PreviewMode.REALINDEX);
			model.saved = true;
			model.closeProjectFile();
			assertNull(model.getPreviewMode());

			model.openDefImageFile(new File(dir, "def.png"));
			DefinitionLayers layers = model.getProject().getDefinitionLayers();
			// Closing the project cleared the preview mode, and opening the image again gives
			// REALINDEX.
			assertEquals(PreviewMode.REALINDEX, model.getPreviewMode());
			// Red, dark red, the hue-356 pixel and the light red join one index and blue forms the
			// second; the transparent color, the special gray and 0x804040 make no index.
			assertEquals(List.of("インデックス1", "インデックス2"), layers.idxColor.stream().map(index -> index.name.get()).toList());
			Image preview = model.getPreviewImage();
			// In REALINDEX the hue-356 and light red pixels show pure red, dark red keeps its
			// shadow, and the uneditable and special pixels stay as they were.
			int[] expected = { 0xFFFF0000, 0xFF800000, 0xFFFF0000, 0xFF0000FF, 0xFFFF0000, 0xFFE7FFFF, 0xFF804040, 0xFF6B6B6B };
			for (int i = 0; i < expected.length; i++) {
				// The expected array is row-major: entry i is at x = i % 4, y = i / 4.
				assertEquals(expected[i], pixel(preview, i % 4, i / 4), "pixel " + i);
			}
		});
	}

	@Test
	void previewModesRenderIndexPixels() throws Exception {
		onFxThread(() -> {
			SFXProject project = openDefinition(dir, PreviewMode.INDEXMAP);
			assertEquals(0xFFFF0000, pixel(project.getPreviewImage(), 1, 0));
			assertEquals(0xFF0000FF, pixel(project.getPreviewImage(), 3, 0));
			model.setPreviewMode(PreviewMode.SHADOWONLY);
			// SHADOWONLY shows shadow as gray: about 0.5 for dark red, and none for the light red
			// pixel at (0,1).
			assertEquals(0xFF808080, pixel(project.getPreviewImage(), 1, 0));
			assertEquals(0xFFFFFFFF, pixel(project.getPreviewImage(), 0, 1));
			model.setPreviewMode(PreviewMode.EXPORTPREVIEW);
			// EXPORTPREVIEW brings back the light red from its gloss; REDUCED gives a slightly
			// different red and keeps the transparent color.
			assertEquals(0xFFFF8080, pixel(project.getPreviewImage(), 0, 1));
			model.setPreviewMode(PreviewMode.REDUCED);
			assertEquals(0xFFF88080, pixel(project.getPreviewImage(), 0, 1));
			assertEquals(0xFFE7FFFF, pixel(project.getPreviewImage(), 1, 1));
		});
	}

	@Test
	void gradientRunsThroughUsedStops() throws Exception {
		onFxThread(() -> {
			SFXProject project = openDefinition(dir, PreviewMode.REALINDEX);
			DefinitionLayers layers = project.getDefinitionLayers();
			DefinitionIndex red = layers.idxColor.get(0);
			red.usingColor2.set(true);
			layers.shadowstrength.set(1.5);
			// (0,0) has no shadow and (1,0) has about 0.5, so each pair of assertions samples the
			// gradient at two points as stops and strength change.
			assertEquals(0xFFFF0000, pixel(project.getPreviewImage(), 0, 0));
			assertEquals(0xFF810000, pixel(project.getPreviewImage(), 1, 0));

			red.usingColor3.set(true);
			layers.shadowstrength.set(0.5);
			assertEquals(0xFFFFFFFF, pixel(project.getPreviewImage(), 0, 0));
			assertEquals(0xFFFF8080, pixel(project.getPreviewImage(), 1, 0));

			red.position2.set(0.6);
			layers.shadowstrength.set(2.0);
			assertEquals(0xFF000000, pixel(project.getPreviewImage(), 1, 0));
		});
	}

	@Test
	void exportPreviewAddsGlossThenBlur() throws Exception {
		onFxThread(() -> {
			SFXProject project = openDefinition(dir, PreviewMode.EXPORTPREVIEW);
			DefinitionLayers layers = project.getDefinitionLayers();
			layers.brightnessStrength.set(0.5);
			layers.brightnessColorArgb.set(0xFF0000FF);
			// 0xBF0040 matches red mixed toward blue by about a quarter, that is gloss 0.502 times
			// strength 0.5.
			assertEquals(0xFFBF0040, pixel(project.getPreviewImage(), 0, 1));

			layers.brightnessStrength.set(1.0);
			layers.brightnessColorArgb.set(0xFFFFFFFF);
			layers.blurStrength.set(0.5);
			assertEquals(0xFF5500AA, pixel(project.getPreviewImage(), 3, 0));
			assertEquals(0xFFFF5555, pixel(project.getPreviewImage(), 0, 1));

			// 透過色でない特殊色だけがぼかしに加わる。
			layers.blurSpecialColor.set(true);
			// The blue pixel beside the special gray changes, while (0,1), next to the transparent
			// color, does not.
			assertEquals(0xFF5B1B9A, pixel(project.getPreviewImage(), 3, 0));
			assertEquals(0xFFFF5555, pixel(project.getPreviewImage(), 0, 1));

			layers.idxColor.get(1).blurMe.set(false);
			// With blurMe off for the blue index, its pixel stays pure blue.
			assertEquals(0xFF0000FF, pixel(project.getPreviewImage(), 3, 0));
			assertEquals(0xFFD50000, pixel(project.getPreviewImage(), 2, 0));
		});
	}

	@Test
	void computedSpecialColourIsSteppedOff() throws Exception {
		onFxThread(() -> {
			SFXProject project = openDefinition(dir, PreviewMode.REALINDEX);
			project.getDefinitionLayers().idxColor.get(0).colorArgb.set(0xFF6B6B6B);
			// An index color equal to a special color is rendered one step off in blue, 0x6A,
			// while the real special gray at (3,1) keeps 0x6B6B6B.
			assertEquals(0xFF6B6B6A, pixel(project.getPreviewImage(), 0, 0));
			assertEquals(0xFF6B6B6B, pixel(project.getPreviewImage(), 3, 1));
		});
	}

	@Test
	void combinedImageIsWrittenAs24BitPng() throws Exception {
		onFxThread(() -> {
			openDefinition(dir, PreviewMode.REALINDEX);
			File combined = new File(dir, "combined.png");
			model.writeCompleteImageFile(combined);
			assertEquals("ファイルを保存しました。", model.StatusMessageProperty().get());
			BufferedImage written = ImageIO.read(combined);
			// The combined image is written without alpha, and the glossed pixel looks as it does
			// in EXPORTPREVIEW.
			assertFalse(written.getColorModel().hasAlpha());
			assertEquals(0xFFFF8080, written.getRGB(0, 1));

			// A path into a missing folder sets the failure message instead of throwing.
			model.writeCompleteImageFile(new File(dir, "missing/combined.png"));
			assertEquals("ファイルの生成に失敗しました。", model.StatusMessageProperty().get());
		});
	}

	@Test
	void paintPatternIsWrittenAndProjectClosed() throws Exception {
		onFxThread(() -> {
			File definition = TestSupport.writePng(new File(dir, "def.png"), TestSupport.DEFINITION);
			File paint = new File(dir, "paint.png");
			// Builds the project straight from the image rather than through openDefImageFile.
			model.setProject(new SFXProject(new Image(definition.toURI().toString())));
			// A failed write returns false and leaves saved false.
			assertFalse(model.writePaintImageFile(new File(dir, "missing/paint.png")));
			assertFalse(model.saved);
			assertEquals(true, model.writePaintImageFile(paint));
			model.closeProjectFile();
			assertNull(model.getProject());
			model.openDefImageFile(definition);
			assertFalse(model.saved);
			BufferedImage written = ImageIO.read(paint);
			// The paint pattern holds each index's base color, so the shadowed pixel at (1,0) is
			// written as pure red.
			assertEquals(0xFFFF0000, written.getRGB(1, 0));
			assertEquals(0xFF0000FF, written.getRGB(3, 0));
			assertEquals(0xFFE7FFFF, written.getRGB(1, 1));
		});
	}
}
