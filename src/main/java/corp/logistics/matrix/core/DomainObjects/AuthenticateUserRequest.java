/*
 * Holds a user name and password in two public fields.
 */
package corp.logistics.matrix.core.DomainObjects;

public class AuthenticateUserRequest {

    public String UserName;
    public String Password;
}
