package corp.logistics.matrix.core.DomainObjects;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One customer of a business unit, read from keys prefixed "m_" like its security context.
 */
public class CustomerName implements Serializable {

	private int CUSTOMER_ID;
	private String NAME;

	public CustomerName() {
	}

	public CustomerName(JSONObject jsonObj) throws JSONException {
		CUSTOMER_ID = jsonObj.getInt("m_CUSTOMER_ID");
		NAME = jsonObj.getString("m_NAME");
	}

	public int getCUSTOMER_ID() {
		return CUSTOMER_ID;
	}

	public String getNAME() {
		return NAME;
	}
}
