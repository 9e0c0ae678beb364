/*
 * Sends HTTP requests through a single OkHttp client that the constructor configures once from a
 * RESTConfig, covering protocols, timeouts, TLS handling, authentication hooks, an optional proxy
 * and debug logging. doRequest is the main path: prepareRequest runs the hooks and merges headers,
 * buildUrl joins the endpoint, paths and queries, and the OkHttp response is turned into a
 * RESTResponse. The RESTConfig is shared state, read on every request and changed by
 * setAcceptedMimeTypes, so such changes affect all later requests. doRequestCompat and request are
 * thin wrappers over doRequest that throw on errors or build the request from plain arguments.
 */
package com.cloudbees.flowpdf.client

import com.cloudbees.flowpdf.FWLog
import com.cloudbees.flowpdf.Log
import com.cloudbees.flowpdf.client.oauth.RSAOAuthRequestHook
import com.cloudbees.flowpdf.exceptions.UnexpectedMissingValue
import com.cloudbees.flowpdf.exceptions.UnexpectedWrongValue
import groovy.json.JsonSlurper
import groovy.xml.XmlSlurper
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSession
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import okhttp3.Authenticator
import okhttp3.Credentials
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.Route
import okhttp3.internal.Util
import org.apache.commons.io.FileUtils
import org.apache.commons.lang.NotImplementedException
import org.jetbrains.annotations.NotNull
import org.jetbrains.annotations.Nullable
import org.springframework.http.ContentDisposition

/**
 * A simple client that implements a REST calls
 */
class REST {
    /**
     * Read by every request, not just at construction, so later changes to it, such as accepted
     * MIME types, apply to subsequent calls.
     */
    private RESTConfig restConfig
    static FWLog fwLog = FWLog.getInstance()
    /**
     * Applied in list order to every outgoing request by prepareRequest; the constructor fills it
     * from the auth scheme, and callers can append more before sending.
     */
    List<RequestHook> hooks = []
    /**
     * Built once in the constructor; a request with its own timeout gets a derived copy instead of
     * changing this one.
     */
    private OkHttpClient httpClient

    /**
     * Builder steps are independent, but all must run before build(), because the built client
     * cannot be changed afterwards.
     */
    REST(RESTConfig restConfig) {
        fwLog.trace('restConfig: ' + restConfig)
        this.restConfig = restConfig
        // Groovy asserts are always enabled, so a missing or empty endpoint fails here rather than
        // at the first request.
        assert restConfig.getEndpoint(), 'Endpoint is required to instantiate the REST client'
        OkHttpClient.Builder builder = new OkHttpClient.Builder()

        //http protocols
        prepareNegotiationProtocols(builder)

        //timeout
        prepareRequestTimeout(builder)

        //ssl errors
        prepareIgnoreSSLIssues(builder)

        //authentication preparing
        prepareAuthentication(builder)

        //http proxy
        prepareHttpProxy(builder)

        //dev deb
        if (restConfig.getDevDeb()) {
            builder.addInterceptor(new DebugLoggingInterceptor())
        }
        httpClient = builder.build()
        fwLog.debug('Using protocols: ' + httpClient.protocols())
    }

    /**
     * Leaves OkHttp's default protocol list in place when none are configured; OkHttp rejects a
     * list that lacks HTTP/1.1 unless it contains only H2_PRIOR_KNOWLEDGE.
     */
    private void prepareNegotiationProtocols(OkHttpClient.Builder builder) {
        if (!restConfig.getNegotiationProtocols() || restConfig.getNegotiationProtocols().isEmpty()) {
            return
        }
        builder.protocols(Util.toImmutableList(restConfig.getNegotiationProtocols()))
    }

    /**
     * The timeout is chosen in this order: the argument, then the configuration, then
     * Utils.DEFAULT_REQUEST_TIMEOUT. For example, with no argument and a configured value of 30,
     * all four timeouts become 30 seconds.
     */
    private void prepareRequestTimeout(OkHttpClient.Builder builder, Long requestTimeout = null) {
        if (requestTimeout == null) {
            requestTimeout = restConfig.getRequestTimeout()
            if (requestTimeout == null) {
                requestTimeout = Utils.DEFAULT_REQUEST_TIMEOUT
            }
        }
        fwLog.debug('requestTimeout: ' + requestTimeout)
        // Zero passes this check, and OkHttp treats a zero timeout as no timeout at all.
        if (requestTimeout < 0) {
            throw new UnexpectedWrongValue("The parameter 'Request timeout' should be a zero or positive value.")
        }
        builder.callTimeout(requestTimeout, TimeUnit.SECONDS)
        builder.connectTimeout(requestTimeout, TimeUnit.SECONDS)
        builder.writeTimeout(requestTimeout, TimeUnit.SECONDS)
        builder.readTimeout(requestTimeout, TimeUnit.SECONDS)
    }

