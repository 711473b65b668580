// Stand-in for the Datalogic scanner SDK (a device SDK that no registry serves).
package com.datalogic.decode;

public class DecodeException extends Exception {
    public DecodeException(String message) {
        super(message);
    }
}
