/*
 * Holds a metadata map tied to a flow property path. newFromLocation reads that property and
 * decodes its JSON, and write encodes the map back to the same path. A null from newFromLocation
 * means there is no metadata, whether the read failed or the property was empty.
 */
package com.cloudbees.flowpdf.components.reporting

import com.cloudbees.flowpdf.FWLog
import com.cloudbees.flowpdf.FlowAPI
import net.sf.json.JSONObject
import org.jetbrains.annotations.Nullable

class Metadata {
    String metadataPath
    Map value

    private static FWLog fwLogger = FWLog.getInstance()

    @Nullable
    static Metadata newFromLocation(String location) {
        fwLogger.trace("Retrieving metadata from $location")
        String content
        try {
            content = FlowAPI.getFlowProperty(location)
        } catch (RuntimeException ex) {
            fwLogger.info("Failed to retrieve metadata from $location : " + ex.getMessage())
            return null
        }
        if (!content) {
            fwLogger.debug("Empty metadata")
            return null
        }
        fwLogger.trace("Decoding metadata. Raw value is:\n" + content)
        JSONObject value = JSONObject.fromObject(content)
        return new Metadata([value: value, metadataPath: location])
    }

    void write() {
        assert metadataPath: "Can't save metadata property without the property path"
        String propertyFullPath = getMetadataPath()

        // The stored string is what newFromLocation decodes later, so both ends must agree on this
        // JSON form.
        JSONObject metadataJson = JSONObject.fromObject(getValue())
        fwLogger.trace "Saving metadata with value '${metadataJson.toString()} to $propertyFullPath"
        FlowAPI.setFlowProperty(propertyFullPath, metadataJson.toString())
    }

    @Override
    String toString() {
        return [metadataPath: metadataPath, value: value].toString()
    }

    Metadata(Map initArgs) {
        metadataPath = initArgs['metadataPath']
        value = initArgs['value'] as Map
    }

}
