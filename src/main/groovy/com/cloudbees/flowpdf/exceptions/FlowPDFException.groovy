/*
 * Defines an abstract runtime exception with a settable error code and an optional message.
 * getMessage returns the stored message when one is set, and otherwise the subclass's render
 * result.
 */
package com.cloudbees.flowpdf.exceptions

import org.jetbrains.annotations.NotNull

/**
 * Base exception for all Flow Plugin exceptions with an error code.
 * The exception message can be directly set by passing it to super() or dynamically rendered by overriding
 * the render method.
 */
abstract class FlowPDFException extends RuntimeException {
    /**
     * Simple error code that will be dedicated to an exception.
     */
    String errorCode

    private String message

    /**
     * Leaves the message null, so getMessage falls through to render.
     */
    protected FlowPDFException() {}

    protected FlowPDFException(String message) {
        this.message = message
    }

    String exceptionCode() {
        getErrorCode()
    }

    /**
     * Gets the message of the exception or renders it if null.
     */
    @Override
    String getMessage() {
        if (this.message != null) {
            return this.message
        }
        // Runs again on every call while the message is null, because its result is never stored.
        render()
    }

    @NotNull
    abstract String render()

    /**
     * Passing null here makes getMessage use render again.
     */
    void setMessage(String message) {
        this.message = message
    }
}
