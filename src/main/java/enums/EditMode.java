/*
 * Selects whether the edit pane shows shared settings or one index.
 */
package enums;

public enum EditMode {
	GENERALS,
	INDEXES,
	;
}
