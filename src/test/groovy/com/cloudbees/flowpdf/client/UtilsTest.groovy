package com.cloudbees.flowpdf.client

import org.junit.Test

class UtilsTest {

    @Test
    void urlsAreCleanedAndQueryOptionsCollected() {
        Map<String, String> query = [:]
        assert Utils.prepareUrl('http://example.test//a//b?x=1&y', '8080', query) == 'http://example.test:8080/a/b'
        assert query == [x: '1', y: '']
        assert Utils.cleanUri('/a//b/') == 'a/b/'
        assert Utils.prepareQueryOptions("a=1\n b: 2 \n\nflag\nc = x:y", [z: '0']) == [z: '0', a: '1', b: '2', flag: '', c: 'x:y']
    }
}
