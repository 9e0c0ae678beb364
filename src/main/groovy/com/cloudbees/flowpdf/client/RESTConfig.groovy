/*
 * Holds the connection and authentication settings for a REST client. Callers fill it by chaining
 * with* calls, each of which sets fields and returns the same instance. The auth scheme is set by
 * withAuthScheme, which lower-cases it and falls back to anonymous. The withCredentialForScheme
 * overloads run that method first, then copy a credential's user name and secret into the field
 * pair for the resulting scheme. Proxy user name and password are only written when the proxy URL
 * is non-empty. Request settings such as timeout, path, queries and headers come from the parent
 * class and are printed with these fields by toString.
 */
package com.cloudbees.flowpdf.client

import com.cloudbees.flowpdf.Credential
import com.cloudbees.flowpdf.Log
import com.cloudbees.flowpdf.exceptions.WrongFunctionArgumentValue

import okhttp3.Protocol

import org.jetbrains.annotations.NotNull
import org.jetbrains.annotations.Nullable

class RESTConfig extends RESTPreparation {
    String endpoint
    List<Protocol> negotiationProtocols
    boolean ignoreSSLIssues = false
    /**
     * Starts as 'anonymous', the same value withAuthScheme falls back to for a null or empty
     * argument.
     */
    String authScheme = 'anonymous'
    String basicCredentialUsername
    String basicCredentialPassword
    String oauthAuthToken
    String oauthSecretKey
    String oauthConsumerKey
    String oauthCallbackPath
    String oauthConsumerSecret
    /**
     * Stays null until withOauthParameters sets it.
     */
    Map<String, String> oauthParameters = null
    /**
     * The credential methods reset this to 'Bearer' whenever the bearer credential's user name is
     * null or empty.
     */
    String bearerPrefix = 'Bearer'
    String bearerToken
    String customHeader
    String customValue
    String httpProxyUrl
    String proxyCredentialUsername
    String proxyCredentialPassword
    String pluginId
    /**
     * Private, with hand-written accessors below instead of a Groovy-generated property.
     */
    private boolean devDeb = false

    /**
     * Fluent constructor: endpoint
     * @param endpoint String, REST API endpoint
     * @return
     */
    RESTConfig withEndpoint(@NotNull String endpoint) {
        setEndpoint(endpoint)
        return this
    }

    /**
     * Fluent constructor: negotiationProtocols
     * @param negotiationProtocols
     * @return
     */
    RESTConfig withNegotiationProtocols(List<Protocol> negotiationProtocols) {
        // Uses Groovy truth, so a null or empty list keeps the current value; an empty list cannot
        // clear it.
        if (negotiationProtocols) {
            this.negotiationProtocols = negotiationProtocols
        }
        return this
    }

    /**
     * Fluent constructor: ignoreSSLIssues
     * @param ignoreSSLIssues boolean
     * @return
     */
    RESTConfig withIgnoreSSLIssues(boolean ignoreSSLIssues) {
        setIgnoreSSLIssues(ignoreSSLIssues)
        return this
    }

    /**
     * Fluent constructor: ignoreSSLIssues
     * @param ignoreSSLIssues string. accepted: false, 0, whatever else is true
     * @return
     */
    RESTConfig withIgnoreSSLIssues(@Nullable String ignoreSSLIssues) {
        // A null or empty string keeps the current value. Only the exact strings 'false' and '0'
        // give false, so 'no' or 'FALSE' give true.
        if (ignoreSSLIssues) {
            setIgnoreSSLIssues(ignoreSSLIssues == 'false' || ignoreSSLIssues == '0' ? false : true)
        }
        return this
    }

    RESTConfig withAuthScheme(@NotNull String authScheme) {
        // We might have wrong value here, but it should NOT has any impact
        authScheme = authScheme?.toLowerCase() ?: 'anonymous'
        if (!Constants.supportedAuthSchemes.contains(authScheme)) {
            new WrongFunctionArgumentValue('authScheme', 'withAuthScheme', authScheme, 'one of: ' + Constants.supportedAuthSchemes.join(', '))
        }
        // The lower-cased value stored here is what the credential methods below branch on.
        this.authScheme = authScheme

        return this
    }

    RESTConfig withCredentialForScheme(String aScheme, @NotNull Credential credential) {
        // Normalises the scheme first, so the checks below read the lower-cased field rather than
        // the raw argument.
        withAuthScheme(aScheme)
        // Special handling for oauth
        if (this.authScheme =~ /oauth/) {
            this.oauthAuthToken = credential.getUserName()
            this.oauthSecretKey = credential.getSecretValue()
            return this
        }

        // Schemes matching no case, such as 'anonymous', leave every credential field untouched.
        switch (this.authScheme) {
            case 'basic':
                this.basicCredentialUsername = credential.getUserName()
                this.basicCredentialPassword = credential.getSecretValue()
                break
            case 'bearer':
                // An empty user name gives 'Bearer'; a user name of 'Token' makes 'Token' the
                // prefix.
                this.bearerPrefix = credential.getUserName() ?: 'Bearer'
                this.bearerToken = credential.getSecretValue()
                break
            case 'custom':
                this.customHeader = credential.getUserName()
                this.customValue = credential.getSecretValue()
                break
        }
        return this
    }

