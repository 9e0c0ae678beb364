/*
 * A stand-in for the automation server's API client: the server can't be had here. It keeps in
 * memory what a server would keep: the report object types and their attributes, which its caller
 * registers, the reporting data it was sent, the properties by path and the output parameters.
 */
package stubs

class ServerClient {

    /**
     * Type name to its attributes, each a map of reportObjectAttributeName, type, required ('0' or
     * '1') and an optional enumerationValue.
     */
    Map<String, List<Map<String, String>>> reportObjectTypes = [:]
    List<Map<String, String>> reportingData = []
    Map<String, String> properties = [:]
    Map<String, String> outputParameters = [:]

    void createReportObjectType(String reportObjectTypeName, List<Map<String, String>> attributes = []) {
        reportObjectTypes[reportObjectTypeName] = attributes
    }

    Map getReportObjectTypes(Map args) {
        [reportObjectType: reportObjectTypes.keySet().collect { [reportObjectTypeName: it] }]
    }

    Map getReportObjectAttributes(Map args) {
        [reportObjectAttribute: knownType(args.reportObjectTypeName as String)]
    }

    void sendReportingData(Map args) {
        knownType(args.reportObjectTypeName as String)
        reportingData << [reportObjectTypeName: args.reportObjectTypeName as String, payload: args.payload as String]
    }

    void setOutputParameter(Map args) {
        outputParameters[args.outputParameterName as String] = args.value as String
    }

    String getPropertyValue(Map args) {
        if (!properties.containsKey(args.propertyName)) {
            throw new RuntimeException("Property '${args.propertyName}' does not exist")
        }
        properties[args.propertyName as String]
    }

    void setPropertyValue(Map args) {
        properties[args.propertyName as String] = args.value as String
    }

    private List<Map<String, String>> knownType(String reportObjectTypeName) {
        if (!reportObjectTypes.containsKey(reportObjectTypeName)) {
            throw new RuntimeException("Report object type '${reportObjectTypeName}' does not exist")
        }
        reportObjectTypes[reportObjectTypeName]
    }
}
