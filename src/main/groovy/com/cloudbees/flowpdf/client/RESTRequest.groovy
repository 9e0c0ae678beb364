/*
 * One REST request: the method and the body (a string, bytes or a file), whether the response goes
 * to a file, and whether the authentication hooks are skipped, on top of the preparation settings.
 * Made by REST.newRequest from a map: 'query' goes to the queries, 'content' to the string body,
 * 'contentType' to the request content type, any other key to the property of its name; a null
 * value keeps the default.
 */
package com.cloudbees.flowpdf.client

import com.cloudbees.flowpdf.exceptions.WrongFunctionArgumentValue

class RESTRequest extends RESTPreparation {

    String requestMethod
    String contentString
    byte[] contentBytes
    String filePath
    boolean writeToFile = false
    String targetFile
    boolean ignoreAuth = false

    RESTRequest(Map requestParams = [:]) {
        for (param in requestParams) {
            if (param.value == null) {
                continue
            }
            switch (param.key) {
                case 'query':
                    withQueries(param.value as Map)
                    break
                case 'content':
                    contentString = param.value
                    break
                case 'contentType':
                    withRequestContentType(param.value)
                    break
                default:
                    this."${param.key}" = param.value
            }
        }
    }

    /**
     * The method is upper-cased, so 'get' is sent as GET.
     */
    void setRequestMethod(String requestMethod) {
        String method = requestMethod?.toUpperCase()
        if (!Constants.supportedRequestMethod.contains(method)) {
            throw new WrongFunctionArgumentValue('requestMethod', 'setRequestMethod', requestMethod, 'one of: ' + Constants.supportedRequestMethod.join(', '))
        }
        this.requestMethod = method
    }
}
