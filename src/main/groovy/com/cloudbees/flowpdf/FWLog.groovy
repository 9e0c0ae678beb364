/*
 * The one logger of the library. Lines go to standard output with the masked values of Log hidden.
 * The log level (INFO by default) decides whether the debug and trace lines are written.
 */
package com.cloudbees.flowpdf

class FWLog {

    static final int ERROR = 0
    static final int INFO = 1
    static final int DEBUG = 2
    static final int TRACE = 3

    private static final FWLog instance = new FWLog()

    int logLevel = INFO

    static FWLog getInstance() {
        instance
    }

    void trace(Object... messages) {
        if (logLevel >= TRACE) {
            write('[TRACE]', messages)
        }
    }

    void debug(Object... messages) {
        if (logLevel >= DEBUG) {
            write('[DEBUG]', messages)
        }
    }

    void info(Object... messages) {
        write('[INFO]', messages)
    }

    void error(Object... messages) {
        write('[ERROR]', messages)
    }

    /**
     * The diagnostic lines are marked, so the warnings and notes meant for the user can be told
     * apart from the rest of the log.
     */
    void warnDiag(Object... messages) {
        write('[DIAG][WARNING]', messages)
    }

    void infoDiag(Object... messages) {
        write('[DIAG][INFO]', messages)
    }

    private static void write(String level, Object[] messages) {
        System.out.println(Log.mask(level + ' ' + messages.join(' ')))
    }
}
