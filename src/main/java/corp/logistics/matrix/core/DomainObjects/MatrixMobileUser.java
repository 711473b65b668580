/*
 * Describes a signed-in user: identity, locale, role names and the business units the user may act
 * in, plus a chosen unit and a driver id set after loading. The JSON constructor resets fields
 * through Init and then reads m_-prefixed keys, decoding each security context entry through the
 * list item's own JSON constructor. Email and DriverId are not read from JSON and are only set
 * through their setters.
 */
package corp.logistics.matrix.core.DomainObjects;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public  class MatrixMobileUser implements Serializable {
	
	private String[] Roles;
	private int UserId;
	private String UserName;
	private String Email;
	private String FirstName;
	private String LastName;
	private boolean UserIdIsNull;
	private int Locale;
	private MatrixMobileSecurityContextListItem[] SecurityContext;
	private MatrixMobileSecurityContextListItem SelectedBU;
	private String DriverId;
	
	/*Constructors*/
	
	public MatrixMobileUser()
	{
		Init();
	}
	
	public MatrixMobileUser(JSONObject jsonObj) throws JSONException
	{
		Init();
		
		Deserialize(jsonObj);
	}
	
	/**
	 * Email and DriverId are left out here and keep Java's null default.
	 */
	private void Init()
	{
		UserName = null;
		FirstName = null;
		LastName = null;
		UserId = Integer.MIN_VALUE;
		UserIdIsNull = true;
		Locale = Integer.MIN_VALUE;
		Roles = null;
		SecurityContext = null;
		SelectedBU = null;
	}
	
	/*Methods*/
	
	protected void Deserialize(JSONObject jsonObj) throws JSONException
	{
	    this.UserName = jsonObj.getString("m_UserName");
	    this.FirstName = jsonObj.getString("m_FirstName");
	    this.LastName = jsonObj.getString("m_LastName");
	    this.UserId = jsonObj.getInt("m_UserId");
	    this.UserIdIsNull = jsonObj.getBoolean("m_UserIdIsNull");
	    this.Locale = jsonObj.getInt("m_Locale");

		JSONObject localJSONItem;
	    // Roles and SecurityContext both use a count key plus numbered keys; a Roles_COUNT of 3
	    // reads m_Roles_0 to m_Roles_2, while zero or less leaves the array null.
	    int numItems = jsonObj.getInt("Roles_COUNT");
	    if (numItems > 0)
	    {
	      this.Roles = new String[numItems];
	      for (int i = 0; i < numItems; i++)
	      {
	    	  this.Roles[i] = jsonObj.getString("m_Roles_" + String.valueOf(i));
	      }
	    } 
		
	    numItems = jsonObj.getInt("SecurityContext_COUNT");
	    if (numItems > 0)
	    {
	      this.SecurityContext = new MatrixMobileSecurityContextListItem[numItems];
	      for (int i = 0; i < numItems; i++)
	      {
	    	  localJSONItem = jsonObj.getJSONObject("m_SecurityContext_" + String.valueOf(i));
	    	  // A missing numbered key makes getJSONObject throw, which ends the whole load.
	    	  this.SecurityContext[i] =  new MatrixMobileSecurityContextListItem(localJSONItem);
	      }
	    }
	}
	


	/*Appropriate Gets And Sets*/
	
	public String getDriverId(){
		return DriverId;
	}
	
	public String getEmail() {
		return Email;
	}

	public String getFirstName() {
		return FirstName;
	}

	public String getLastName() {
		return LastName;
	}

	public int getLocale() {
		return Locale;
	}

	/**
	 * Returns the stored array, not a copy, so caller changes reach this user.
	 */
	public String[] getRoles() {
		return Roles;
	}

	public MatrixMobileSecurityContextListItem[] getSecurityContext() {
		return SecurityContext;
	}

	/**
	 * Returns the selected unit, or the first security context entry when none is selected; in
	 * that case SecurityContext must hold at least one item, since a null or empty array throws.
	 */
	public MatrixMobileSecurityContextListItem getSelectedBU() {
		
		if (SelectedBU != null) {
			return SelectedBU;
		}
		
		// Defaults to the first security context when none was selected
		return SecurityContext[0];
	}

	public int getUserId() {
		return UserId;
	}

	public String getUserName() {
		return UserName;
	}

	public boolean isUserIdIsNull() {
		return UserIdIsNull;
	}

	public void setDriverId(String driverId) {
		DriverId = driverId;
	}
	
	public void setEmail(String email) {
		Email = email;
	}

	public void setFirstName(String firstName) {
		FirstName = firstName;
	}

	public void setLastName(String lastName) {
		LastName = lastName;
	}

	public void setLocale(int locale) {
		Locale = locale;
	}

	public void setRoles(String[] roles) {
		Roles = roles;
	}

	public void setSecurityContext(MatrixMobileSecurityContextListItem[] securityContext) {
		SecurityContext = securityContext;
	}

	/**
	 * Passing null here restores the fallback to the first security context.
	 */
	public void setSelectedBU(MatrixMobileSecurityContextListItem selectedBU) {
		SelectedBU = selectedBU;
	}

	public void setUserId(int userId) {
		UserId = userId;
	}

	public void setUserIdIsNull(boolean userIdIsNull) {
		UserIdIsNull = userIdIsNull;
	}

	public void setUserName(String userName) {
		UserName = userName;
	}

}
