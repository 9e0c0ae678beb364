package com.cloudbees.flowpdf.exceptions

/**
 * Reports a missing value with an error code, an optional variable name and an optional expected
 * value. render checks both fields, then each alone, then falls back to fixed text, so any
 * non-empty field shows up in the message.
 */
class UnexpectedMissingValue extends FlowPDFException {

    String errorCode = 'CBF0008UMV'
    static String emptyParamsMessage = 'Got an unexpected missing value.'

    // Name of an argument/variable that has missing value.
    String where
    // Expected value that variable should have.
    String expected

    /**
     * Only this constructor passes text to the parent; render ignores that text and reads only
     * where and expected.
     */
    UnexpectedMissingValue(String message = emptyParamsMessage) {
        super(message)
    }

    UnexpectedMissingValue(Map<String, String> params) {
        where = params['where']
        expected = params['expected']
    }

    UnexpectedMissingValue(String where, String expected) {
        this.where = where
        this.expected = expected
    }

    @Override
    String render() {
        if (where && expected) {
            return sprintf(
                "Value of '%s' could not be missing. '%s' is expected.",
                where,
                expected
            )
        } else if (where) {
            return sprintf("Value of '%s' could not be missing.", where)
        } else if (expected) {
            // Example: expected 'JSON' alone yields "Got an unexpected missing value. 'JSON' is
            // expected."
            return sprintf("Got an unexpected missing value. '%s' is expected.", expected)
        }

        return "Got an unexpected missing value."
    }
}
