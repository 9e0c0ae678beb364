/*
 * Collects the settings for one REST request (path, timeout, request content type, accepted
 * response types, query parameters and headers) and checks or normalises each value as it is set.
 * The setters hold the rules: a negative timeout is rejected, header names are matched without
 * regard to case, a null value deletes an existing entry, and overwrite=false keeps an existing
 * value. Each fluent with* method goes through the same setters and returns this so calls can be
 * chained. Null or empty content-type and accept arguments fall back to the JSON and any-type
 * defaults from Constants.
 */
package com.cloudbees.flowpdf.client

import com.cloudbees.flowpdf.FWLog
import com.cloudbees.flowpdf.exceptions.UnexpectedWrongValue

import okhttp3.MediaType

import org.jetbrains.annotations.NotNull
import org.jetbrains.annotations.Nullable

/**
 * REST request preparation properties
 */
class RESTPreparation {

    static final FWLog fwLog = FWLog.getInstance()

    String pathUrl = ''
    /**
     * Null means no timeout has been given; setRequestTimeout also allows zero.
     */
    Long requestTimeout = null

    /**
     * Request content-type
     */
    okhttp3.MediaType requestContentType = Constants.CT_JSON

    /**
     * Server response accepted content-types
     */
    String acceptedMimeTypes = Constants.CT_ANY.toString()

    /**
     * The target URL query parameters
     */
    Map<String, String> queries = [:]
    /**
     * Target HTTP headers
     */
    Map<String, String> headers = [:]

    /**
     * Sets the request timeout
     *
     * @param requestTimeout - HTTP(s) request timeout (in milliseconds)
     */
    void setRequestTimeout(@Nullable Long requestTimeout) {
        // Null and zero pass, so -1 throws while 0 and 5000 are stored as they are.
        if (requestTimeout != null && requestTimeout < 0) {
            throw new UnexpectedWrongValue('The \"Request timeout\" parameter should be null, a zero or positive value.')
        }
        this.requestTimeout = requestTimeout
    }

    /**
     * Sets or remove the target URL query parameter
     *
     * @param name - query parameter name
     * @param value - a value for assignment
     * @param overwrite - if param not specified or true - overwrites value. If false and param is set - do not update
     */
    void setQuery(@NotNull String name, @Nullable String value, boolean overwrite = true) {
        // A null value removes a key that is present. When the key is absent the value is put
        // whatever it is, and overwrite is not checked, so a first call with overwrite=false still
        // stores its value.
        if (queries.containsKey(name)) {
            if (value == null) {
                queries.remove(name)
            } else if (overwrite) {
                queries.put(name, value)
            }
        } else {
            queries.put(name, value)
        }
    }

    /**
     * Sets or remove the target HTTP header with case insensitive. Only one header of the name can be installed.
     *
     * @param name - header name
     * @param value - a value for assignment. May be URL-encoded.
     * @param overwrite - if param not specified or true - overwrites value. If false and param is set - do not update
     */
    void setHeader(@NotNull String name, @Nullable String value, boolean overwrite = true) {
        String nameLC = name.toLowerCase()
        // The stored key keeps the case of its first spelling, so setting "content-type" after
        // "Content-Type" replaces the value under "Content-Type" and never adds a second entry.
        String existHeaderName = headers.find { it.key.toLowerCase() == nameLC }?.key
        if (existHeaderName) {
            if (value == null) {
                headers.remove(existHeaderName)
            } else if (overwrite) {
                headers.put(existHeaderName, value)
            }
        } else {
            // With no match the caller's spelling of the name becomes the stored key.
            headers.put(name, value)
        }
    }

    //
    // Support fluent methods
    //

    /**
     * Sets the pathUrl
     *
     * @param pathUrl
     * @return same object with new data for fluent expressions.
     */
    public RESTPreparation withPathUrl(String pathUrl) {
        // Goes through the generated property setter, which does no checks, so an empty path is
        // kept as it is.
        this.setPathUrl(pathUrl)

        return this
    }

    /**
     * Sets the request timeout
     *
     * @param requestTimeout - HTTP(s) request timeout (in milliseconds)
     * @return same object with new data for fluent expressions.
     */
    public RESTPreparation withRequestTimeout(@Nullable Long requestTimeout) {
        this.setRequestTimeout(requestTimeout)
        return this
    }

    /**
     * Sets the request timeout
     *
     * @param requestTimeout - HTTP(s) request timeout (in milliseconds)
     * @return same object with new data for fluent expressions.
     */
    public RESTPreparation withRequestTimeout(@Nullable String requestTimeout) {
        // Null and "" both clear the timeout, "5000" becomes 5000L, and text that is not a number
        // makes Long.parseLong throw NumberFormatException before the negative check runs.
        this.setRequestTimeout(
            requestTimeout == null || requestTimeout.isEmpty() ? null : Long.parseLong(requestTimeout)
        )
        return this
    }

    /**
     * Defines the request content-type
     *
     * @param requestContentType - content type for request
     * @return same object with new data for fluent expressions
     */
    public RESTPreparation withRequestContentType(@Nullable okhttp3.MediaType requestContentType) {
        // Groovy truth treats null as false here, so passing null resets the type to JSON and
        // never stores null.
        if (requestContentType) {
            this.setRequestContentType(requestContentType)
        } else {
            this.setRequestContentType(Constants.CT_JSON)
        }
        return this
    }

