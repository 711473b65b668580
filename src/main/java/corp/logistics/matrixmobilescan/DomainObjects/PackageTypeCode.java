/*
 * Gives each package kind a fixed numeric code through getNumericType: Package is 1, Asset is 2
 * and Master is 3.
 */
package corp.logistics.matrixmobilescan.DomainObjects;

public enum PackageTypeCode {
    Package(1),
    Asset(2),
    Master(3);

    private int type;

    PackageTypeCode(int type) {
        this.type = type;
    }

    public int getNumericType() {
        return type;
    }
}
