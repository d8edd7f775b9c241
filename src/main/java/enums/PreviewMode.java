/*
 * Selects how SFXProject.getPreviewImage colours each pixel of the preview.
 */
package enums;

public enum PreviewMode {
	SHADOWONLY,
	INDEXMAP,
	REALINDEX,
	EXPORTPREVIEW,
	REDUCED,
	;
}