    /**
     * Defines the request content-type
     * @param requestContentType - content type for request
     * @return same object with new data for fluent expressions
     */
    public RESTPreparation withRequestContentType(@Nullable String requestContentType) {
        if (requestContentType) {
            // MediaType.get throws IllegalArgumentException when the text is not a valid media
            // type. An empty string is false in Groovy and takes the JSON default instead.
            withRequestContentType(okhttp3.MediaType.get(requestContentType))
        } else {
            withRequestContentType(Constants.CT_JSON)
        }
        return this
    }

    /**
     * Defines the accepted mime-types for the request
     *
     * @param acceptedMimeTypes - accepted mime-types
     * @return same object with new data for fluent expressions
     */
    public RESTPreparation withAcceptedMimeTypes(@Nullable String acceptedMimeTypes) {
        // Stored as plain text, so any string that is not empty is kept without parsing, and null
        // or "" restore the any-type default.
        if (acceptedMimeTypes) {
            this.setAcceptedMimeTypes(acceptedMimeTypes)
        } else {
            this.setAcceptedMimeTypes(Constants.CT_ANY.toString())
        }
        return this
    }

    /**
     * Defines the accepted mime-types for the request
     *
     * @param acceptedMimeTypes - accepted mime-types
     * @return same object with new data for fluent expressions
     */
    public RESTPreparation withAcceptedMimeTypes(@Nullable okhttp3.MediaType acceptedMimeTypes) {
        if (acceptedMimeTypes) {
            // Turns the MediaType into text and passes it to the String overload, which stores it.
            withAcceptedMimeTypes(acceptedMimeTypes.toString())
        } else {
            withAcceptedMimeTypes(Constants.CT_ANY.toString())
        }
        return this
    }

    /**
     * Fluent variant of the  {@link RESTPreparation#setQuery} method
     *
     * @param key - query parameter name
     * @param val - a value for assignment
     * @param overwrite - if param not specified or true - overwrites value. If false and param is set - do not update
     * @return same object with new data for fluent expressions
     */
    public RESTPreparation withQuery(@NotNull String key, String val, boolean overwrite = true) {
        this.setQuery(key, val, overwrite)
        return this
    }

    /**
     * Fluent variant of the  {@link RESTPreparation#queries} property adder
     *
     * @param queries - queries set with URL encoded name and value pairs
     * @param overwrite - if param not specified or true - overwrites value. If false and param is set - do not update
     * @return same object with new data for fluent expressions
     */
    public RESTPreparation withQueries(@NotNull Map<String, String> queries, boolean overwrite = true) {
        if (this.queries) {
            if (overwrite) {
                // Groovy's + builds a new map in which entries from the argument replace those
                // with the same key. A null value here stays in the map as null, while setQuery
                // would remove that entry.
                this.queries += queries
            } else {
                // Sending each pair through setQuery with overwrite=false keeps existing values,
                // but a null value still removes its key.
                queries.each { String name, String value -> setQuery(name, value, false) }
            }
        } else {
            // With no queries yet, a clone is stored rather than the caller's map, so later
            // changes to that map do not reach this object.
            this.queries = queries.clone() as Map
        }

        return this
    }

    /**
     * Fluent variant of the  {@link RESTPreparation#setHeader} method
     *
     * @param name - HTTP header name
     * @param value - a value for assignment. May be URL-encoded.
     * @param overwrite - if param not specified or true - overwrites value. If false and param is set - do not update
     * @return same object with new data for fluent expressions
     */
    public RESTPreparation withHeader(@NotNull String name, String value, boolean overwrite = true) {
        this.setHeader(name, value, overwrite)
        return this
    }

    /**
     * Service variant of the  {@link RESTPreparation#withHeader(java.lang.String, java.lang.String, boolean)} method
     *
     * @param name - HTTP header name
     * @param values - a full header value as list of parts, joined with "; "
     * @param overwrite - if param not specified or true - overwrites value. If false and param is set - do not update
     * @return same object with new data for fluent expressions
     */
    public RESTPreparation withHeader(@NotNull String name, @NotNull ArrayList<String> values, boolean overwrite = true) {
        // For example ["form-data", "name=a"] is stored as "form-data; name=a".
        this.setHeader(name, values.join('; '), overwrite)
        return this
    }

    /**
     * Fluent variant of the  {@link #headers} property adder
     * @param headers - map with headers values.
     * @param overwrite - overwrite if value exist
     * @return same object with new data for fluent expressions
     */
    public RESTPreparation withHeaders(@NotNull Map<String, String> headers, boolean overwrite = true) {
        if (this.headers) {
            // Through setHeader, so "accept" and an existing "Accept" stay one header, and
            // overwrite decides which value it keeps.
            headers.each { String name, String value -> setHeader(name, value, overwrite) }
        } else {
            // As with queries, an empty header map is replaced by a clone of the argument.
            this.headers = headers.clone() as Map
        }
        return this
    }

    @Override
    String toString() {
        // The quotes around pathUrl and acceptedMimeTypes show an empty string as '' in the
        // output, so it can be told apart from a missing value.
        return 'RESTPreparation{' +
            'pathUrl=\'' + pathUrl + '\'' +
            ', requestTimeout=' + requestTimeout +
            ', requestContentType=' + requestContentType +
            ', acceptedMimeTypes=\'' + acceptedMimeTypes + '\'' +
            ', queries=' + queries +
            ', headers=' + headers +
            '}'
    }

}
