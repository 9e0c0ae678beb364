/*
 * Records a step result as a flow output parameter: apply passes the name and value kept by the
 * base Action to FlowAPI.ec.setOutputParameter as named arguments.
 */
package com.cloudbees.flowpdf.stepresult

import com.cloudbees.flowpdf.FlowAPI

import org.jetbrains.annotations.NotNull

class SetOutputParameterAction extends Action {

    SetOutputParameterAction(@NotNull Action.actionTypes actionType, @NotNull String entityName, @NotNull String entityValue) {
        super(actionType, entityName, entityValue)
    }

    void apply() {
        try {
            FlowAPI.ec.setOutputParameter(
                    outputParameterName: entityName,
                    value: entityValue
            )
            logger.debug("Output parameter '${entityName}' is set to '${entityValue}'")
        }
        catch (RuntimeException ex) {
            // Any RuntimeException is logged only at debug level and not rethrown, so apply
            // returns normally even when the parameter was not set.
            logger.debug("Failed to set output parameter '${entityName}' : " + ex.getMessage())
        }
    }
}
