/*
 * Carries an error code plus optional class and function names, and render picks its wording from
 * whichever names are set.
 */
package com.cloudbees.flowpdf.exceptions

class MissingFunctionDefinition extends FlowPDFException {
    // Error code
    String errorCode = 'CBF0005MFD'
    static String emptyParamsMessage = 'Missing function definition.'

    // Class where passed function has to be defined
    String className
    // Function name
    String function

    MissingFunctionDefinition(String message = emptyParamsMessage) {
        super(message)
    }

    MissingFunctionDefinition(Map<String, String> params) {
        this.className = params['class']
        this.function = params['function']
    }

    /**
     * Arguments come function first, then class, the reverse of the field order, so swapping them
     * puts each name in the wrong slot of the message.
     */
    MissingFunctionDefinition(String function, String className) {
        this.className = className
        this.function = function
    }

    @Override
    String render() {
        // Null and empty strings both count as unset, so a class name without a function falls
        // through to the fixed text: className 'Foo' alone renders "Missing function definition."
        if (className && function) {
            return sprintf("Missing function definition. Class '%s' does not define function '%s'.", className, function)
        } else if (function) {
            return sprintf("Missing function definition. Function %s is not defined.", function)
        }

        return "Missing function definition."
    }
}
