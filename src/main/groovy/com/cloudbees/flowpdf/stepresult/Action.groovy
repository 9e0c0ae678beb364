/*
 * The base of the step-result actions: what kind of action it is, the entity it sets and the value
 * it sets; apply carries it out on the server.
 */
package com.cloudbees.flowpdf.stepresult

import com.cloudbees.flowpdf.FWLog

import org.jetbrains.annotations.NotNull

abstract class Action {

    enum actionTypes {
        SET_PROPERTY,
        SET_OUTPUT_PARAMETER
    }

    protected static FWLog logger = FWLog.getInstance()

    actionTypes actionType
    String entityName
    String entityValue

    Action(@NotNull actionTypes actionType, @NotNull String entityName, @NotNull String entityValue) {
        this.actionType = actionType
        this.entityName = entityName
        this.entityValue = entityValue
    }

    abstract void apply()
}
