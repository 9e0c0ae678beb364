/*
 * Holds one outgoing HTTP request (method, content type, path, body, query parameters and
 * headers), built from a map of named arguments. The constructor turns string method and content
 * type names into their enum values, defaults the content type to JSON, and stores clones of the
 * query and header maps. The setters then change the query parameters, headers and body in place.
 */
package com.cloudbees.flowpdf.client

import groovyx.net.http.ContentType
import groovyx.net.http.Method

import org.jetbrains.annotations.NotNull
import org.jetbrains.annotations.Nullable

/**
 * HTTP request.
 */
class HTTPRequest {

    Method method
    /**
     * Content type of the request like JSON, XML, etc.
     */
    ContentType requestContentType

    String path

    String getPath() {
        return path
    }

    HTTPRequest(Map args) {
        // String method names are upper-cased before Method.valueOf, so "get" becomes GET. An
        // unknown name throws IllegalArgumentException. The converted values are written back into
        // the caller's args map.
        if (args['method'] && args['method'] instanceof String) {
            args['method'] = Method.valueOf((args['method'] as String).toUpperCase())
        }
        if (args['contentType'] && args['contentType'] instanceof String) {
            // The content type is not upper-cased, so it must match the enum constant exactly, for
            // example "XML".
            args['contentType'] = ContentType.valueOf(args['contentType'] as String)
        }
        if (!args['contentType']) {
            args['contentType'] = ContentType.JSON
        }
        this.method = args.method as Method
        this.requestContentType = args.contentType as ContentType
        this.path = args.path as String
        this.contentString = args.content as String
        // An empty or absent query or headers argument keeps the empty map from the field
        // initializer.
        if (args.query) {
            this.query = (args.query as Map).clone() as Map
        }
        if (args.headers) {
            this.headers = (args.headers as Map).clone() as Map
        }
    }

    /**
     * Set a query parameter; a null value removes it.
     */
    void setQueryParameter(String parameterName, @Nullable String parameterValue) {
        if (parameterValue == null) {
            query.remove(parameterName)
        } else {
            query.put(parameterName, parameterValue)
        }
    }

    /**
     * To set a HTTP header; the values are joined with '; '.
     */
    void setHeader(@NotNull String name, ArrayList<String> values) {
        // Several values become one string, so ['a', 'b'] gives 'a; b'. Setting the same name
        // again replaces the earlier value.
        headers[name] = values.join('; ')
    }

    void setHeader(@NotNull String name, String value) {
        setHeader(name, [value])
    }

    /**
     * Query parameters.
     */
    Map<String, String> query = [:]

    String contentString

    void setMethod(String method){
        this.method = Method.valueOf(method.toUpperCase())
    }

    String getMethod(){
        return this.method.toString()
    }

    byte[] contentBytes

    /**
     * Set raw binary request content.
     */
    void setBinaryContent(byte... newContent) {
        // This also switches the content type to BINARY, overriding the constructor's value, and
        // leaves contentString unchanged.
        this.contentBytes = newContent
        this.requestContentType = ContentType.BINARY
    }

    /**
     * HTTP headers of the request.
     */
    Map<String, String> headers = [:]
}
