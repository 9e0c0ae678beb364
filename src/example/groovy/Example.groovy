/*
 * Uses the library as a plug-in would: a REST GET to the endpoint given on the command line, then a
 * report of a small payload set to the stand-in for the automation server's API client
 * (stubs/ServerClient.groovy). Run it as the README says.
 */
import com.cloudbees.flowpdf.FlowAPI
import com.cloudbees.flowpdf.client.REST
import com.cloudbees.flowpdf.client.RESTConfig
import com.cloudbees.flowpdf.client.RESTResponse
import com.cloudbees.flowpdf.components.reporting.Engine
import com.cloudbees.flowpdf.components.reporting.Payload
import com.cloudbees.flowpdf.components.reporting.Payloadset

REST rest = new REST(new RESTConfig().withEndpoint(args ? args[0] : 'http://localhost:8000/'))
RESTResponse response = rest.doRequest(REST.newRequest(requestMethod: 'GET'))
println "Status: ${response.statusCode} ${response.statusLine}"
println response.content

// The server knows its report object types; the stand-in is told them here.
FlowAPI.ec.createReportObjectType('build', [[reportObjectAttributeName: 'buildNumber', type: 'NUMBER', required: '1']])
FlowAPI.ec.createReportObjectType('test', [[reportObjectAttributeName: 'testName', type: 'STRING', required: '1']])
Payload build = new Payload(reportObjectType: 'build', values: [buildNumber: 1])
build.createNewDependentPayload('test', [testName: 'login'])
build.createNewDependentPayload('test', [testName: 'logout'])
println 'Reported: ' + new Engine().report(new Payloadset(payloads: [build]))
