/*
 * Represents a report record as a type plus a value map, and builds a tree through
 * dependentPayloads. convertDependentDataToPayloadRecursive walks a Data tree depth-first and adds
 * children with createNewDependentPayload.
 */
package com.cloudbees.flowpdf.components.reporting

import com.cloudbees.flowpdf.exceptions.MissingFunctionArgument

class Payload {
    String reportObjectType
    Map<String, Object> values = [:]
    ArrayList<Payload> dependentPayloads = new ArrayList<Payload>()

    Payload(Map<String, Object> values) {
        if (values.get('reportObjectType') == null) {
            throw new MissingFunctionArgument("values['reportObjectType']", "new Payload(...)")
        }
        if (values.get('values') == null) {
            throw new MissingFunctionArgument("values['values']", "new Payload(...)")
        }
        this.reportObjectType = values.get('reportObjectType') as String
        // The caller's map is stored by reference, not copied, so later changes to it show through
        // here.
        this.values = values.get('values')
    }

    /**
     * The default empty map lets the constructor's null check pass. The method returns the new
     * child, so its own dependents can be hung on it.
     */
    Payload createNewDependentPayload(String reportObjectType, Map<String, Object> values = [:]) {
        assert reportObjectType: "Trying to add new dependent payload without reportObjectType"
        Payload dependentPayload = new Payload([reportObjectType: reportObjectType, values: values])
        addDependentPayload(dependentPayload)
        return dependentPayload
    }

    Payload addDependentPayload(Payload dependentPayload) {
        dependentPayloads << dependentPayload
        return this
    }

    Payload convertDependentDataToPayloadRecursive(Payload payload, Data data) {
        for (Data dependentData in data.dependentData) {
            Payload dependentPayload = payload.createNewDependentPayload(dependentData.reportObjectType, dependentData.values)
            convertDependentDataToPayloadRecursive(dependentPayload, dependentData)
        }
        return this
    }

    @Override
    String toString() {
        return [reportObjectType: reportObjectType, values: values, dependentPayloads: dependentPayloads].toString()
    }
}