    private void prepareIgnoreSSLIssues(OkHttpClient.Builder builder) {
        if (!restConfig.getIgnoreSSLIssues()) {
            return
        }

        final TrustManager[] trustAllCerts = [new X509TrustManager() {
            @Override
            void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {}

            @Override
            void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {}

            @Override
            X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0]
            }
        }] as TrustManager[]

        SSLContext sslContext = SSLContext.getInstance("SSL")
        sslContext.init(null, trustAllCerts, new SecureRandom())
        // Create an ssl socket factory with our all-trusting manager
        SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory()

        builder.sslSocketFactory(sslSocketFactory, (X509TrustManager) trustAllCerts[0])
                .hostnameVerifier(new HostnameVerifier() {
                    @Override
                    boolean verify(String host, SSLSession session) {
                        return true
                    }
                })
    }

    /**
     * Authentication is added as request hooks, not OkHttp authenticators, so headers are set up
     * front on every request instead of after a challenge.
     */
    private void prepareAuthentication(OkHttpClient.Builder builder) {
        String authScheme = restConfig.getAuthScheme()
        switch (authScheme) {
            case 'anonymous':
                break
            case 'basic':
                String username = restConfig.getBasicCredentialUsername()
                String password = restConfig.getBasicCredentialPassword()
                // A hook is added only when both username and password are present; in the three
                // other cases only a message is logged and requests go out without basic
                // credentials.
                if (!username && !password) {
                    fwLog.warnDiag('Basic Authentication: no username and password were given. You are assuming anonymous access.')
                } else if (!username) {
                    fwLog.info('Basic Authentication: no username was given.')
                } else if (!password) {
                    fwLog.info('Basic Authentication: no password was given.')
                } else {
                    fwLog.info('Basic Authentication will be used.')
                    hooks.push(new BasicAuthRequestHook(username: username, password: password))
                }
                break
            case 'bearer':
                String prefix = restConfig.getBearerPrefix()
                if (!prefix) {
                    fwLog.info('The bearer prefix is empty.')
                }
                // The bearer hook is always added, even with an empty prefix or a missing token,
                // which becomes ''.
                String token = restConfig.getBearerToken() ?: ''
                hooks.push(new BearerAuthRequestHook(prefix: prefix, token: token))
                break
            case 'custom':
                String header = restConfig.getCustomHeader()
                String value = restConfig.getCustomValue()
                hooks.push(new CustomAuthRequestHook(header: header, value: value))
                break
            default:
                // With no scheme, anonymous access is accepted only when no basic, bearer or
                // custom credential is configured; any stray credential value is treated as a
                // misconfiguration.
                if (!authScheme) {
                    if (restConfig.getBasicCredentialUsername() || restConfig.getBasicCredentialPassword() || restConfig.getBearerToken() || restConfig.getCustomValue()) {
                        throw new UnexpectedMissingValue("Configuration parameter 'authScheme' should be present in the configuration to use REST client.")
                    }
                } else {
                    // This is a regex find, so any scheme containing 'oauth', such as 'oauth1.0',
                    // passes.
                    if (!(authScheme =~ 'oauth')) {
                        throw new UnexpectedWrongValue("To use the REST client configuration parameter, 'authScheme' should contain one of the values: "
                                + Constants.supportedAuthSchemes.join(', ') + '.')
                    }
                    Map oauthParameters = restConfig.getOauthParameters()
                    // Only RSA-SHA1 signing is accepted; any other or missing
                    // oauth_signature_method stops construction.
                    if (oauthParameters['oauth_signature_method'] != 'RSA-SHA1') {
                        fwLog.error('Only the OAuth1.0 RSA-SHA1 sign method is supported now.')
                        throw new NotImplementedException()
                    }

                    hooks.push(new RSAOAuthRequestHook(restConfig))
                }
        }
    }

    /**
     * The proxy URL's scheme picks the proxy type and a default port, and the host is taken as
     * given.
     */
    private void prepareHttpProxy(OkHttpClient.Builder builder) {
        if (!restConfig.getHttpProxyUrl()) {
            return
        }
        URI uri = new URI(restConfig.getHttpProxyUrl())
        String scheme = uri.getScheme().toLowerCase()
        String proxyHost = uri.getHost()
        int proxyPort = uri.getPort()

        // URI.getPort() gives -1 when the URL has no port
        Proxy.Type type = null
        switch (scheme) {
            case 'http':
                type = Proxy.Type.HTTP
                if (proxyPort <= 0) {
                    proxyPort = 80
                }
                break
            case 'https':
                type = Proxy.Type.HTTP
                if (proxyPort <= 0) {
                    proxyPort = 443
                }
                break
            case 'socks5':
                type = Proxy.Type.SOCKS
                if (proxyPort <= 0) {
                    proxyPort = 1080
                }
                break
            default:
                type = Proxy.Type.DIRECT
        }
        Proxy proxy = new Proxy(type, new InetSocketAddress(proxyHost, proxyPort))
        builder.proxy(proxy)
        fwLog.info('Set proxy: ' + proxy.toString())

        // OkHttp calls this authenticator only after the proxy answers with a challenge, and the
        // returned request is retried with a Proxy-Authorization header.
        if (restConfig.getProxyCredentialUsername()) {
            builder.proxyAuthenticator(new Authenticator() {
                @Override
                Request authenticate(Route route, Response response) throws IOException {
                    String passwd = restConfig.getProxyCredentialPassword()
                    String credential = Credentials.basic(restConfig.getProxyCredentialUsername(), passwd)
                    // Registered for masking only when non-empty, so an empty value is never added
                    // to the masked values.
                    if (passwd) {
                        Log.addMaskedValue(passwd)
                    }
                    return response.request().newBuilder()
                            .header('Proxy-Authorization', credential)
                            .build()
                }
            })
            fwLog.info('Set proxy auth')
        }
    }

    static RESTRequest newRequest(Map requestParams = [:]) {
        return new RESTRequest(requestParams)
    }

    /**
     * Mutates and returns the same RESTRequest, unless a hook returns a different object, which
     * then replaces it for the remaining hooks.
     */
    RESTRequest prepareRequest(RESTRequest rawRequest) {
        assert rawRequest.requestMethod
        // The request's own content type wins, then the configuration's, then JSON; doRequest
        // relies on this value for the request body's media type.
        if (!rawRequest.requestContentType) {
            rawRequest.requestContentType = restConfig.requestContentType ?: Constants.CT_JSON
        }
        for (hook in hooks) {
            // ignoreAuth skips only hooks that are AuthRequestHook instances; any other hooks
            // still run.
            if (rawRequest.ignoreAuth && hook instanceof AuthRequestHook) {
                continue
            }
            rawRequest = hook.call(rawRequest)
        }
        // Configured headers are merged after the hooks, so they see any headers the hooks have
        // already set.
        rawRequest.withHeaders(restConfig.headers, false)
        // Every Authorization value is registered for masking, whether a hook or the configuration
        // set it, so it is hidden in later log output.
        rawRequest.headers.each {
            String hn = it.key.toString().toLowerCase()

            if (hn == 'authorization') {
                Log.addMaskedValue(it.value)
            }
        }
        return rawRequest
    }

    /**
     * The URL that doRequest sends: the endpoint, the paths and the queries of both the
     * configuration and the request.
     */
    static HttpUrl buildUrl(RESTConfig restConfig, RESTRequest rRequest) {
        HttpUrl.Builder urlBuilder = HttpUrl.parse(Utils.prepareUrl(restConfig.endpoint)).newBuilder()

        // Segments are appended in a fixed order: configuration path before request path.
        // addEncodedPathSegments splits on '/', so 'v1/items' adds two segments.
        if (restConfig.pathUrl) {
            urlBuilder.addEncodedPathSegments(Utils.cleanUri(restConfig.pathUrl))
        }
        if (rRequest.pathUrl) {
            urlBuilder.addEncodedPathSegments(Utils.cleanUri(rRequest.pathUrl))
        }

        // add queries from 'REST Configuration' and request
        restConfig.queries.each {
            // Query parameters are appended, not replaced: a key present in both the configuration
            // and the request appears twice, with the configuration's value first.
            urlBuilder.addEncodedQueryParameter(it.key, it.value)
        }
        rRequest.queries.each {
            urlBuilder.addEncodedQueryParameter(it.key, it.value)
        }

        return urlBuilder.build()
    }

    /**
     * With exceptionOnError false, HTTP error statuses come back as a RESTResponse with success
     * false; network failures from execute() still throw IOException.
     */
    RESTResponse doRequest(RESTRequest rawRequest, boolean exceptionOnError = false) {
        // 'prepareRequest' applies the request hooks and the common headers
        RESTRequest rRequest = prepareRequest(rawRequest)

        HttpUrl httpUrl = buildUrl(restConfig, rRequest)
        String url = httpUrl.toString()
        fwLog.debug('Actual URL: ' + url)
        Request.Builder requestBuilder = new Request.Builder().url(url)
        // The User-Agent header is set only when a plugin id is configured; otherwise OkHttp's
        // default agent is used.
        if (restConfig.getPluginId()) {
            requestBuilder.header('User-Agent', 'flowpdf-groovy-lib/' + restConfig.getPluginId())
        }

        rRequest.setHeader('content-type', rRequest.requestContentType?.toString() ?: restConfig.requestContentType?.toString() ?: Constants.CT_JSON.toString(), false)
        rRequest.setHeader('accept', rRequest.acceptedMimeTypes?.toString() ?: restConfig.acceptedMimeTypes?.toString() ?: Constants.CT_ANY.toString(), false)

        rRequest.headers.each {
            requestBuilder.header(it.key, it.value)
        }

        String requestMethod = rRequest.requestMethod
        RequestBody requestBody = null
        // Only PATCH, POST and PUT get a body, taken from the first of contentString, contentBytes
        // and filePath that is set.
        if (requestMethod == 'PATCH' || requestMethod == 'POST' || requestMethod == 'PUT') {
            if (rRequest.contentString) {
                requestBody = RequestBody.create(rRequest.contentString, rRequest.requestContentType)
            } else if (rRequest.contentBytes) {
                requestBody = RequestBody.create(rRequest.contentBytes, rRequest.requestContentType)
            } else if (rRequest.filePath) {
                requestBody = RequestBody.create(new File(rRequest.filePath), rRequest.requestContentType)
            } else {
                fwLog.info("The body for request method '" + requestMethod + "' is empty.")
            }
        }
        requestBuilder.method(requestMethod, requestBody)

        Request request = requestBuilder.build()

        OkHttpClient httpClient = this.httpClient
        // Groovy truth makes a per-request timeout of 0 fall back to the shared client's timeouts;
        // a positive value builds a copy via newBuilder, which keeps the shared connection pool.
        if (rRequest.requestTimeout) {
            OkHttpClient.Builder timeoutBuilder = httpClient.newBuilder()
            prepareRequestTimeout(timeoutBuilder, rRequest.requestTimeout)
            httpClient = timeoutBuilder.build()
        }
        fwLog.debug('restRequest: ' + request)
        Response response = httpClient.newCall(request).execute()
        ResponseBody body = response.body()
        String bodyContentType = body.contentType()?.toString()
        Map headers = [:]
        String cookie = null
        // The map keeps only the last value of a repeated header name, and cookie likewise ends up
        // with the last Set-Cookie or Cookie value.
        response.headers().each {
            String name = it.first
            String value = it.second
            headers.put(name, value)
            if (name.toLowerCase() == 'set-cookie' || name.toLowerCase() == 'cookie') {
                cookie = value
            }
        }

        def rResponseBuilder = RESTResponse.builder()
                .url(response.request().url().toString())
                .protocol(response.protocol())
                .success(true)
                .statusCode(response.code())
                .statusLine(response.message())
                .headers(headers)
                .cookie(cookie)
                .contentType(bodyContentType ? MediaType.get(bodyContentType) : null)

        RESTResponse rResponse

        // Statuses from the client-error threshold up to HTTP_STATUS_MAX are failures; everything
        // else, including redirects that OkHttp did not follow, goes to the success branch.
        if (response.code() >= Utils.HTTP_STATUS_CLIENT_ERROR_RESPONSES && response.code() < Utils.HTTP_STATUS_MAX) {
            if (response.code() == Utils.HTTP_UNAUTHORIZED) {
                rResponseBuilder.statusLine('Unauthorized. Please check the credentials or the third-party log.')
            }
            rResponse = rResponseBuilder
                    .success(false)
                    .content(body.string())
                    .build()
            // For 401 the exception carries only the replaced status line; other errors include
            // the code and the full body text.
            if (exceptionOnError) {
                if (rResponse.statusCode == Utils.HTTP_UNAUTHORIZED) {
                    throw new RuntimeException(rResponse.statusLine)
                } else {
                    throw new RuntimeException("Request failed with message: ${rResponse.statusLine}; code: ${rResponse.statusCode}; body: ${rResponse.content}")
                }
            }
            fwLog.debug('restResponse: ' + response)
        } else {
            def content = ''
            // For 204 or a missing body, content stays the empty string.
            if (response.code() != Utils.HTTP_NO_CONTENT && body) {
                // The body is streamed to disk rather than read into memory, and content becomes
                // the absolute path of the written file.
                if (rRequest.writeToFile) {
                    String targetFile = rRequest.targetFile
                    if (!targetFile) {
                        String cd = headers.'Content-Disposition'
                        if (cd) {
                            ContentDisposition contentDisposition = ContentDisposition.parse(cd)
                            if (contentDisposition.filename) {
                                // only the file name from the server, never its path
                                targetFile = new File(contentDisposition.filename).name
                            }
                        }
                        // For example, 'attachment; filename="../r.csv"' yields 'r.csv', and with
                        // no usable header the file is 'content.txt'; both are resolved against
                        // the working directory.
                        if (!targetFile) {
                            targetFile = 'content.txt'
                        }
                    }
                    File tf = new File(targetFile)
                    content = tf.absolutePath
                    FileUtils.copyInputStreamToFile(body.byteStream(), tf)
                    body.close()
                } else {
                    // A body with a declared content type is decoded as text; one without a
                    // content type is returned as raw bytes.
                    content = bodyContentType ? body.string() : body.bytes()
                }
            }
            rResponse = rResponseBuilder.content(content).build()
        }
        return rResponse
    }

    /**
     * Error statuses always throw here. JSON and XML text is parsed, while file paths, byte arrays
     * and other text come back unchanged.
     */
    Object doRequestCompat(RESTRequest rawRequest) {
        final RESTResponse rResponse = doRequest(rawRequest, true)
        def content = rResponse.content
        if (!rawRequest.writeToFile && rResponse.contentType && content instanceof String) {
            // Subtype matching is a regex find, so 'vnd.api+json' parses as JSON and 'atom+xml'
            // parses with XmlSlurper.
            if (rResponse.contentType.subtype().toLowerCase() =~ 'json') {
                return new JsonSlurper().parseText(content.toString())
            } else if (rResponse.contentType.subtype().toLowerCase() =~ 'xml') {
                return new XmlSlurper().parseText(content.toString())
            }
        }
        return content
    }

    /**
     * The content type always comes from the configuration, and error statuses are returned, not
     * thrown, because exceptionOnError keeps its false default.
     */
    RESTResponse request(@NotNull String requestMethod,
                         String pathUrl = '',
                         @Nullable Map<String, String> queryParams = null,
                         @Nullable String content = null) {

        RESTRequest rRequest = REST.newRequest(requestMethod: requestMethod, pathUrl: pathUrl, query: queryParams,
                content: content, contentType: restConfig.requestContentType)

        return doRequest(rRequest)
    }

    /**
     * Changes the shared configuration, so the value applies to every later request that sets no
     * accepted MIME types of its own.
     */
    void setAcceptedMimeTypes(@NotNull MediaType acceptedMimeTypes) {
        restConfig.withAcceptedMimeTypes(acceptedMimeTypes)
    }

    void setAcceptedMimeTypes(@NotNull String acceptedMimeTypes) {
        restConfig.withAcceptedMimeTypes(acceptedMimeTypes)
    }

    /**
     * Registered with addInterceptor, so it runs once per call and logs the request as built by
     * doRequest, with hook and configured headers included.
     */
    class DebugLoggingInterceptor implements Interceptor {

        @Override
        Response intercept(Interceptor.Chain chain) throws IOException {
            Request request = chain.request()
            fwLog.trace('#request_url: ' + request.url())
            // Header values are written to the trace log as they are, so any masking depends on
            // what Log.addMaskedValue has registered beforehand.
            request.headers().each {
                fwLog.trace("#request_header: '" + it.first + "' : '" + it.second + "'")
            }
            Response response = chain.proceed(request)
            fwLog.trace('#response_protocol: ' + response.protocol())
            response.headers().each {
                fwLog.trace("#response_header: '" + it.first + "' : '" + it.second + "'")
            }
            return response
        }
    }
}
