/*
 * Applies a set-property action and a set-output-parameter action, then reads both values back
 * from the in-memory server stub.
 */
package com.cloudbees.flowpdf.stepresult

import com.cloudbees.flowpdf.FlowAPI
import org.junit.Test
import stubs.ServerClient

class ActionsTest {

    @Test
    void actionsSetThePropertyAndTheOutputParameter() {
        // Installed first so that both apply() calls and the reads below reach the same stub.
        FlowAPI.ec = new ServerClient()
        new SetPropertyAction(Action.actionTypes.SET_PROPERTY, '/myJob/result', 'passed').apply()
        new SetOutputParameterAction(Action.actionTypes.SET_OUTPUT_PARAMETER, 'result', 'passed').apply()
        assert FlowAPI.getFlowProperty('/myJob/result') == 'passed'
        assert FlowAPI.ec.outputParameters == [result: 'passed']
    }
}
