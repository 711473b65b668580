/*
 * Empty class that declares no fields or methods of its own.
 */
package corp.logistics.matrix.core.DomainObjects;

public class BaseRequest {

}
