package com.vmware.h5.sdk.plugin.migration.factory;

import com.vmware.h5.sdk.plugin.migration.factory.impl.DefinitionsModelFactory;
import com.vmware.h5.sdk.plugin.migration.factory.impl.HomeScopeModelFactory;
import com.vmware.h5.sdk.plugin.migration.factory.impl.ObjectScopesModelFactory;
import com.vmware.h5.sdk.plugin.migration.factory.impl.PluginConfigModelFactory;
import com.vmware.h5.sdk.plugin.migration.factory.impl.PluginDataModelFactory;
import com.vmware.h5.sdk.plugin.migration.factory.impl.RequirementsModelFactory;
import com.vmware.h5.sdk.plugin.migration.model.ObjectScopes;
import com.vmware.h5.sdk.plugin.migration.model.Requirements;
import com.vmware.vise.plugin.manifest.model.Definitions;
import com.vmware.vise.plugin.manifest.model.PluginConfig;
import com.vmware.vise.plugin.manifest.model.PluginData;
import com.vmware.vise.plugin.manifest.model.home.HomeScope;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides a ModelFactory. Factory is selected either from
 * the default list or from the registered ones.
 **/
public class ModelFactoryProvider {

   /**
    * Lookups use the exact model class, so a subclass or interface of a registered model finds no
    * factory.
    */
   private static final Map<Class<?>, Class<?>> registry = new HashMap<>();
   static {
     registry.put(PluginData.class, PluginDataModelFactory.class);
     registry.put(PluginConfig.class, PluginConfigModelFactory.class);
     registry.put(HomeScope.class, HomeScopeModelFactory.class);
     registry.put(ObjectScopes.class, ObjectScopesModelFactory.class);
     registry.put(Definitions.class, DefinitionsModelFactory.class);
     registry.put(Requirements.class, RequirementsModelFactory.class);
   }

   /**
    * registers the modelClass with corresponding
    * ModelFactory class.
    * @param modelClass
    * @param factoryClass
    */
   public static void register(Class<?> modelClass, Class<?> factoryClass) {
     // A later registration for the same model class replaces the earlier one, defaults included.
     // The factory class is not checked here, so a mismatch only shows up in getFactory.
     registry.put(modelClass, factoryClass);
   }

   /**
    * returns ModelFactory for the given class.
    * @param clazz
    * @return a new instance of the factory registered for the class
    * @throws ModelFactoryNotFoundException
    */
   public static ModelFactory<?> getFactory(Class<?> clazz) throws ModelFactoryNotFoundException {
     // Check if Factory is registered for this class
     return getFactoryFromRegistry(clazz);
   }
   
   /**
    * Every call creates a new factory instance rather than reusing a cached one.
    */
   private static ModelFactory<?> getFactoryFromRegistry(Class<?> clazz) throws ModelFactoryNotFoundException {
     try {
       if (!registry.containsKey(clazz)) {
         // This exception is caught by the handler below and wrapped again, so callers receive it
         // as the cause.
         throw new ModelFactoryNotFoundException(String.format("ModelFactory not found for class %s", clazz));
       }
       Class<?> builderClass = registry.get(clazz);
      // A class that is not a ModelFactory, has no accessible no-argument constructor, or throws
      // while being constructed fails here and is reported as not found.
      ModelFactory<?> modelFactoryInstance = (ModelFactory) builderClass.newInstance();
      return modelFactoryInstance;
     }
     catch(Exception ex) {
       throw new ModelFactoryNotFoundException(String.format("ModelFactory not found for class %s", clazz), ex);
     }
   }
}
