/*
 * Writes a step result to a flow property: apply hands the name and value kept by the base Action
 * to FlowAPI.setFlowProperty.
 */
package com.cloudbees.flowpdf.stepresult

import com.cloudbees.flowpdf.FlowAPI

import org.jetbrains.annotations.NotNull

class SetPropertyAction extends Action {

    SetPropertyAction(@NotNull Action.actionTypes actionType, @NotNull String entityName, @NotNull String entityValue) {
        super(actionType, entityName, entityValue)
    }

    void apply() {
        try {
            FlowAPI.setFlowProperty(entityName, entityValue)
            logger.debug("Property '${entityName}' was set to '${entityValue}'")
        } catch (RuntimeException ex) {
            // Failures are reported through infoDiag and not rethrown, so apply returns normally
            // either way.
            logger.infoDiag("Unable to set property ${entityName}:" + ex.getMessage())
        }
    }
}