    RESTConfig withCredentialForScheme(String aScheme, @NotNull Map<String, Credential> credentials) {
        withAuthScheme(aScheme)
        // Unlike the single-credential overload, only the exact scheme 'oauth' reaches the oauth
        // case here.
        switch (this.authScheme) {
            case 'basic':
                // The credential is looked up by the lower-cased scheme name, e.g.
                // credentials['basic']. A missing entry sets both fields to null through safe
                // navigation.
                this.basicCredentialUsername = credentials[this.authScheme]?.getUserName()
                this.basicCredentialPassword = credentials[this.authScheme]?.getSecretValue()
                break
            case 'bearer':
                // A missing entry or an empty user name both give the 'Bearer' prefix.
                this.bearerPrefix = credentials[this.authScheme]?.getUserName() ?: 'Bearer'
                this.bearerToken = credentials[this.authScheme]?.getSecretValue()
                break
            case 'custom':
                this.customHeader = credentials[this.authScheme]?.getUserName()
                this.customValue = credentials[this.authScheme]?.getSecretValue()
                break
            case 'oauth':
                this.oauthAuthToken = credentials[this.authScheme]?.getUserName()
                this.oauthSecretKey = credentials[this.authScheme]?.getSecretValue()
                break
        }
        return this
    }

    /**
     * Fluent constructor: httpProxyUrl, proxyCredentialUsername, proxyCredentialPassword
     * @param proxyParams Map[url, username, password]
     * @return
     */
    RESTConfig withProxyParameters(@NotNull Map<String, String> proxyParams) {
        // proxyParams.url is Groovy map access, the same as proxyParams['url']. The URL is
        // overwritten even when it is null or empty.
        this.httpProxyUrl = proxyParams.url
        // With a null or empty URL, proxy credentials from earlier calls stay as they were.
        if (this.httpProxyUrl) {
            // Missing values become empty strings, so the credentials are never null once a proxy
            // URL is set.
            this.proxyCredentialUsername = proxyParams.username ?: ''
            this.proxyCredentialPassword = proxyParams.password ?: ''
        }
        return this
    }

    /**
     * Fluent constructor: httpProxyUrl, proxyCredentialUsername, proxyCredentialPassword
     * @param httpProxyUrl String, proxy URL
     * @param credential Credential, proxy user name and password
     * @return
     */
    RESTConfig withProxyParameters(@Nullable String httpProxyUrl, @Nullable Credential credential) {
        this.httpProxyUrl = httpProxyUrl
        if (this.httpProxyUrl) {
            // A null credential gives empty strings for both the user name and the password.
            this.proxyCredentialUsername = credential?.userName ?: ''
            this.proxyCredentialPassword = credential?.secretValue ?: ''
        }
        return this
    }

    RESTConfig withOauthConsumerKey(String oauthConsumerKey) {
        setOauthConsumerKey(oauthConsumerKey)
        return this
    }

    RESTConfig withOauthCallbackPath(String oauthCallbackPath) {
        setOauthCallbackPath(oauthCallbackPath)
        return this
    }

    RESTConfig withOauthConsumerSecret(String oauthConsumerSecret) {
        setOauthConsumerSecret(oauthConsumerSecret)
        return this
    }

    RESTConfig withOauthParameters(Map<String, String> oauthParameters) {
        setOauthParameters(oauthParameters)
        return this
    }

    RESTConfig withPluginId(@NotNull String pluginId) {
        setPluginId(pluginId)
        return this
    }

    boolean getDevDeb() {
        return devDeb
    }

    void setDevDeb(@NotNull boolean devDeb) {
        this.devDeb = devDeb
    }

    RESTConfig withDevDeb(@NotNull boolean devDeb) {
        setDevDeb(devDeb)
        return this
    }

    @Override
    String toString() {
        // Includes the inherited request fields and the credentials; a secret value that is set
        // shows as [PROTECTED].
        return "RESTConfig{" +
                "requestTimeout=" + requestTimeout +
                ", requestContentType=" + requestContentType +
                ", acceptedMimeTypes='" + acceptedMimeTypes + '\'' +
                ", pathUrl='" + pathUrl + '\'' +
                ", queries=" + queries +
                ", headers=" + headers +
                ", endpoint='" + endpoint + '\'' +
                ", negotiationProtocols=" + negotiationProtocols +
                ", ignoreSSLIssues=" + ignoreSSLIssues +
                ", authScheme='" + authScheme + '\'' +
                ", basicCredentialUsername='" + basicCredentialUsername + '\'' +
                ", basicCredentialPassword='" + (basicCredentialPassword ? Log.MASK : basicCredentialPassword) + '\'' +
                ", oauthAuthToken='" + oauthAuthToken + '\'' +
                ", oauthSecretKey='" + (oauthSecretKey ? Log.MASK : oauthSecretKey) + '\'' +
                ", oauthConsumerKey='" + oauthConsumerKey + '\'' +
                ", oauthCallbackPath='" + oauthCallbackPath + '\'' +
                ", oauthConsumerSecret='" + (oauthConsumerSecret ? Log.MASK : oauthConsumerSecret) + '\'' +
                ", oauthParameters=" + oauthParameters +
                ", bearerPrefix='" + bearerPrefix + '\'' +
                ", bearerToken='" + (bearerToken ? Log.MASK : bearerToken) + '\'' +
                ", customHeader='" + customHeader + '\'' +
                ", customValue='" + (customValue ? Log.MASK : customValue) + '\'' +
                ", httpProxyUrl='" + httpProxyUrl + '\'' +
                ", proxyCredentialUsername='" + proxyCredentialUsername + '\'' +
                ", proxyCredentialPassword='" + (proxyCredentialPassword ? Log.MASK : proxyCredentialPassword) + '\'' +
                ", pluginId='" + pluginId + '\'' +
                ", devDeb=" + devDeb +
                '}'
    }
}
