package com.cloudbees.flowpdf.components.reporting

import com.cloudbees.flowpdf.FlowAPI
import com.cloudbees.flowpdf.FlowPlugin
import com.cloudbees.flowpdf.exceptions.EntityDoesNotExist
import com.cloudbees.flowpdf.exceptions.MissingFunctionArgument
import com.cloudbees.flowpdf.exceptions.UnexpectedEmptyValue
import org.junit.Before
import org.junit.Test
import stubs.ServerClient

import static org.junit.Assert.assertThrows

class ReportingTest {

    @Before
    void server() {
        FlowAPI.ec = new ServerClient()
        FlowAPI.ec.createReportObjectType('build', [
            [reportObjectAttributeName: 'buildNumber', type: 'NUMBER', required: '1'],
            [reportObjectAttributeName: 'status', type: 'STRING', required: '0', enumerationValue: 'SUCCESS,FAILURE']])
        FlowAPI.ec.createReportObjectType('test')
        FlowAPI.ec.createReportObjectType('defect')
    }

    @Test
    void engineReadsTypesAndDefinitions() {
        Engine engine = new Engine()
        assert engine.reportObjectTypes == ['build', 'test', 'defect']
        assert engine.isValidReportingObjectType('build') && !engine.isValidReportingObjectType('deploy')
        assert engine.getPayloadDefinition('build') == [
            buildNumber: [name: 'buildNumber', type: 'NUMBER', required: true],
            status     : [name: 'status', type: 'STRING', required: false, enumerationValue: 'SUCCESS,FAILURE']]
        assert engine.getReportObjectTypeRequiredKeys('build') == ['buildNumber']
        assertThrows(EntityDoesNotExist) { engine.getPayloadDefinition('deploy') }
        assertThrows(EntityDoesNotExist) { engine.getReportObjectTypeRequiredKeys('deploy') }
        assertThrows(MissingFunctionArgument) { engine.isValidReportingObjectType('') }
    }

    @Test
    void reportSendsParentsBeforeDependentsAndCountsThem() {
        Payload build = new Payload(reportObjectType: 'build', values: [buildNumber: 1])
        build.createNewDependentPayload('test', [name: 'a']).createNewDependentPayload('defect', [id: 'D-1'])
        build.createNewDependentPayload('test', [name: 'b'])
        Payloadset payloadset = new Payloadset(payloads: [build, new Payload(reportObjectType: 'build', values: [buildNumber: 2])])

        assert new Engine(previewMode: true).report(payloadset) == [build: 2, test: 2, defect: 1]
        assert FlowAPI.ec.reportingData.empty
        assert new Engine().report(payloadset) == [build: 2, test: 2, defect: 1]
        assert FlowAPI.ec.reportingData.collect { it.reportObjectTypeName + ' ' + it.payload } ==
            ['build {"buildNumber":1}', 'test {"name":"a"}', 'defect {"id":"D-1"}', 'test {"name":"b"}', 'build {"buildNumber":2}']
        assertThrows(RuntimeException) { new Engine().report(new Payloadset(payloads: [new Payload(reportObjectType: 'deploy', values: [:])])) }
    }

    @Test
    void reportSendsThePayloadAgainQuotedWhenTheServerMissesIt() {
        List<String> sent = []
        FlowAPI.ec = new ServerClient() {
            @Override
            void sendReportingData(Map args) {
                sent << (args.payload as String)
                if (sent.size() == 1) {
                    throw new RuntimeException("Error [MissingArgument]: 'payload' is required ")
                }
            }
        }
        assert new Engine().report(new Payloadset(payloads: [new Payload(reportObjectType: 'build', values: [buildNumber: 3])])) == [build: 1]
        assert sent == ['{"buildNumber":3}', '"{"buildNumber":3}"']
    }

    @Test
    void payloadTreeKeepsTheShapeOfItsData() {
        Data z = new Data(reportObjectType: 'z', values: [n: 3])
        Data y = new Data(reportObjectType: 'y', values: [n: 2], dependentData: [z])
        Data x = new Data(reportObjectType: 'x', values: [n: 1], dependentData: [y])
        Payload root = new Payload(reportObjectType: x.reportObjectType, values: x.values)
        root.convertDependentDataToPayloadRecursive(root, x)
        assert root.dependentPayloads*.reportObjectType == ['y']
        assert root.dependentPayloads[0].dependentPayloads*.values == [[n: 3]]
    }

    @Test
    void metadataIsWrittenAndReadBack() {
        new Metadata(metadataPath: '/myJob/md', value: [last: 'b-7']).write()
        assert FlowAPI.getFlowProperty('/myJob/md') == '{"last":"b-7"}'
        assert [*: Metadata.newFromLocation('/myJob/md').value] == [last: 'b-7']
        assert Metadata.newFromLocation('/myJob/none') == null
        FlowAPI.setFlowProperty('/myJob/empty', '')
        assert Metadata.newFromLocation('/myJob/empty') == null
    }

    @Test
    void metadataFactoryKeepsOnlyThePayloadKeys() {
        MetadataFactory factory = new MetadataFactory(payloadKeys: ['buildNumber'], pluginObject: new FlowPlugin(pluginName: 'MyPlugin'),
            reportObjectTypes: ['test', 'build'], uniqueKey: 'job1', propertyPath: '/myJob')
        assert factory.metadataPath == '/myJob/MyPlugin-job1-build-test'
        assert factory.newFromLocation() == null
        factory.newMetadataFromPayload(new Payload(reportObjectType: 'build', values: [buildNumber: 5, status: 'SUCCESS'])).write()
        assert [*: factory.newFromLocation().value] == [buildNumber: 5]

        assertThrows(UnexpectedEmptyValue) { factory.newMetadataFromPayload(new Payload(reportObjectType: 'build', values: [status: 'x'])) }
        FlowAPI.setFlowProperty(factory.metadataPath, '{"other":1}')
        assertThrows(UnexpectedEmptyValue) { factory.newFromLocation() }
    }
}
