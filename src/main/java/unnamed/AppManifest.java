/*
 * Gson fills these public fields from JSON keys named in each annotation; an absent key leaves its
 * field null, or zero for size.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;

public class AppManifest {
	@SerializedName("version")
	public String version;

	@SerializedName("message")
	public String message;

	@SerializedName("name")
	public String name;

	@SerializedName("status")
	public String status;

	@SerializedName("size")
	public int size;

	/**
	 * Filled from a JSON array of strings.
	 */
	@SerializedName("library")
	public String[] library;

	@SerializedName("starterclass")
	public String starterClass;
}
