package com.cloudbees.flowpdf.exceptions

/**
 * Describes an empty value with an error code, the variable name and what it should hold; render
 * chooses one of four messages by which of the two fields is non-empty.
 */
class UnexpectedEmptyValue extends FlowPDFException {
    String errorCode = 'CBF0001UEV'
    static String emptyParamsMessage = 'Got an unexpected empty value.'

    // Name of argument/variable that contains empty value.
    String where
    // Expected value that variable should have.
    String expected

    UnexpectedEmptyValue(String message = emptyParamsMessage) {
        super(message)
    }

    /**
     * A key absent from the map leaves its field null, which render treats the same as not given.
     */
    UnexpectedEmptyValue(Map<String, String> params) {
        where = params['where']
        expected = params['expected']
    }

    UnexpectedEmptyValue(String where, String expected) {
        this.where = where
        this.expected = expected
    }

    @Override
    String render() {
        // Example: where 'url' with no expected gives "Value of 'url' could not be empty."
        if (where && expected) {
            return sprintf("Value of '%s' could not be empty. '%s' is expected.", where, expected)
        } else if (where) {
            return sprintf("Value of '%s' could not be empty.", where)
        } else if (expected) {
            return sprintf("Got an unexpected empty value. '%s' is expected.", expected)
        }

        return "Got an unexpected empty value."
    }
}
