/*
 * Gson-mapped holder for a starter version string and a private data field.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;

public class StarterData {

	@SerializedName("starterversion")
	public String starterVersion;

	@SerializedName("data")
	private String data;
}
