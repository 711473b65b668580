/*
 * Maps each service error category to a fixed integer code, zero meaning no error, returned by
 * getNumericType.
 */
package corp.logistics.matrix.core.DomainObjects;

public enum ServiceErrorTypeCodeEnum {

	NO_ERROR(0),BUSINESS_RULE_ERROR(1),SYSTEM_ERROR(2),AUTHENTICATION_ERROR(3);
	
	private int type;
	
	/*Constructors*/
	
	private ServiceErrorTypeCodeEnum(int type){
		this.type = type;
	}
	
	/*Methods*/
	
	public int getNumericType(){
		return type;
	}
}
