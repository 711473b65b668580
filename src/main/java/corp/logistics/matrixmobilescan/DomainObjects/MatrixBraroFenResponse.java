/*
 * Holds an array of app strings and an INTERNAL_ONLY flag, both public with no accessors.
 */
package corp.logistics.matrixmobilescan.DomainObjects;

import java.io.Serializable;

public class MatrixBraroFenResponse implements Serializable {

    public String[] APPS;
    public boolean INTERNAL_ONLY;
}
