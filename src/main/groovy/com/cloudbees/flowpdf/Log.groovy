/*
 * Keeps the secret values that must never be written in clear; FWLog replaces each of them with
 * [PROTECTED] in every line it writes.
 */
package com.cloudbees.flowpdf

class Log {

    static final String MASK = '[PROTECTED]'

    private static final Set<String> maskedValues = new HashSet<String>()

    /**
     * Null and empty values are ignored, so they never blank out a line.
     */
    static synchronized void addMaskedValue(String value) {
        if (value) {
            maskedValues << value
        }
    }

    static synchronized String mask(String text) {
        // The longest value goes first, so a secret that holds another one is still hidden whole.
        maskedValues.sort(false) { -it.length() }.each { text = text.replace(it, MASK) }
        text
    }
}
