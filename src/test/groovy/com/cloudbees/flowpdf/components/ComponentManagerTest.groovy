package com.cloudbees.flowpdf.components

import com.cloudbees.flowpdf.FlowPlugin
import com.cloudbees.flowpdf.exceptions.UnexpectedMissingValue
import org.junit.Test

import static org.junit.Assert.assertThrows

class ComponentManagerTest {

    static class Plain extends Component {
        Map configuration

        Component init(Map<String, Object> configuration, FlowPlugin plugin = null) {
            this.configuration = configuration
            this
        }
    }

    static class PluginAware extends Plain {
        FlowPlugin plugin

        boolean isEFComponent() {
            true
        }

        Component init(Map<String, Object> configuration, FlowPlugin plugin = null) {
            this.plugin = plugin
            super.init(configuration, plugin)
        }
    }

    static class NeverLoaded extends Plain {}

    @Test
    void loadsAndGetsComponentsGloballyAndLocally() {
        FlowPlugin plugin = new FlowPlugin(pluginName: 'MyPlugin')
        Plain global = ComponentManager.loadComponent(Plain, [a: 1])
        assert ComponentManager.getComponent(Plain).is(global) && global.configuration == [a: 1]
        assert ComponentManager.loadComponent(PluginAware, [:], plugin).plugin.is(plugin)

        ComponentManager manager = new ComponentManager(plugin)
        PluginAware local = manager.loadComponentLocal(PluginAware, [b: 2])
        assert manager.getComponentLocal(PluginAware).is(local)
        assert local.plugin.is(plugin) && local.configuration == [b: 2]
    }

    @Test
    void componentErrors() {
        assertThrows(IllegalStateException) { ComponentManager.getComponent(NeverLoaded) }
        assertThrows(IllegalStateException) { new ComponentManager(null).getComponentLocal(Plain) }
        assertThrows(UnexpectedMissingValue) { new ComponentManager(null).loadComponentLocal(PluginAware, [:]) }
    }
}
