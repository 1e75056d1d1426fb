/*
 * Checked exception that doPost throws in place of a SocketException after cancelConnection has
 * been called; the original exception is kept as the cause.
 */
package com.talrivel.call.net;

public class IOCancelledException extends Exception {

    private static final long serialVersionUID = 1L;

    public IOCancelledException() {
    }

    public IOCancelledException(String detailMessage) {
        super(detailMessage);
    }

    public IOCancelledException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public IOCancelledException(Throwable throwable) {
        super(throwable);
    }
}
