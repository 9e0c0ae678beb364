/*
 * Sets a Basic Authorization header from username and password on each request, and returns the
 * same request.
 */
package com.cloudbees.flowpdf.client

import com.cloudbees.flowpdf.Log

class BasicAuthRequestHook implements AuthRequestHook {
    String username
    String password

    @Override
    RESTRequest call(RESTRequest restRequest) {
        // Null parts become empty; for example, 'a' and 'b' give 'a:b', which encodes to 'YTpi'.
        def authConcat = (username ?: '') + ':' + (password ?: '')
        Log.addMaskedValue(password)
        def secretValue = authConcat.bytes.encodeBase64().toString()
        Log.addMaskedValue(secretValue)
        restRequest.setHeader('Authorization', 'Basic ' + secretValue, false)
        return restRequest
    }
}
