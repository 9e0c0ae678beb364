/*
 * Creates and caches component instances keyed by class. Static loadComponent stores into a cache
 * shared by all managers, while loadComponentLocal stores into this manager's own cache and uses
 * its plugin by default. Both go through instantiateComponent, which builds the instance with its
 * no-argument constructor and passes the plugin to init only for EF components. The getters only
 * read their cache, so the matching load call must come first.
 */
package com.cloudbees.flowpdf.components

import com.cloudbees.flowpdf.FWLog
import com.cloudbees.flowpdf.FlowPlugin
import com.cloudbees.flowpdf.exceptions.UnexpectedMissingValue

import java.lang.reflect.Method

/**
 * The component launcher class
 */
class ComponentManager {

    private FlowPlugin flowPlugin

    private static final ArrayList<String> includedComponents = ['CLI']

    /**
     * Static, so every ComponentManager shares it; loading the same class again replaces the
     * earlier instance.
     */
    private static Map<Class<Component>, Component> globalComponentsCache = [:]

    private Map<Class<Component>, Component> componentsCache = [:]

    private static FWLog logger = FWLog.getInstance()

    // Constructors

    ComponentManager(FlowPlugin plugin) {
        // A null plugin leaves flowPlugin null, so a local load of an EF component fails unless a
        // plugin is passed explicitly.
        if (plugin) {
            flowPlugin = plugin
        }
    }

    static Component loadComponent(Class<Component> componentClass, Map<String, Object> componentInitValues = [:], FlowPlugin pluginInstance = null) {
        Component component = instantiateComponent(componentClass, componentInitValues, pluginInstance)
        logger.trace('Saving instance to a global cache')
        globalComponentsCache[componentClass] = component
        return globalComponentsCache[componentClass]
    }

    Component loadComponentLocal(Class<Component> componentClass, Map<String, Object> componentInitValues, FlowPlugin pluginInstance = flowPlugin) {
        Component component = instantiateComponent(componentClass, componentInitValues, pluginInstance)
        logger.trace('Saving instance to a local cache')
        componentsCache[componentClass] = component
        return componentsCache[componentClass]
    }

    static Component getComponent(Class<Component> componentClass) {
        // A missing entry throws instead of loading, since no init values are available here.
        if(globalComponentsCache[componentClass] == null) {
            throw new IllegalStateException("Component '$componentClass' should be loaded with 'loadComponent()' first")
        }
        return globalComponentsCache[componentClass]
    }

    Component getComponentLocal(Class<Component> componentName) {
        if(componentsCache[componentName] == null) {
            throw new IllegalStateException("Component '$componentName' should be loaded with 'loadComponent()' first")
        }
        return componentsCache[componentName]
    }

    private static Component instantiateComponent(Class<Component> componentClass, Map<String, Object> componentInitValues, FlowPlugin flowPlugin) {
        logger.trace('Instantiating component:' + componentClass.getName())
        // Only checks that some public method named init exists; its parameters are not inspected.
        Method initMethod = componentClass.getMethods().find() { it.getName() == 'init' }
        assert initMethod != null: 'Component should have init() method'
        Method isComponentMethod = componentClass.getMethods().find() { it.getName() == 'isEFComponent' }
        Component instance = componentClass.newInstance()
        // getMethods includes inherited public methods, so for Component subclasses the choice
        // rests on the instance's isEFComponent result.
        if (!isComponentMethod || !instance.isEFComponent()) {
            logger.debug("Component doesn't have isEFComponent() method," +
                " instantiating without the plugin instance")
            instance.init(componentInitValues)
        } else {
            // Failing here happens after construction but before caching, so neither cache gets a
            // half-initialised instance.
            if (flowPlugin == null) {
                throw new UnexpectedMissingValue("Plugin instance was not passed to the " +
                    "ComponentManager, but Component expects it to be not null")
            }
            instance.init(componentInitValues, flowPlugin)
        }
        return instance
    }
}
