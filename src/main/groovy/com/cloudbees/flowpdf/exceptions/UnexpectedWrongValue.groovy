package com.cloudbees.flowpdf.exceptions

/**
 * Reports a wrong value with its error code, an optional variable name and an optional expected
 * value. render builds the most specific of four messages from whichever fields are non-empty.
 */
class UnexpectedWrongValue extends FlowPDFException {
    String errorCode = 'CBF0009UWV'
    static String emptyParamsMessage = 'Got an unexpected wrong value.'

    // Name of argument/variable that contains wrong value.
    String where
    // Expected value that variable should have.
    String expected

    UnexpectedWrongValue(String message = emptyParamsMessage) {
        super(message)
    }

    UnexpectedWrongValue(Map<String, String> params) {
        // Null or empty entries are skipped, so the field keeps its null default; render would
        // treat an empty string the same way.
        if (params['where']) {
            this.where = params['where']
        }
        if (params['expected']) {
            this.expected = params['expected']
        }
    }

    UnexpectedWrongValue(String where, String expected) {
        this.where = where
        this.expected = expected
    }

    @Override
    String render() {
        // Example: where 'port' and expected 'number' give "Value of 'port' is wrong. 'number' is
        // expected."
        if (where && expected) {
            return sprintf("Value of '%s' is wrong. '%s' is expected.", where, expected)
        } else if (where) {
            return sprintf("Value of '%s' is wrong.", where)
        } else if (expected) {
            return sprintf("Got an unexpected wrong value. '%s' is expected.", expected)
        }

        return "Got an unexpected wrong value."
    }
}
