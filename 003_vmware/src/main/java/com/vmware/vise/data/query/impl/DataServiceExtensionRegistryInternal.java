package com.vmware.vise.data.query.impl;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.ResourceObjectReferenceAdapter;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.data.query.transform.Transformer;

import java.util.Collection;
import java.util.List;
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

   /**
    * Adds a rewriter of the constraints of the queries, run before the adapters are asked (in
    * the order of registration) on the whole constraint of each query.
    */
   void registerConstraintTransformer(Transformer<Constraint, Constraint> transformer);

   /**
    * @return the rewriters of the constraints, in the order of registration
    */
   List<Transformer<Constraint, Constraint>> getConstraintTransformers();

   /**
    * Declares a virtual type, one that stands for the objects of other types: the property
    * providers registered for it serve the objects of those types too.
    */
   void registerVirtualType(String type, Set<String> objectTypes);

   /**
    * @return the types that the virtual type stands for, null when the type is not virtual
    */
   Set<String> getObjectTypes(String type);
}
