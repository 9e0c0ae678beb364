/*
 * Reports an entity that was looked for and not found, with an error code, where it was looked
 * for and the function that looked.
 */
package com.cloudbees.flowpdf.exceptions

class EntityDoesNotExist extends FlowPDFException {
    String errorCode = 'CBF0006EDE'

    // What was looked for
    String entity
    // Where it was looked for
    String where
    // Function that looked for it
    String function

    EntityDoesNotExist(String entity, String where, String function) {
        this.entity = entity
        this.where = where
        this.function = function
    }

    @Override
    String render() {
        return sprintf("Entity %s does not exist in %s, function '%s'.", entity, where, function)
    }
}
