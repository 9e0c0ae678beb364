/*
 * Reports an argument that a function needs and did not get, with an error code. Callers pass a
 * finished message or the argument and function names, which render joins into one sentence.
 */
package com.cloudbees.flowpdf.exceptions

class MissingFunctionArgument extends FlowPDFException {
    String errorCode = 'CBF0002MFA'

    // Name of the missing argument
    String argument
    // Function that needs it
    String function

    MissingFunctionArgument(String message) {
        super(message)
    }

    MissingFunctionArgument(String argument, String function) {
        this.argument = argument
        this.function = function
    }

    @Override
    String render() {
        return sprintf("Missing argument '%s' of a function '%s'.", argument, function)
    }
}
