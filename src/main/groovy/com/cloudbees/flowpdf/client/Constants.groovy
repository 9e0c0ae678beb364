/*
 * Shared media types, and the accepted authentication scheme and HTTP method names, for the REST
 * client.
 */
package com.cloudbees.flowpdf.client

import okhttp3.MediaType

class Constants {

    /**
     * MediaType.get throws on a malformed string, so these values are parsed when the class is
     * initialized.
     */
    public final static MediaType CT_ANY = MediaType.get('*/*')
    public final static MediaType CT_BINARY = MediaType.get('application/octet-stream')
    public final static MediaType CT_JSON = MediaType.get('application/json')
    public final static MediaType CT_TEXT = MediaType.get('text/plain')
    public final static MediaType CT_XML = MediaType.get('text/xml')

    public final static List<String> supportedAuthSchemes = ['basic', 'oauth', 'bearer', 'anonymous', 'custom']
    public final static List<String> supportedRequestMethod = ['DELETE', 'GET', 'HEAD', 'PATCH', 'POST', 'PUT']

}
