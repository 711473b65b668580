/*
 * Builds a row from a JSON object, and Serialize writes it back under the same two keys. Serialize
 * output can therefore be passed to the JSON constructor.
 */
package corp.logistics.matrix.core.DomainObjects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One language resource row: an id and its description text.
 */
public class MBLLR {

	private Integer LANGUAGE_RESOURCE_ID;
	private String DESCRIPTION;

	public MBLLR() {
	}

	public MBLLR(JSONObject jsonObj) throws JSONException {
		// getInt throws JSONException when the key is missing or not a number, so this constructor
		// never leaves the id null.
		LANGUAGE_RESOURCE_ID = jsonObj.getInt("LANGUAGE_RESOURCE_ID");
		DESCRIPTION = jsonObj.getString("DESCRIPTION");
	}

	public JSONObject Serialize() throws JSONException {
		JSONObject retVal = new JSONObject();
		// With org.json, putting a null value removes the key, so a null id or description is left
		// out of the result.
		retVal.put("LANGUAGE_RESOURCE_ID", LANGUAGE_RESOURCE_ID);
		retVal.put("DESCRIPTION", DESCRIPTION);
		return retVal;
	}

	public String getDESCRIPTION() {
		return DESCRIPTION;
	}

	public Integer getLANGUAGE_RESOURCE_ID() {
		return LANGUAGE_RESOURCE_ID;
	}

	public void setDESCRIPTION(String dESCRIPTION) {
		DESCRIPTION = dESCRIPTION;
	}

	public void setLANGUAGE_RESOURCE_ID(Integer lANGUAGE_RESOURCE_ID) {
		LANGUAGE_RESOURCE_ID = lANGUAGE_RESOURCE_ID;
	}
}
