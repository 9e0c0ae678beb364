/*
 * Sends report payloads to the server's reporting store and looks up which report object types and
 * attributes the server supports. report walks a payload set depth-first: it serializes each
 * payload's values to JSON, sends it, counts it under its type, then descends into its dependent
 * payloads. The supported type list is fetched on first use and reused afterwards. Attribute
 * definitions are built from the server's attribute listing after the type is checked against that
 * list.
 */
package com.cloudbees.flowpdf.components.reporting

import com.cloudbees.flowpdf.FWLog
import com.cloudbees.flowpdf.FlowAPI
import com.cloudbees.flowpdf.exceptions.EntityDoesNotExist
import com.cloudbees.flowpdf.exceptions.MissingFunctionArgument

import net.sf.json.JSONObject

/**
 * Component object that manages reporting process
 *
 * * Validates and get report object types definitions
 */
class Engine {
    private static FWLog fwLog = FWLog.getInstance()
    /**
     * When true, payloads are logged but not sent, yet report still counts them as if they had
     * been sent.
     */
    boolean previewMode = false

    ArrayList<String> reportObjectTypes

    /**
     * Returns all supported report object types
     * @return ArrayList with names
     */
    ArrayList<String> getReportObjectTypes() {
        // The server is asked only while the field is null, so the first successful call fixes the
        // list for this instance.
        if (reportObjectTypes == null) {
            def reportObjectTypesResp = FlowAPI.getEc().getReportObjectTypes([:])
            this.reportObjectTypes = reportObjectTypesResp.reportObjectType.collect { typeMap -> typeMap['reportObjectTypeName'] } as ArrayList
        }
        this.reportObjectTypes
    }

    /**
     * Checks If report object type is valid
     * @param reportingObjectType
     * @return true if the type is among the supported report object types
     */
    boolean isValidReportingObjectType(String reportingObjectType) {
        // Both null and an empty string count as missing here.
        if (!reportingObjectType) {
            throw new MissingFunctionArgument('reportingObjectType', 'isValidReportingObjectType')
        }
        getReportObjectTypes().contains(reportingObjectType)
    }

    /**
     * Maps a type name to its attribute definitions, keyed by attribute name.
     */
    Map<String, Map<String, Map<String, String>>> definitionsCache = [:]

    /**
     * Return report type definition fields and validation rules such as "type" or "required"
     * @param reportingObjectType String type name
     * @return Map definition
     *
     */
    Map<String, Map<String, Object>> getPayloadDefinition(String reportingObjectType) {
        // A definition already stored for the type is returned without validating the type or
        // calling the server.
        if (definitionsCache[reportingObjectType] != null) {
            return definitionsCache[reportingObjectType]
        }
        if (!isValidReportingObjectType(reportingObjectType)) {
            throw new EntityDoesNotExist("report object type '${reportingObjectType}'", 'available report object types', 'getPayloadDefinition')
        }
        def resp = FlowAPI.getEc().getReportObjectAttributes(reportObjectTypeName: reportingObjectType)
        def result = [:]
        resp['reportObjectAttribute'].each { attribute ->
            Map attributeProperties = [:]
            String attrName = attribute['reportObjectAttributeName']
            attributeProperties['name'] = attrName
            attributeProperties['type'] = attribute['type'] as String
            // Any value other than the string '0', including a missing one, marks the attribute as
            // required.
            attributeProperties['required'] = (attribute['required'] != '0')
            // enumerationValue is optional
            if (attribute['enumerationValue'] != null) {
                attributeProperties['enumerationValue'] = attribute['enumerationValue']
            }
            result[attrName] = attributeProperties
        }
        fwLog.trace("Got report object '$reportingObjectType' definition", result)
        result
    }

    /**
     *
     * @param reportingObjectType
     * @return List of required attribute names
     */
    ArrayList<String> getReportObjectTypeRequiredKeys(String reportingObjectType) {
        // This check repeats the one in getPayloadDefinition, so an unknown type fails here first,
        // and the exception names getRequiredKeys.
        if (!isValidReportingObjectType(reportingObjectType)) {
            throw new EntityDoesNotExist("report object type '${reportingObjectType}'", 'available report object types', 'getRequiredKeys')
        }
        ArrayList requiredKeys = []
        def payloadDefinition = getPayloadDefinition(reportingObjectType)
        payloadDefinition.each { attrName, attrProperties ->
            // 'required' may be stored as a Boolean or as a String
            if ((attrProperties['required'] as String) == 'true') {
                requiredKeys.push(attrName)
            }
        }
        requiredKeys
    }

    /**
     * Main method to report objects to Report center
     * Accepts payloadset data structure and recursively parses it
     *
     * @param payloadset
     * @return Map where key is report object type and value is quantity of data that has been sent
     *
     */
    Map<String, Integer> report(Payloadset payloadset) {
        Map<String, Integer> reportStats = [:]
        reportRecursive(payloadset.getPayloads(), reportStats)
        reportStats
    }

    /**
     * A parent is sent before its dependents. For example, an 'x' payload with two 'y' dependents
     * yields [x:1, y:2], with sends in the order x, y, y.
     */
    Map<String, Integer> reportRecursive(List<Payload> payloads, Map<String, Integer> reportStats) {
        for (Payload payload in payloads) {
            String type = payload.getReportObjectType()

            // Only getValues() goes into the JSON body, and the type is passed separately.
            String payloadJSON = JSONObject.fromObject(payload.getValues()).toString()
            sendSingleReport(type, payloadJSON)
            // count how many reports were sent for each type
            if (reportStats[type] == null) {
                reportStats[type] = 0
            }
            // This runs after sendSingleReport returns, so a payload whose send throws is not
            // counted, and the exception stops the whole walk.
            reportStats[type]++
            // go deeper
            reportRecursive(payload.getDependentPayloads(), reportStats)
        }
        reportStats
    }

    private void sendSingleReport(String payloadType, String payloadString) {
        fwLog.info("Sending payload $payloadType: \n" + payloadString)
        // The log line above is still written in preview mode, so previews show the exact JSON
        // that would be sent.
        if (previewMode) {
            return
        }
        try {
            FlowAPI.getEc().sendReportingData(reportObjectTypeName: payloadType, payload: payloadString, validate: false)
        } catch (RuntimeException ex) {
            // Only the server's missing-'payload' error is handled here, and any other
            // RuntimeException is rethrown unchanged. The retry sends the same JSON wrapped in
            // double quotes, and an error from that second call propagates.
            if (!ex.getMessage().contains('Error [MissingArgument]: \'payload\' is required ')) {
                throw ex
            }
            // retry with the payload wrapped in quotes
            FlowAPI.getEc().sendReportingData(reportObjectTypeName: payloadType, payload: "\"$payloadString\"", validate: false)
        }
    }
}
