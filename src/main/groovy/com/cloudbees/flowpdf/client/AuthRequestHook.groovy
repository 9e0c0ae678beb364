/*
 * Marker type grouping request hooks that add authentication to a RESTRequest.
 */
package com.cloudbees.flowpdf.client

interface AuthRequestHook extends RequestHook {

}
