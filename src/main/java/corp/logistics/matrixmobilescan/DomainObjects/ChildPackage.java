/*
 * Describes one child package: its ID, a preamble string, a part flag, an asset flag and a part
 * quantity. Each field is public and also has a bean getter and setter. The two flags are
 * independent, so nothing here stops both from being true or both false.
 */
package corp.logistics.matrixmobilescan.DomainObjects;

import java.io.Serializable;

public class ChildPackage implements Serializable {

    public String ChildPackageId;
    public String Preamble;
    public boolean Part;
    public boolean Asset;
    /**
     * Defaults to 0 when never set, and no code in the class ties it to the Part flag.
     */
    public int PartQuantity;

    public String getChildPackageId() {
        return ChildPackageId;
    }

    public void setChildPackageId(String childPackageId) {
        ChildPackageId = childPackageId;
    }

    public String getPreamble() {
        return Preamble;
    }

    public void setPreamble(String preamble) {
        Preamble = preamble;
    }

    public boolean isPart() {
        return Part;
    }

    public void setPart(boolean part) {
        Part = part;
    }

    public boolean isAsset() {
        return Asset;
    }

    public void setAsset(boolean asset) {
        Asset = asset;
    }

    public int getPartQuantity() {
        return PartQuantity;
    }

    public void setPartQuantity(int partQuantity) {
        PartQuantity = partQuantity;
    }
}
