/*
 * Describes a parent package by its id, preamble, loaded flag and master flag, and owns a list of
 * its child packages.
 */
package corp.logistics.matrixmobilescan.DomainObjects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ParentPackage implements Serializable {

    private String Preamble;
    private String ParentPackageId;
    private boolean Loaded;
    private boolean Master;
    /**
     * Starts empty and has no setter; the getter returns the live list, so children are added or
     * removed through it and every holder of this package sees the change.
     */
    private List<ChildPackage> ChildPackages = new ArrayList<>();

    public List<ChildPackage> getChildPackages() {
        return ChildPackages;
    }

    public String getParentPackageId() {
        return ParentPackageId;
    }

    public String getPreamble() {
        return Preamble;
    }

    public boolean isLoaded() {
        return Loaded;
    }

    public boolean isMaster() {
        return Master;
    }

    public void setLoaded(boolean loaded) {
        Loaded = loaded;
    }

    public void setMaster(boolean master) {
        Master = master;
    }

    public void setParentPackageId(String parentPackageId) {
        ParentPackageId = parentPackageId;
    }

    public void setPreamble(String preamble) {
        Preamble = preamble;
    }
}
