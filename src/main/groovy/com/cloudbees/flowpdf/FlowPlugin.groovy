/*
 * The plug-in that uses the library; components and the metadata factory read its name.
 */
package com.cloudbees.flowpdf

class FlowPlugin {
    String pluginName
}
