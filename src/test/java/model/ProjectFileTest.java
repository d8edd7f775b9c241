/*
 * Checks that what the editor writes can be read back, all through the shared Model2. The cases
 * are a repainted paint pattern that regroups indexes, a saved project file, an exported index
 * file with a texture, and texture transforms on the preview.
 */
package model;

import static model.TestSupport.onFxThread;
import static model.TestSupport.openDefinition;
import static model.TestSupport.pixel;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import enums.EditMode;
import enums.PreviewMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import model.utility.ImageUtility;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProjectFileTest {

	@TempDir
	File dir;

	private final Model2 model = Model2.getInstance();

	/**
	 * 塗装パターンを書き出し、赤のインデックスの(2,0)を緑で塗り直して開きます。
	 */
	private DefinitionLayers openRepaintedPattern() throws Exception {
		openDefinition(dir, PreviewMode.REALINDEX);
		File paint = new File(dir, "paint.png");
		model.writePaintImageFile(paint);
		BufferedImage repainted = ImageIO.read(paint);
		repainted.setRGB(2, 0, 0x00FF00);
		ImageIO.write(repainted, "png", paint);
		// Opening the paint image regroups indexes by exact color, so the green pixel splits off
		// from red.
		model.openPaintImageFile(paint);
		return model.getProject().getDefinitionLayers();
	}

	private static List<String> names(DefinitionLayers layers) {
		return layers.idxColor.stream().map(index -> index.name.get()).toList();
	}

	@Test
	void paintImageRegroupsIndexes() throws Exception {
		onFxThread(() -> {
			DefinitionLayers layers = openRepaintedPattern();
			// Indexes follow first appearance: red at (0,0), green at (2,0), blue at (3,0).
			assertEquals(List.of("インデックス1", "インデックス2", "インデックス3"), names(layers));
			assertEquals(0xFF00FF00, pixel(model.getPreviewImage(), 2, 0));
			model.setPreviewMode(PreviewMode.REALINDEX);
			// Shadow and uneditable pixels carry over from the definition, so (1,0) stays shadowed
			// red and (2,1) keeps its own color.
			assertEquals(0xFF800000, pixel(model.getProject().getPreviewImage(), 1, 0));
			assertEquals(0xFF804040, pixel(model.getProject().getPreviewImage(), 2, 1));

			SFXProject regrouped = model.getProject();
			model.openPaintImageFile(TestSupport.writePng(new File(dir, "small.png"), new int[][] { { 0xFF0000 } }));
			// A 1x1 paint image does not match the 4x2 definition and leaves the project
			// unchanged.
			assertSame(regrouped, model.getProject());
		});
	}

	@Test
	void savedProjectOpensAsItWas() throws Exception {
		onFxThread(() -> {
			DefinitionLayers layers = openRepaintedPattern();
			layers.shadowstrength.set(0.7);
			layers.blurStrength.set(0.5);
			layers.brightnessColorArgb.set(0xFF00FFFF);
			layers.idxColor.get(2).colorArgb.set(0xFF123456);
			layers.idxColor.get(0).usingColor3.set(true);
			model.setPreviewMode(PreviewMode.EXPORTPREVIEW);
			// Captures the export preview before saving, to compare it after reopening.
			int[] saved = ImageUtility.toArgb(model.getProject().getPreviewImage());

			File projectFile = new File(dir, "project.sfx4");
			model.saveProjectFile(new File(dir, "missing/project.sfx4"));
			// Saving into a missing folder leaves saved false; a valid path sets it.
			assertFalse(model.saved);
			model.saveProjectFile(projectFile);
			assertTrue(model.saved);
			model.openProjectFile(projectFile);
			assertEquals("ファイルを読み込みました。", model.StatusMessageProperty().get());
			assertEquals(names(layers), names(model.getProject().getDefinitionLayers()));
			assertArrayEquals(saved, ImageUtility.toArgb(model.getPreviewImage()));

			SFXProject opened = model.getProject();
			// A PNG is not a project file, so opening it reports failure and keeps the current
			// project.
			model.openProjectFile(new File(dir, "def.png"));
			assertEquals("ファイルを開けません。", model.StatusMessageProperty().get());
			assertSame(opened, model.getProject());
		});
	}

	@Test
	void exportedIndexWithTextureIsImportedElsewhere() throws Exception {
		onFxThread(() -> {
			DefinitionIndex red = openDefinition(dir, PreviewMode.REALINDEX).getDefinitionLayers().idxColor.get(0);
			int[] texture = { 0xFF00FF00, 0xFF00FFFF };
			red.textureImage.set(ImageUtility.toImage(2, 1, texture));
			red.setTextureData(2, 1, texture);
			red.textureRatio.set(1.0);
			// The red index gets a 2x1 green and cyan texture at full ratio before it is exported.
			red.applyTexture();
			model.setEditMode(EditMode.INDEXES);
			File indexFile = new File(dir, "red.sfx4idx");
			model.saveIndexFile(indexFile);
			// After importing with edit option 1, position 1 holds the imported index under its
			// exported name, インデックス1, and the former blue pixel at (3,0) shows the texture.
			model.setEditOption(1);
			model.openIndexFile(indexFile);

			assertEquals("インデックス1", model.getProject().getDefinitionLayers().idxColor.get(1).name.get());
			assertEquals(0xFF00FFFF, pixel(model.getPreviewImage(), 3, 0));
			assertEquals(0xFF008080, pixel(model.getPreviewImage(), 1, 0));

			File projectFile = new File(dir, "project.sfx4");
			int[] imported = ImageUtility.toArgb(model.getPreviewImage());
			model.saveProjectFile(projectFile);
			model.openProjectFile(projectFile);
			// The imported index survives a project save and reopen pixel for pixel.
			assertArrayEquals(imported, ImageUtility.toArgb(model.getPreviewImage()));
		});
	}

	@Test
	void textureIsTransformedAdjustedAndMixed() throws Exception {
		onFxThread(() -> {
			SFXProject project = openDefinition(dir, PreviewMode.REALINDEX);
			DefinitionIndex red = project.getDefinitionLayers().idxColor.get(0);
			int[] texture = { 0xFF00FF00, 0xFF00FFFF };
			red.textureImage.set(ImageUtility.toImage(2, 1, texture));
			red.setTextureData(2, 1, texture);
			red.textureRatio.set(0.5);
			red.applyTexture();
			// Half ratio mixes red and green equally: 255 × 0.5 rounds to 0x80 in both channels.
			assertEquals(0xFF808000, pixel(project.getPreviewImage(), 0, 0));

			// 中心(2,1)を基準に横2倍、さらにテクスチャ幅の半分ずらす。
			red.textureRatio.set(1.0);
			red.textureZoomX.set(2.0);
			red.textureOffsetX.set(0.5);
			red.applyTexture();
			assertEquals(0xFF00FF00, pixel(project.getPreviewImage(), 0, 0));
			assertEquals(0xFF00FFFF, pixel(project.getPreviewImage(), 2, 0));

			red.textureZoomX.set(1.0);
			red.textureOffsetX.set(0.0);
			red.textureRotate.set(180.0);
			red.textureBrightness.set(-0.5);
			red.applyTexture();
			// After resetting zoom and offset, rotating 180 degrees and lowering brightness by
			// 0.5, (0,0) is expected to show half-intensity cyan instead of green.
			assertEquals(0xFF008080, pixel(project.getPreviewImage(), 0, 0));
		});
	}
}
