/*
 * A report record before it becomes a Payload: its type, its values and the records that depend
 * on it.
 */
package com.cloudbees.flowpdf.components.reporting

class Data {
    String reportObjectType
    Map<String, Object> values = [:]
    List<Data> dependentData = []
}
