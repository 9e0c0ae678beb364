package com.cloudbees.flowpdf.client

import com.cloudbees.flowpdf.Credential
import com.cloudbees.flowpdf.FWLog
import com.cloudbees.flowpdf.Output
import com.cloudbees.flowpdf.exceptions.MissingFunctionArgument
import com.cloudbees.flowpdf.exceptions.UnexpectedMissingValue
import com.cloudbees.flowpdf.exceptions.UnexpectedWrongValue
import com.cloudbees.flowpdf.exceptions.WrongFunctionArgumentValue
import groovy.xml.slurpersupport.GPathResult
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLHandshakeException
import okhttp3.Credentials
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.apache.commons.lang.NotImplementedException
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import static org.junit.Assert.assertThrows

class RESTTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder()

    MockWebServer server = new MockWebServer()

    @After
    void stop() {
        server.shutdown()
    }

    String getUrl() {
        server.url('/api').toString()
    }

    RESTResponse get(RESTConfig config, Map request = [:]) {
        new REST(config.withEndpoint(url)).doRequest(REST.newRequest([requestMethod: 'GET'] + request))
    }

    @Test
    void doRequestSendsPathsQueriesHeadersAndBodies() {
        RESTConfig config = new RESTConfig().withEndpoint(url)
        config.withPathUrl('v1').withQuery('a', '1').withHeader('X-Common', 'c')
        REST rest = new REST(config)
        server.enqueue(new MockResponse().setBody('done').setHeader('X-Answer', '42').setHeader('Content-Type', 'text/plain'))
        RESTResponse response = rest.doRequest(REST.newRequest(requestMethod: 'post', pathUrl: 'items', query: [b: '2'],
            content: 'hello', contentType: 'text/plain', acceptedMimeTypes: 'application/json'))
        RecordedRequest recorded = server.takeRequest()
        assert recorded.requestLine == 'POST /api/v1/items?a=1&b=2 HTTP/1.1'
        assert recorded.getHeader('X-Common') == 'c' && recorded.getHeader('Accept') == 'application/json'
        assert recorded.getHeader('Content-Type').startsWith('text/plain') && recorded.body.readUtf8() == 'hello'
        assert response.success && response.statusCode == 200 && response.headers['X-Answer'] == '42' && response.content == 'done'

        File file = folder.newFile()
        file.text = 'from a file'
        server.enqueue(new MockResponse())
        server.enqueue(new MockResponse())
        rest.doRequest(REST.newRequest(requestMethod: 'PUT', contentBytes: [1, 2, 3] as byte[], contentType: Constants.CT_BINARY))
        rest.doRequest(REST.newRequest(requestMethod: 'PATCH', filePath: file.path))
        assert server.takeRequest().body.readByteArray() == [1, 2, 3] as byte[]
        assert server.takeRequest().body.readUtf8() == 'from a file'

        server.enqueue(new MockResponse().setResponseCode(404).setBody('nope'))
        server.enqueue(new MockResponse().setResponseCode(500))
        response = rest.doRequest(REST.newRequest(requestMethod: 'GET'))
        assert !response.success && response.statusCode == 404 && response.content == 'nope'
        assert assertThrows(RuntimeException) { rest.doRequest(REST.newRequest(requestMethod: 'GET'), true) }.message.contains('code: 500')
        assertThrows(WrongFunctionArgumentValue) { REST.newRequest(requestMethod: 'FETCH') }
    }

    @Test
    void requestShortcutAndCompatDecoding() {
        REST rest = new REST(new RESTConfig().withEndpoint(url))
        server.enqueue(new MockResponse().setBody('created').setHeader('Content-Type', 'text/plain'))
        assert rest.request('post', 'items', [q: 'x'], '{"n":1}').content == 'created'
        RecordedRequest recorded = server.takeRequest()
        assert recorded.requestLine == 'POST /api/items?q=x HTTP/1.1' && recorded.body.readUtf8() == '{"n":1}'

        server.enqueue(new MockResponse().setBody('{"a":[1,2]}').setHeader('Content-Type', 'application/json'))
        server.enqueue(new MockResponse().setBody('<r><v>x</v></r>').setHeader('Content-Type', 'application/xml'))
        assert rest.doRequestCompat(REST.newRequest(requestMethod: 'GET')) == [a: [1, 2]]
        GPathResult xml = rest.doRequestCompat(REST.newRequest(requestMethod: 'GET'))
        assert xml.v.text() == 'x'
    }

    @Test
    void responsesAreWrittenToFiles() {
        File target = new File(folder.root, 'target.txt')
        server.enqueue(new MockResponse().setBody('one'))
        server.enqueue(new MockResponse().setBody('two').setHeader('Content-Disposition', 'attachment; filename="../report.csv"'))
        server.enqueue(new MockResponse().setBody('three'))
        assert get(new RESTConfig(), [writeToFile: true, targetFile: target.path]).content == target.absolutePath
        assert target.text == 'one'
        ['report.csv': 'two', 'content.txt': 'three'].each { String name, String body ->
            File written = new File(get(new RESTConfig(), [writeToFile: true]).content as String)
            assert written == new File(name).absoluteFile && written.text == body
            written.delete()
        }
    }

    @Test
    void authenticationSchemesSetTheirHeaders() {
        Closure<String> sent = { RESTConfig config, Map request = [:], String header = 'Authorization' ->
            server.enqueue(new MockResponse())
            get(config, request)
            server.takeRequest().getHeader(header)
        }
        assert sent(new RESTConfig().withCredentialForScheme('basic', new Credential(userName: 'a', secretValue: 'b'))) == 'Basic YTpi'
        assert sent(new RESTConfig().withCredentialForScheme('Bearer', [bearer: new Credential(userName: 'Token', secretValue: 't1')])) == 'Token t1'
        assert sent(new RESTConfig().withCredentialForScheme('bearer', new Credential(secretValue: 't2'))) == 'Bearer t2'
        assert sent(new RESTConfig().withCredentialForScheme('custom', new Credential(userName: 'X-Key', secretValue: 'k1')), [:], 'X-Key') == 'k1'
        assert sent(new RESTConfig()) == null
        assert sent(new RESTConfig().withCredentialForScheme('bearer', new Credential(secretValue: 't3')), [ignoreAuth: true]) == null
    }

    @Test
    void authenticationConfigurationErrors() {
        assertThrows(MissingFunctionArgument) { new REST(new RESTConfig(endpoint: url, authScheme: 'bearer')) }
        assertThrows(UnexpectedWrongValue) { new REST(new RESTConfig(endpoint: url).withCredentialForScheme('kerberos', new Credential())) }
        assertThrows(UnexpectedMissingValue) { new REST(new RESTConfig(endpoint: url, authScheme: null, bearerToken: 't')) }
        assertThrows(NotImplementedException) {
            new REST(new RESTConfig(endpoint: url, authScheme: 'oauth', oauthParameters: [oauth_signature_method: 'HMAC-SHA1']))
        }
    }

    @Test
    void oauthSignsTheMethodAndTheUrlSentWithRsaSha1() {
        KeyPair keys = KeyPairGenerator.getInstance('RSA').generateKeyPair()
        String pem = "-----BEGIN PRIVATE KEY-----\n${keys.private.encoded.encodeBase64()}\n-----END PRIVATE KEY-----"
        RESTConfig config = new RESTConfig(oauthConsumerKey: 'consumer', oauthParameters: [oauth_signature_method: 'RSA-SHA1', oauth_version: '1.0'])
            .withCredentialForScheme('oauth', new Credential(userName: 'token', secretValue: pem))
        config.withPathUrl('v1').withQuery('a', '1')
        server.enqueue(new MockResponse())
        get(config, [requestMethod: 'POST', pathUrl: 'items', query: [b: '2'], content: '{}'])

        RecordedRequest recorded = server.takeRequest()
        Map<String, String> oauth = recorded.getHeader('Authorization').replaceFirst('^OAuth ', '').split(', ').collectEntries {
            String[] pair = it.split('=', 2)
            [pair[0], URLDecoder.decode(pair[1][1..-2], 'UTF-8')]
        }
        assert oauth.oauth_consumer_key == 'consumer' && oauth.oauth_token == 'token' && oauth.oauth_version == '1.0'
        Map<String, String> signed = oauth.findAll { it.key != 'oauth_signature' } +
            recorded.requestUrl.queryParameterNames().collectEntries { [it, recorded.requestUrl.queryParameter(it)] }
        Closure<String> encode = { URLEncoder.encode(it as String, 'UTF-8') }
        String baseString = [recorded.method, encode(recorded.requestUrl.newBuilder().query(null).build()),
                             encode(signed.sort().collect { "${encode(it.key)}=${encode(it.value)}" }.join('&'))].join('&')
        Signature signature = Signature.getInstance('SHA1withRSA')
        signature.initVerify(keys.public)
        signature.update(baseString.bytes)
        assert signature.verify(oauth.oauth_signature.decodeBase64())
    }

    @Test
    void proxyWithCredentialsReachesTheTarget() {
        MockWebServer proxy = new MockWebServer()
        proxy.dispatcher = new Dispatcher() {
            @Override
            MockResponse dispatch(RecordedRequest request) {
                request.getHeader('Proxy-Authorization') ? new MockResponse().setBody(new URL(request.requestLine.split(' ')[1]).text).setHeader('Content-Type', 'text/plain')
                    : new MockResponse().setResponseCode(407).setHeader('Proxy-Authenticate', 'Basic realm="proxy"')
            }
        }
        server.enqueue(new MockResponse().setBody('from the target'))
        RESTConfig config = new RESTConfig().withProxyParameters(url: proxy.url('/').toString(), username: 'pu', password: 'pp')
        try {
            assert get(config).content == 'from the target'
            assert proxy.takeRequest().getHeader('Proxy-Authorization') == null
            assert proxy.takeRequest().getHeader('Proxy-Authorization') == Credentials.basic('pu', 'pp')
            assert server.takeRequest().path == '/api'
        } finally {
            proxy.shutdown()
        }
    }

    @Test
    void ignoreSslIssuesAcceptsASelfSignedServer() {
        HeldCertificate certificate = new HeldCertificate.Builder().build()
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        server.enqueue(new MockResponse().setBody('secure').setHeader('Content-Type', 'text/plain'))
        assertThrows(SSLHandshakeException) { get(new RESTConfig()) }
        assert get(new RESTConfig().withIgnoreSSLIssues(true)).content == 'secure'
    }

    @Test
    void protocolsAndRequestTimeout() {
        server.protocols = [Protocol.H2_PRIOR_KNOWLEDGE]
        server.enqueue(new MockResponse())
        server.enqueue(new MockResponse().setHeadersDelay(3, TimeUnit.SECONDS))
        RESTConfig config = new RESTConfig().withNegotiationProtocols([Protocol.H2_PRIOR_KNOWLEDGE])
        assert get(config).protocol == Protocol.H2_PRIOR_KNOWLEDGE
        assertThrows(InterruptedIOException) { get(config, [requestTimeout: 1L]) }
        assertThrows(UnexpectedWrongValue) { REST.newRequest(requestTimeout: -1L) }
    }

    @Test
    void devDebTracesRequestsWithTheSecretMasked() {
        RESTConfig config = new RESTConfig().withEndpoint(url).withDevDeb(true)
            .withCredentialForScheme('basic', new Credential(userName: 'user', secretValue: 'debug-secret'))
        server.enqueue(new MockResponse())
        FWLog.instance.logLevel = FWLog.TRACE
        String log
        try {
            log = Output.captured { new REST(config).doRequest(REST.newRequest(requestMethod: 'GET')) }
        } finally {
            FWLog.instance.logLevel = FWLog.INFO
        }
        assert log.contains("#request_header: 'Authorization' : '[PROTECTED]'")
        assert !log.contains('debug-secret') && !log.contains('user:debug-secret'.bytes.encodeBase64().toString())
    }
}
