/*
 * Builds the error reported when an argument has the wrong type. Callers either pass a finished
 * message or give the argument name, function name and the got and expected types, positionally or
 * as a map. `render()` then joins whichever of these details are set into one sentence.
 */
package com.cloudbees.flowpdf.exceptions

/**
 * A function or another definition got an argument of a wrong type
 */
class WrongFunctionArgumentType extends FlowPDFException {
    String errorCode = 'CBF0003WAT'
    static String emptyParamsMessage = 'Got an argument of a wrong type.'

    /**
     * Hands a ready message to the parent. With no argument, the static default text is used and
     * all detail fields stay null.
     */
    WrongFunctionArgumentType(String message = emptyParamsMessage) {
        super(message)
    }

    /**
     * Constructor
     * @param params (named)
     *  argument - name of the wrong argument
     *  function - name of the function with a wrong type
     *  got - got type
     *  expected - expected type
     */
    WrongFunctionArgumentType(Map<String, String> params) {
        // Keys missing from the map leave their field null, so `render()` just leaves that part
        // out.
        this.argument = params.get('argument')
        this.function = params.get('function')
        this.got = params.get('got')
        this.expected = params.get('expected')
    }

    /**
     * Constructor
     * @param argument - name of the wrong argument
     * @param function - name of the function with a wrong type
     * @param got (optional) - got type
     * @param expected (optional) - expected type
     */
    WrongFunctionArgumentType(String argument,
                              String function,
                              String got = null,
                              String expected = null
    ) {
        this.argument = argument
        this.function = function
        this.got = got
        this.expected = expected
    }

    @Override
    String render() {
        // Each part is added only when its field is non-empty by Groovy truth. For example,
        // argument 'x', function 'f' and got 'Integer' render as: Wrong type for argument 'x' of a
        // function 'f', got: 'Integer'.
        String message = this.argument ? "Wrong type for argument '$this.argument'" : 'Got an argument of a wrong type'

        if (this.function) {
            message += " of a function '$this.function'"
        }
        if (this.got) {
            message += ", got: '$this.got'"
        }
        if (this.expected) {
            message += ", expected: '$this.expected'"
        }

        return message + '.'
    }

    String argument
    String function
    String got
    String expected
}
