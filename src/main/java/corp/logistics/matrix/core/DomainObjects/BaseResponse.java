/*
 * Holds the error status shared by service responses: an error code, message, stack trace text, a
 * checkpoint number and an optional exception. It is filled either from the no-arg constructor's
 * defaults or from a JSON object whose four keys are read by Deserialize, which subclasses extend.
 */
package corp.logistics.matrix.core.DomainObjects;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseResponse {

	int CheckPoint;
	protected int ErrorCode;
	protected Exception FullException;
	protected String ErrorMessage;
	protected String ErrorStackTrace;
	
	/*Constructors*/
	
	public BaseResponse(){
		// Integer.MIN_VALUE marks an error code that has not been set.
		ErrorCode = Integer.MIN_VALUE;
		ErrorMessage = null;
		ErrorStackTrace = null;
		CheckPoint = 0;
	}
	
	public BaseResponse(JSONObject jsonObj) throws JSONException{
		
		Deserialize(jsonObj);
	}
	
	/*Methods*/
	
	protected void Deserialize(JSONObject jsonObj) throws JSONException{
		
        // Each getter throws JSONException when its key is missing or of the wrong type, so all
        // four keys are required; FullException is never read from JSON.
        this.ErrorCode = jsonObj.getInt("ErrorCode");
        this.ErrorMessage = jsonObj.getString("ErrorMessage");
        this.ErrorStackTrace = jsonObj.getString("ErrorStackTrace");
        this.CheckPoint = jsonObj.getInt("CheckPoint");
	}
	
	/*Appropriate Gets And Sets*/
	
	public int getCheckPoint() {
		return CheckPoint;
	}
	public int getErrorCode() {
		return ErrorCode;
	}
	public String getErrorMessage() {
		return ErrorMessage;
	}
	public String getErrorStackTrace() {
		return ErrorStackTrace;
	}
	public Exception getFullException() {
		return FullException;
	}
	public void setCheckPoint(int checkPoint) {
		CheckPoint = checkPoint;
	}
	public void setErrorCode(int errorCode) {
		ErrorCode = errorCode;
	}
	public void setErrorMessage(String errorMessage) {
		ErrorMessage = errorMessage;
	}
	public void setErrorStackTrace(String errorStackTrace) {
		ErrorStackTrace = errorStackTrace;
	}
	public void setFullException(Exception fullException) {
		FullException = fullException;
	}
	
	
}
