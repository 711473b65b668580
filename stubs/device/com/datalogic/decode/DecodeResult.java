// Stand-in for the Datalogic scanner SDK (a device SDK that no registry serves): one decoded barcode.
package com.datalogic.decode;

public interface DecodeResult {
    String getText();
}
