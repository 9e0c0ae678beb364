package com.cloudbees.flowpdf

import org.junit.Test

class LogTest {

    @Test
    void maskedValuesNeverShowAndTheLevelFiltersLines() {
        Log.addMaskedValue('q7z')
        Log.addMaskedValue('q7z-long-secret')
        Log.addMaskedValue('')
        Log.addMaskedValue(null)
        FWLog log = FWLog.getInstance()
        String out = Output.captured {
            log.info('login with', 'q7z-long-secret', [token: 'q7z'])
            log.debug('not written at INFO')
            log.warnDiag('careful')
        }
        assert out.readLines() == ['[INFO] login with [PROTECTED] [token:[PROTECTED]]', '[DIAG][WARNING] careful']
    }
}
