/*
 * Maps each fault category to a fixed integer code returned by getNumericType.
 */
package corp.logistics.matrix.core.DomainObjects;

public enum ServiceErrorFaultCodeEnum {

	NO_FAULT(0),SERVER_FAULT(1),CLIENT_FAULT(2);
	
	private int type;
	
	/*Constructors*/
	
	private ServiceErrorFaultCodeEnum(int type){
		this.type = type;
	}
	
	public int getNumericType(){
		return type;
	}

}
