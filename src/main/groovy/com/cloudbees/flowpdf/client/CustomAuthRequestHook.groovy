/*
 * Puts a caller-chosen header and value on each request, so any authentication scheme that fits in
 * one header can be used.
 */
package com.cloudbees.flowpdf.client

import com.cloudbees.flowpdf.Log
import com.cloudbees.flowpdf.exceptions.MissingFunctionArgument

class CustomAuthRequestHook implements AuthRequestHook {

    String header
    String value

    /**
     * Groovy truth rejects both null and empty strings for either key, so an empty value throws
     * MissingFunctionArgument instead of sending an empty header.
     */
    CustomAuthRequestHook(Map<String, String> initArgs) {
        if (!initArgs['header']) {
            throw new MissingFunctionArgument("'header' should be specified for the custom authentication")
        }

        this.header = initArgs['header']

        if (!initArgs['value']) {
            throw new MissingFunctionArgument("'value' should be specified for the custom authentication")
        }

        this.value = initArgs['value']
    }

    @Override
    RESTRequest call(RESTRequest restRequest) {
        Log.addMaskedValue(this.value)
        restRequest.setHeader(this.header, this.value, false)
        return restRequest
    }
}
