/*
 * Checks that each listed FlowPDF exception returns its fixed code from exceptionCode() and builds
 * its message from its arguments, whether they are given positionally or as named map entries.
 */
package com.cloudbees.flowpdf.exceptions

import org.junit.Test

class ExceptionsTest {

    @Test
    void eachExceptionGivesItsCodeAndMessage() {
        // Each row holds an exception, its expected code and its expected message, and the
        // closure's three typed parameters unpack the row.
        [
            [new MissingFunctionArgument('token', 'connect'), 'CBF0002MFA', "Missing argument 'token' of a function 'connect'."],
            [new MissingFunctionArgument('plain text'), 'CBF0002MFA', 'plain text'],
            [new EntityDoesNotExist("type 'x'", 'types', 'find'), 'CBF0006EDE', "Entity type 'x' does not exist in types, function 'find'."],
            [new MissingFunctionDefinition('run', 'Job'), 'CBF0005MFD', "Missing function definition. Class 'Job' does not define function 'run'."],
            [new UnexpectedEmptyValue('url', 'a URL'), 'CBF0001UEV', "Value of 'url' could not be empty. 'a URL' is expected."],
            [new UnexpectedMissingValue(where: 'port'), 'CBF0008UMV', "Value of 'port' could not be missing."],
            [new UnexpectedWrongValue(expected: 'number'), 'CBF0009UWV', "Got an unexpected wrong value. 'number' is expected."],
            [new WrongFunctionArgumentType('x', 'f', 'Integer'), 'CBF0003WAT', "Wrong type for argument 'x' of a function 'f', got: 'Integer'."],
            [new WrongFunctionArgumentValue(argument: 'n', got: '-1', expected: 'positive'), 'CBF0004WAV',
             "Got a wrong value of an argument 'n', got: '-1', expected: 'positive'."],
        ].each { FlowPDFException exception, String code, String message ->
            assert exception.exceptionCode() == code
            // Messages must match exactly, quotes and final period included; the one-argument
            // MissingFunctionArgument row shows that a lone argument becomes the whole message.
            assert exception.message == message
        }
    }
}
