package com.smaato.sdk.flow;

import androidx.annotation.NonNull;

final class ErrorHandler {
    private ErrorHandler() {
    }

    /** Rethrows the errors that no stream may swallow. */
    static void throwIfFatal(@NonNull Throwable t) {
        if (t instanceof VirtualMachineError) {
            throw (VirtualMachineError) t;
        }
        if (t instanceof LinkageError) {
            throw (LinkageError) t;
        }
    }
}
