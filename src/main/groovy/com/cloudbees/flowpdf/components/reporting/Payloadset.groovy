/*
 * The top-level payloads of one report, each with its tree of dependent payloads.
 */
package com.cloudbees.flowpdf.components.reporting

class Payloadset {
    List<Payload> payloads = []
}
