// Stand-in for the Datalogic scanner SDK's ScannerProperties (a device SDK that no registry serves):
// the keyboard wedge setting, edited and stored on a BarcodeManager.
package com.datalogic.decode.configuration;

import com.datalogic.decode.BarcodeManager;

public class ScannerProperties {
    public final KeyboardWedge keyboardWedge = new KeyboardWedge();

    public static class BooleanProperty {
        private boolean value = true;

        public void set(boolean value) {
            this.value = value;
        }

        public boolean get() {
            return value;
        }
    }

    public static class KeyboardWedge {
        public final BooleanProperty enable = new BooleanProperty();
    }

    public static ScannerProperties edit(BarcodeManager manager) {
        return new ScannerProperties();
    }

    public int store(BarcodeManager manager, boolean save) {
        return 0;
    }
}
