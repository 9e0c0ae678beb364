/*
 * The way to the automation server: one API client, created on first use, and its flow properties.
 */
package com.cloudbees.flowpdf

import stubs.ServerClient

class FlowAPI {

    static ServerClient ec

    static ServerClient getEc() {
        if (ec == null) {
            ec = new ServerClient()
        }
        ec
    }

    static String getFlowProperty(String path) {
        getEc().getPropertyValue(propertyName: path)
    }

    static void setFlowProperty(String path, String value) {
        getEc().setPropertyValue(propertyName: path, value: value)
    }
}
