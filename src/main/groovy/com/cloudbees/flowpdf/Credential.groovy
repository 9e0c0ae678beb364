/*
 * A named pair of user name and secret, as a plug-in's configuration hands it to RESTConfig.
 */
package com.cloudbees.flowpdf

class Credential {
    String userName
    String secretValue
}
