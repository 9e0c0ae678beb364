/*
 * Normalizes URL strings and turns option text into maps of name to value. prepareUrl runs
 * cleanUri, which moves the query string into a map when one is passed, drops the query from the
 * URL and collapses repeated slashes, then rebuilds the URL with the given port.
 * prepareQueryOptions fills the same kind of map from line-based text.
 */
package com.cloudbees.flowpdf.client

import java.net.URI
import java.net.URL

class Utils {

    static final String CUT_OPTIONS = '\\?.*$'
    /**
     * Used by cleanUri: lead slashes are cut only when there is no host, and any run of two or
     * more slashes becomes one.
     */
    static final String CUT_LEAD_SLASHES = '^[/]+'
    static final String CUT_TAIL_SLASHES = '[/]+$'
    static final String CUT_DOUBLE_SLASHES = '[/][/]+'
    static final Long DEFAULT_REQUEST_TIMEOUT = 180
    static final Integer HTTP_STATUS_INFORMATIONAL_RESPONSES = 100
    static final Integer HTTP_STATUS_SUCCESSFUL_RESPONSES = 200
    static final Integer HTTP_STATUS_REDIRECTION_MESSAGES = 300
    static final Integer HTTP_STATUS_CLIENT_ERROR_RESPONSES     = 400
    static final Integer HTTP_STATUS_SERVER_ERROR_RESPONSES     = 500
    static final Integer HTTP_STATUS_MAX = 1000
    static final Integer HTTP_CONTINUE = 100
    static final Integer HTTP_OK = 200
    static final Integer HTTP_NO_CONTENT = 204
    static final Integer HTTP_MULTIPLE_CHOICES = 300
    static final Integer HTTP_BAD_REQUEST = 400
    static final Integer HTTP_UNAUTHORIZED = 401

    /**
     * string to query options convertation
     * @param text - string data
     * @param query - map object to be filled by the options
     * @return - modified query map
     */
    static Map<String, String> prepareQueryOptions(String text, Map<String, String> query = [:]) {
        // Null or empty text returns the given map unchanged.
        if (!text) {
            return query
        }

        text.eachLine {
            String row = it.trim()
            if (row.isEmpty()) {
                return
            }
            String[] pair = null
            // Splits at the first run of '=', ':' or whitespace, at most into two parts, so "a =
            // b:c" gives key "a" and value "b:c"; a repeated key overwrites the earlier value.
            if (row =~ /[=:\s]/) {
                // name=value, name: value
                pair = row.split('[=:\\s]+', 2)
            } else {
                // A bare name maps to an empty value.
                pair = [row, '']
            }
            query.put(pair[0].trim(), pair[1].trim())
        }
        query
    }

    /**
     * clean the URI string from duplicated slashes and query options if needed
     * @param uriString - URI
     * @param query - empty object to be filled with the options
     * @return - normalized URI string
     */
    static String cleanUri(String uriString, Map<String, String> query = null) {
        if (!uriString) {
            return uriString
        }
        // Counts whether a query or path exists; the URI is rebuilt only if one does.
        int changes = 0
        URI uri = new URI(uriString)
        String queryString = uri.getQuery()
        if (queryString) {
            changes ++
            if (query != null) {
                //considers & as separator for the query options
                String[] pairs = queryString.split('&')
                for(String rawPair: pairs) {
                    String pair = rawPair.trim()
                    if (pair.isEmpty()) {
                        continue
                    }
                    String[] couple = pair.split('=', 2)
                    // A pair without '=' stores an empty value, and a repeated name keeps the last
                    // value.
                    query.put(couple[0].trim(), couple.length > 1 ? couple[1].trim() : '')
                }
            }
        }
        String path = uri.getRawPath().trim()
        if (path) {
            changes += 1
            // Host-less input such as "/a//b" ends up as "a/b".
            if (!uri.host) {
                path = path.replaceFirst(CUT_LEAD_SLASHES, '') // cut the lead slash on local paths
            }
            path = path.replaceAll(CUT_DOUBLE_SLASHES, '/') // cut duplicated slashes
        }
        if (changes > 0) {
            // rebuilt from the raw parts, so '+' and escapes such as %2F in the path keep their meaning
            uri = new URI((uri.scheme ? uri.scheme + ':' : '') + (uri.rawAuthority != null ? '//' + uri.rawAuthority : '') + path + (uri.rawFragment != null ? '#' + uri.rawFragment : ''))
        }
        return uri.toString()
    }

    /**
     * cleanup and normalize the URI string, set the port and collect its query options if a map is passed
     * @param baseUrl - base URI
     * @param port - port
     * @param query - map to be filled with the query options
     * @return - normalized URL string
     */
    static String prepareUrl(String baseUrl, String  port = null, Map<String, String> query = null) {
        baseUrl = cleanUri(baseUrl, query)
        if (port) {
            URL oldUrl = new URL(baseUrl)
            URL newUrl = new URL(oldUrl.protocol, oldUrl.host, port as int, oldUrl.file)
            baseUrl = newUrl.toString()
        }
        baseUrl
    }

}
