package com.cloudbees.flowpdf.client

/**
 * RequestHook allows modify {@link RESTRequest} before it executed.
 */
interface RequestHook {
    /**
     * Call request hook on {@link RESTRequest}
     * @param request - {@link RESTRequest}
     * @return modified {@link RESTRequest}
     */
    RESTRequest call(RESTRequest request)
}
