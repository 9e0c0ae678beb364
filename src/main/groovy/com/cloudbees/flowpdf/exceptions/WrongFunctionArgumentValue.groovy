/*
 * Builds the error reported when an argument has a value the logic rejects. It works like the
 * wrong-type error: it takes a finished message or the argument, function, got and expected
 * values. `render()` then joins those details into one sentence ending in a period.
 */
package com.cloudbees.flowpdf.exceptions

/**
 * A function, another definition or some logic against user logic
 */
class WrongFunctionArgumentValue extends FlowPDFException {
    String errorCode = 'CBF0004WAV'

    /**
     * The default refers to the static text declared below. Static fields are set up before any
     * instance exists, so the default resolves. Detail fields stay null on this path.
     */
    WrongFunctionArgumentValue(String message = emptyParamsMessage) {
        super(message)
    }

    static String emptyParamsMessage = 'Got a wrong value for an argument.'

    /**
     * Constructor
     * @param params (named)
     *  argument - name of the argument with a wrong value
     *  function - name of the function with a wrong value of an argument
     *  got - got value
     *  expected - expected value
     */
    WrongFunctionArgumentValue(Map<String, String> params) {
        // Absent keys give null fields. Null fields, like empty ones, are left out of the rendered
        // text.
        this.argument = params.get('argument')
        this.function = params.get('function')
        this.got = params.get('got')
        this.expected = params.get('expected')
    }

    /**
     * Constructor
     * @param argument - name of the argument with a wrong value
     * @param function - name of the function with a wrong value of an argument
     * @param got (optional) - got value
     * @param expected (optional) - expected value
     */
    WrongFunctionArgumentValue(String argument,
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
        // The opening depends on whether an argument name is known. For example, argument 'n', got
        // '-1' and expected 'positive' with no function give: Got a wrong value of an argument
        // 'n', got: '-1', expected: 'positive'.
        String message = this.argument ? "Got a wrong value of an argument '$this.argument'" : 'Got a wrong value for an argument'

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
