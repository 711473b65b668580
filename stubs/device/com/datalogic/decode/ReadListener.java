// Stand-in for the Datalogic scanner SDK (a device SDK that no registry serves): the read callback.
package com.datalogic.decode;

public interface ReadListener {
    void onRead(DecodeResult result);
}
