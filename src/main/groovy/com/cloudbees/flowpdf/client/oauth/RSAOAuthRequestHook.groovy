/*
 * Signs each request with OAuth 1.0a, RSA-SHA1, over its method and the exact URL that REST sends,
 * and sets the Authorization header. The consumer key, the token, the PEM (PKCS#8) private key and
 * the other OAuth parameters come from the RESTConfig.
 */
package com.cloudbees.flowpdf.client.oauth

import com.cloudbees.flowpdf.client.AuthRequestHook
import com.cloudbees.flowpdf.client.REST
import com.cloudbees.flowpdf.client.RESTConfig
import com.cloudbees.flowpdf.client.RESTRequest
import com.google.api.client.auth.oauth.OAuthParameters
import com.google.api.client.auth.oauth.OAuthRsaSigner
import com.google.api.client.http.GenericUrl
import com.google.api.client.util.PemReader
import com.google.api.client.util.SecurityUtils
import java.security.spec.PKCS8EncodedKeySpec

class RSAOAuthRequestHook implements AuthRequestHook {

    private RESTConfig restConfig
    private OAuthRsaSigner signer = new OAuthRsaSigner()

    RSAOAuthRequestHook(RESTConfig restConfig) {
        this.restConfig = restConfig
        byte[] key = PemReader.readFirstSectionAndClose(new StringReader(restConfig.oauthSecretKey), 'PRIVATE KEY').getBase64DecodedBytes()
        signer.privateKey = SecurityUtils.getRsaKeyFactory().generatePrivate(new PKCS8EncodedKeySpec(key))
    }

    @Override
    RESTRequest call(RESTRequest restRequest) {
        OAuthParameters parameters = new OAuthParameters(signer: signer, consumerKey: restConfig.oauthConsumerKey, token: restConfig.oauthAuthToken)
        parameters.computeNonce()
        parameters.computeTimestamp()
        // 'oauth_callback' sets 'callback', 'oauth_nonce' sets 'nonce', and so on; the signer gives the method.
        restConfig.oauthParameters.findAll { it.key != 'oauth_signature_method' }.each { name, value ->
            parameters."${name.replaceFirst('^oauth_', '').replaceAll(/_(\w)/) { it[1].toUpperCase() }}" = value
        }
        parameters.computeSignature(restRequest.requestMethod, new GenericUrl(REST.buildUrl(restConfig, restRequest).toString()))
        restRequest.setHeader('Authorization', parameters.getAuthorizationHeader(), false)
        return restRequest
    }
}
