/*
 * Sets an Authorization header made of the prefix and the token on each request. The constructor
 * requires a token and defaults the prefix to Bearer.
 */
package com.cloudbees.flowpdf.client

import com.cloudbees.flowpdf.Log
import com.cloudbees.flowpdf.exceptions.MissingFunctionArgument

class BearerAuthRequestHook implements AuthRequestHook {

    String token
    String prefix = 'Bearer'

    BearerAuthRequestHook(Map<String, String> initArgs) {
        if (!initArgs['token']) {
            throw new MissingFunctionArgument("'token' should be specified for the Bearer authentication")
        }

        // An empty or missing prefix keeps 'Bearer'; for example, prefix 'Token' and token 'x'
        // give 'Token x'.
        if (initArgs['prefix']) {
            this.prefix = initArgs['prefix']
        }

        this.token = initArgs['token']
    }

    @Override
    RESTRequest call(RESTRequest restRequest) {
        Log.addMaskedValue(this.token)
        restRequest.setHeader('Authorization', "${prefix} ${this.token}", false)
        return restRequest
    }
}
