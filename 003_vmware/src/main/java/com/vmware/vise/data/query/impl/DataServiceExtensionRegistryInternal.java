package com.vmware.vise.data.query.impl;

import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.ResourceObjectReferenceAdapter;
import com.vmware.vise.data.query.TypeInfo;

import java.util.Collection;
import java.util.Set;

/**
 * The data service's view of the extension registry: finds the adapters and providers for a
 * query.
 */
public interface DataServiceExtensionRegistryInternal extends DataServiceExtensionRegistry {
   /**
    * @return the data adapters registered for the type or one of its supertypes
    */
   Collection<DataAdapterInfo> getDataAdapters(String type);

   /**
    * @return the dynamic adapters
    */
   Collection<DataAdapterInfo> getDynamicAdapters();

   /**
    * @return the providers of any of the given (plain) properties of the type, each with the
    *         subset of the properties it serves
    */
   Collection<PropertyProviderInfo> getPropertyProviders(String type, Set<String> properties);

   /**
    * @return the providers of any of the given derived properties of the type, each with the
    *         subset of the properties it serves
    */
   Collection<PropertyProviderInfo> getDerivedPropertyProviders(String type,
         Set<String> properties);

   /**
    * @return the types for which derived property providers are registered
    */
   Set<String> getDerivedPropertyProvidersRegisteredTypes();

   /**
    * @return the component properties of the computed property of the type (or of a supertype),
    *         or null if the property is not a computed one
    */
   String[] getComponentProperties(String type, String propertyName);

   /**
    * @return the type infos the provider was registered with, or null
    */
   TypeInfo[] getProvidedTypeInfos(PropertyProviderAdapter adapter);

   /**
    * @return the adapter that knows the given uid, or null
    */
   ResourceObjectReferenceAdapter getObjectRefTypeAdapter(String uid);

   /**
    * @return the adapter registered for the class (or a superclass), or null
    */
   ResourceObjectReferenceAdapter getObjectRefTypeAdapter(Class<?> referenceClass);
}
