/*
 * Lists named settings, each with a storage key and a starting value; the single entry starts at
 * the user's home folder.
 */
package enums;

public enum SettingParameters {
	// ファイルダイアログを開くフォルダ
	INITFOLDER("INITFOLDER", System.getProperty("user.home")),
	;


	private final String key;
	private final String initialValue;

	SettingParameters(String key, String initialValue) {
		this.key = key;
		this.initialValue = initialValue;
	}

	public String getKey() {
		return this.key;
	}

	public String getInitialValue() {
		return this.initialValue;
	}
}
