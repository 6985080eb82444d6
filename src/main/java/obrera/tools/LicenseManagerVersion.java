package obrera.tools;

import java.io.Serializable;

import ralradex.tools.RxTimeTools;

/**
 * This file contains the version of the license manager.
 * This class is used for version tracking.
 * 
 */
public class LicenseManagerVersion implements Serializable {

    private static final long serialVersionUID = 1L;
    
    private int VMAJOR = 6;
    private int VMINOR = 4;
    private int VFIX = 7;
    private int VINCREMENTAL = 1;
    private int DATE = 20240702;

    @Override
    public String toString() {
        return VMAJOR + "." + VMINOR + "." + VFIX + "." + VINCREMENTAL+ " " + RxTimeTools.formatDate(DATE);
    }
    
    /**
     * @return true if major/minor/fix version are equal
     */
    public boolean isEqual(LicenseManagerVersion version) {
        return this.VMAJOR == version.VMAJOR && this.VMINOR == version.VMINOR && this.VFIX == version.VFIX;
    }

    public int getMajor() {
        return VMAJOR;
    }

    public int getMinor() {
        return VMINOR;
    }

    public String getFullVersion() {
        return VMAJOR + "." + VMINOR + "." + VFIX + "." + VINCREMENTAL;
    }
    
    public static void main(String[] args) {
        System.out.println(new LicenseManagerVersion());
    }
}
