/*
 * Builds Metadata objects whose property path is fixed at construction: a base property path plus
 * a name made from the plugin, unique key and report object types. newMetadataFromPayload keeps
 * only the configured payloadKeys of a payload, ready for writing. newFromLocation reads stored
 * metadata back and checks that it still has each of those keys. A missing key on either side
 * raises UnexpectedEmptyValue.
 */
package com.cloudbees.flowpdf.components.reporting

import com.cloudbees.flowpdf.FWLog
import com.cloudbees.flowpdf.FlowPlugin
import com.cloudbees.flowpdf.exceptions.UnexpectedEmptyValue

class MetadataFactory {
    String metadataPath
    ArrayList<String> payloadKeys

    private static FWLog fwLog = FWLog.getInstance()

    MetadataFactory(Map initValues) {
        payloadKeys = initValues.get('payloadKeys') as ArrayList<String>
        String pluginName = (initValues.get('pluginObject') as FlowPlugin).getPluginName()
        ArrayList<String> reportObjectTypes = initValues.get('reportObjectTypes') as ArrayList<String>
        String uniqueKey = initValues.get('uniqueKey')
        String propertyPath = initValues.get('propertyPath')

        metadataPath = propertyPath + "/" + buildMetadataName(pluginName, uniqueKey, reportObjectTypes)
    }

    Metadata newMetadataFromPayload(Payload payload) {
        Map payloadValues = payload.values

        // Entries follow payloadKeys order, and keys not listed are dropped. A key that is present
        // with a null value still passes the containsKey check.
        LinkedHashMap metadataValue = [:]
        payloadKeys.each { String key ->
            if (!payloadValues.containsKey(key)) {
                throw new UnexpectedEmptyValue("Key '$key' does not exist in payload, can't create metadata." as String)
            }
            metadataValue[key] = payloadValues[key]
        }
        return new Metadata([metadataPath: metadataPath, value: metadataValue])
    }

    // Name is "<plugin>-<uniqueKey>-<sorted report object types joined by '-'>"
    String buildMetadataName(String pluginName, String uniqueKey, ArrayList<String> reportObjectTypes) {
        // sort() reorders the caller's list in place. For example, plugin 'P', key 'k' and types
        // ['b','a'] give 'P-k-a-b', so the order of the types does not change the name.
        return sprintf('%s-%s-%s', pluginName, uniqueKey, reportObjectTypes.sort().join('-'))
    }

    Metadata newFromLocation() {
        assert metadataPath: "Can't retrieve the metadata without metadataPath"
        fwLog.info "Metadata property path: $metadataPath"
        Metadata md = Metadata.newFromLocation(metadataPath)
        // Null is returned as is, with no key check, so callers must handle the case where nothing
        // was stored.
        if (!md) {
            return null
        }

        Map metadataValue = md.value
        payloadKeys.each { String key ->
            if (!metadataValue.containsKey(key)) {
                throw new UnexpectedEmptyValue("Payload key '$key' is not present in the metadata retrieven from the property." as String)
            }
        }

        return md
    }
}
