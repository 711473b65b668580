/*
 * Describes one business unit a user may act in, with its name, description, customer id and a
 * list of customer entries. The JSON constructor first resets every field through Init and then
 * reads keys prefixed with m_. The customer list arrives flattened as a count plus one numbered
 * key per item rather than as a JSON array.
 */
package corp.logistics.matrix.core.DomainObjects;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class MatrixMobileSecurityContextListItem implements Serializable {

	private CustomerName[] Customers;
	public int BUSINESS_UNIT_ID;
	private String BUSINESS_UNIT_NAME;
	private boolean BUSINESS_UNIT_NAMEIsNull;
	private int CUSTOMER_ID;
	private String BUSINESS_UNIT_DESCRIPTION;
	private boolean BUSINESS_UNIT_DESCRIPTIONIsNull;
	
	/**
	 * Skips Init, so here the ids stay 0 and both IsNull flags stay false, unlike the
	 * Integer.MIN_VALUE and true defaults the JSON constructor starts from.
	 */
	public MatrixMobileSecurityContextListItem(){
		
	
	}
	
	public MatrixMobileSecurityContextListItem(JSONObject jsonObj) throws JSONException {
		
		Init();
		
		Deserialize(jsonObj);
	}
	 
	private void Init(){
		
		BUSINESS_UNIT_ID = Integer.MIN_VALUE;
		BUSINESS_UNIT_NAME = null;
		BUSINESS_UNIT_NAMEIsNull = true;
		CUSTOMER_ID = Integer.MIN_VALUE;
		BUSINESS_UNIT_DESCRIPTION = null;
		BUSINESS_UNIT_DESCRIPTIONIsNull = true;
		Customers = null;
		
	}
	
	/*Methods*/
	
	private void Deserialize(JSONObject jsonObj) throws JSONException{
		
		BUSINESS_UNIT_ID = jsonObj.getInt("m_BUSINESS_UNIT_ID");
		BUSINESS_UNIT_NAME = jsonObj.getString("m_BUSINESS_UNIT_NAME");
		// The IsNull flags come from their own keys and are not derived from the strings read just
		// above.
		BUSINESS_UNIT_NAMEIsNull = jsonObj.getBoolean("m_BUSINESS_UNIT_NAMEIsNull");
		CUSTOMER_ID = jsonObj.getInt("m_CUSTOMER_ID");
		BUSINESS_UNIT_DESCRIPTION = jsonObj.getString("m_BUSINESS_UNIT_DESCRIPTION");
		BUSINESS_UNIT_DESCRIPTIONIsNull = jsonObj.getBoolean("m_BUSINESS_UNIT_DESCRIPTIONIsNull");

		JSONObject localJSONItem;
	    // With a count of 2 the loop reads m_Customers_0 and m_Customers_1; a count of zero or
	    // less leaves Customers null from Init rather than an empty array.
	    int numItems = jsonObj.getInt("Customers_COUNT");
	    if (numItems > 0)
	    {
	      Customers = new CustomerName[numItems];
	      for (int i = 0; i < numItems; i++)
	      {
	    	localJSONItem = jsonObj.getJSONObject("m_Customers_" + String.valueOf(i));
	        if (localJSONItem != null)
	        {
	          Customers[i] = new CustomerName(localJSONItem);
	        }
	      }
	    }
		
		
	}
	
	/*Appropriate Gets and Sets*/
	
	public String getBUSINESS_UNIT_DESCRIPTION() {
		return BUSINESS_UNIT_DESCRIPTION;
	}
	public int getBUSINESS_UNIT_ID() {
		return BUSINESS_UNIT_ID;
	}
	public String getBUSINESS_UNIT_NAME() {
		return BUSINESS_UNIT_NAME;
	}
	public int getCUSTOMER_ID() {
		return CUSTOMER_ID;
	}
	/**
	 * Returns the stored array itself, so changes made by the caller are seen by this object.
	 */
	public CustomerName[] getCustomers() {
		return Customers;
	}
	public boolean isBUSINESS_UNIT_DESCRIPTIONIsNull() {
		return BUSINESS_UNIT_DESCRIPTIONIsNull;
	}
	public boolean isBUSINESS_UNIT_NAMEIsNull() {
		return BUSINESS_UNIT_NAMEIsNull;
	}
	public void setBUSINESS_UNIT_DESCRIPTION(String bUSINESS_UNIT_DESCRIPTION) {
		BUSINESS_UNIT_DESCRIPTION = bUSINESS_UNIT_DESCRIPTION;
	}
	public void setBUSINESS_UNIT_DESCRIPTIONIsNull(boolean bUSINESS_UNIT_DESCRIPTIONIsNull) {
		BUSINESS_UNIT_DESCRIPTIONIsNull = bUSINESS_UNIT_DESCRIPTIONIsNull;
	}
	public void setBUSINESS_UNIT_ID(int bUSINESS_UNIT_ID) {
		BUSINESS_UNIT_ID = bUSINESS_UNIT_ID;
	}
	public void setBUSINESS_UNIT_NAME(String bUSINESS_UNIT_NAME) {
		BUSINESS_UNIT_NAME = bUSINESS_UNIT_NAME;
	}
	public void setBUSINESS_UNIT_NAMEIsNull(boolean bUSINESS_UNIT_NAMEIsNull) {
		BUSINESS_UNIT_NAMEIsNull = bUSINESS_UNIT_NAMEIsNull;
	}
	public void setCUSTOMER_ID(int cUSTOMER_ID) {
		CUSTOMER_ID = cUSTOMER_ID;
	}
	public void setCustomers(CustomerName[] customers) {
		Customers = customers;
	}
	
	
}
