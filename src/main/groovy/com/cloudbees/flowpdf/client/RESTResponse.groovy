/*
 * Holds the outcome of one REST call as a value object built through the Groovy builder: URL,
 * protocol, success flag, status code and line, headers, optional cookie, media type and body.
 * Unset fields keep their defaults: success true, content type the binary constant, cookie and
 * content null.
 */
package com.cloudbees.flowpdf.client

import groovy.transform.builder.Builder
import okhttp3.MediaType
import okhttp3.Protocol
import org.jetbrains.annotations.NotNull

/**
 * RESTResponse holds the result of a REST request.
 */
@Builder
class RESTResponse {
    /**
     * Response URL.
     */
    @NotNull
    String url

    /**
     * HTTP Protocol. See {@link Protocol} for details
     */
    @NotNull
    Protocol protocol

    /**
     * True if response was successful.
     */
    @NotNull
    boolean success = true

    /**
     * HTTP response status code.
     */
    @NotNull
    Integer statusCode

    /**
     * Response status line.
     */
    @NotNull
    String statusLine

    /**
     * Response headers.
     */
    Map<String, String> headers

    /**
     * Cookie if present in response
     */
    String cookie = null

    /**
     * Response content type.
     */
    @NotNull
    MediaType contentType = Constants.CT_BINARY

    /**
     * Response body.
     */
    def content = null

    /**
     * Renders every field except cookie on one line, for logging and debugging.
     */
    @Override
    String toString() {
        // Nulls concatenate as the text null, so an empty response still prints.
        return "RESTResponse{" +
            "url=" + url +
            ", protocol=" + protocol +
            ", success=" + success +
            ", statusCode=" + statusCode +
            ", statusLine='" + statusLine + '\'' +
            ", headers=" + headers +
            ", contentType=" + contentType +
            ", content=" + content +
            '}'
    }
}
