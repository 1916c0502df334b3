/*
 * Declares a generic contract that builds a model of type T from plugin builder configuration.
 */
package com.vmware.h5.sdk.plugin.migration.factory;

import com.vmware.h5.sdk.plugin.migration.model.PluginBuilderConfig;

public interface ModelFactory<T> {

   /**
    * Implementations are instantiated reflectively by ModelFactoryProvider, so each needs an
    * accessible no-argument constructor.
    */
   T createModel(PluginBuilderConfig pluginBuilderConfig) throws Exception;

}
