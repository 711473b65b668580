// Stand-in for the Datalogic scanner SDK's BarcodeManager (a device SDK that no registry serves).
// It keeps the registered read listeners; read(text) hands a decoded barcode to them, as the
// device's scan engine does on a trigger pull.
package com.datalogic.decode;

import java.util.ArrayList;
import java.util.List;

public class BarcodeManager {
    private static final List<BarcodeManager> OPEN = new ArrayList<>();
    private final List<ReadListener> listeners = new ArrayList<>();

    public BarcodeManager() {
        synchronized (OPEN) {
            OPEN.add(this);
        }
    }

    public int addReadListener(ReadListener listener) throws DecodeException {
        listeners.add(listener);
        return 0;
    }

    public int removeReadListener(ReadListener listener) throws DecodeException {
        listeners.remove(listener);
        return 0;
    }

    public int release() {
        listeners.clear();
        synchronized (OPEN) {
            OPEN.remove(this);
        }
        return 0;
    }

    /** The scan engine decoded text: every open manager passes it to its listeners. */
    public static void read(String text) {
        List<BarcodeManager> managers;
        synchronized (OPEN) {
            managers = new ArrayList<>(OPEN);
        }
        DecodeResult result = () -> text;
        for (BarcodeManager manager : managers)
            for (ReadListener listener : new ArrayList<>(manager.listeners))
                listener.onRead(result);
    }
}
