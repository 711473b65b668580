/*
 * Response that carries one mobile user in the public MobileUser field.
 */
package corp.logistics.matrix.core.DomainObjects;

public class MatrixMobileUserDoc extends BaseResponse {

    public MatrixMobileUser MobileUser;
}
