/*
 * Defines the base that components extend: a subclass configures itself in init from a map, and
 * returns true from isEFComponent when init must also receive the plugin instance.
 */
package com.cloudbees.flowpdf.components

import com.cloudbees.flowpdf.FlowPlugin

import org.jetbrains.annotations.NotNull
import org.jetbrains.annotations.Nullable

/**
 * The superclass for component classes
 */
abstract class Component {

    /**
     * Initialize a Component.
     * @param configuration {@Map} of configuration parameters
     * @param plugin {@FlowPlugin} which instantiated the Component
     * @return Component
     */
    abstract Component init(@NotNull Map<String, Object> configuration, @Nullable FlowPlugin plugin = null)

    /**
     * Indicates if the Component is an EF component and expects the plugin instance.
     * @return boolean
     */
    public boolean isEFComponent() {
        // The default false makes ComponentManager call init with the configuration map only.
        return false
    }
}
