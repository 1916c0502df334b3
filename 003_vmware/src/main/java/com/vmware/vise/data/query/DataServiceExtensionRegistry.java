package com.vmware.vise.data.query;

/**
 * Where data adapters, property providers and reference adapters are registered.
 */
public interface DataServiceExtensionRegistry {
   /**
    * Registers a property provider for the types and properties it serves.
    */
   void registerDataAdapter(PropertyProviderAdapter adapter, TypeInfo[] providedTypes);

   /**
    * Replaces the registration of a property provider.
    */
   void reRegisterDataAdapter(PropertyProviderAdapter adapter, TypeInfo[] providedTypes);

   /**
    * Registers a data adapter for the given types (a dynamic adapter may have none).
    */
   void registerDataAdapter(DataProviderAdapter adapter, String[] providedTypes);

   /**
    * Removes a property provider or data adapter; unknown adapters are ignored.
    */
   void unregisterDataAdapter(Object adapter);

   /**
    * Registers the adapter that knows the references of the given class (and its subclasses).
    */
   void registerObjectReferenceAdapter(Class<?> referenceClass,
         ResourceObjectReferenceAdapter adapter);
}
