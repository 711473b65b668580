/*
 * Carries a language resource table mapping integer ids to description text, along with the
 * inherited error fields. Deserialize reads the base fields and then turns each element of the
 * LanguageResource array into an MBLLR whose id and description go into the table. Serialize does
 * the reverse and writes the base fields back under the same keys.
 */
package corp.logistics.matrix.core.DomainObjects;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MobileLanguageDoc extends BaseResponse {
	
	private Hashtable<Integer,String> LanguageResource;
	
	/*Constructors*/
	
	public MobileLanguageDoc(){
		Init();
	}
	
	public MobileLanguageDoc(JSONObject jsonObj) throws JSONException{
		Init();
		Deserialize(jsonObj);
	}
	
	private void Init(){
		LanguageResource = new Hashtable<Integer, String>();
	}
	
	/*Methods*/
	@Override
	protected void Deserialize(JSONObject jsonObj) throws JSONException {
		
		super.Deserialize(jsonObj);
		
		JSONArray localJSONArray;
		MBLLR localMBLLRDoc;
		
		// A LanguageResource value reading "null" in any letter case is skipped, leaving the table
		// empty.
		if(!jsonObj.getString("LanguageResource").equalsIgnoreCase("null")){
			localJSONArray = jsonObj.getJSONArray("LanguageResource");
			
			for (int i = 0; i < localJSONArray.length(); i++)
		      {
				localMBLLRDoc = new MBLLR(localJSONArray.getJSONObject(i));
				// Hashtable keys are unique, so when two elements share an id the later one
				// replaces the earlier.
				LanguageResource.put(localMBLLRDoc.getLANGUAGE_RESOURCE_ID(), localMBLLRDoc.getDESCRIPTION());
		      }
		}
		
	}
	
	public JSONObject Serialize() throws JSONException{
		JSONObject retVal = new JSONObject();
		
		JSONArray localJSONArray = new JSONArray();
		MBLLR localMBLLRDoc;
		
		// Hashtable gives no fixed iteration order, so the written array may list entries in a
		// different order than they were read.
		Iterator iterator = LanguageResource.entrySet().iterator();
	    while(iterator.hasNext()){
	          Map.Entry mapEntry = (Map.Entry) iterator.next();
	          localMBLLRDoc = new MBLLR();
	          localMBLLRDoc.setLANGUAGE_RESOURCE_ID((Integer)mapEntry.getKey());
	          localMBLLRDoc.setDESCRIPTION(mapEntry.getValue().toString());
	          localJSONArray.put(localMBLLRDoc.Serialize());
	   }
	   retVal.put("LanguageResource", localJSONArray);
	   
	   retVal.put("ErrorCode", this.ErrorCode);
	   retVal.put("ErrorMessage", this.ErrorMessage);
	   retVal.put("ErrorStackTrace", this.ErrorStackTrace);
	   retVal.put("CheckPoint", this.CheckPoint);
	   
	   return retVal;
	}

	/*Appropriate Gets And Sets*/
	
	public Hashtable<Integer,String> getLanguageResource() {
		return LanguageResource;
	}

	public void setLanguageResource(Hashtable<Integer,String> languageResource) {
		LanguageResource = languageResource;
	}
	
	

}
