package corp.logistics.matrix.core.DomainObjects;

/**
 * Reply of IsAlive: the server's current date.
 */
public class IsAliveResponse extends BaseResponse {

	private java.util.Date Date;

	public java.util.Date getDate() {
		return Date;
	}
}
