/*
 * Exposes the public metadata lookups by forwarding each call unchanged to the registry given at
 * construction. Type, relationship and property queries map one-to-one onto the registry's lookUp
 * methods, so empty-argument and unknown-name behaviour is whatever the registry does.
 */
package com.vmware.vise.metadata.impl;

import com.vmware.vise.metadata.MetadataService;
import com.vmware.vise.metadata.PropertyDescriptor;
import com.vmware.vise.metadata.RelationshipDescriptor;
import com.vmware.vise.metadata.TypeDescriptor;

/**
 * Class implementing {@link MetadataService}.
 *
 */
public final class MetadataServiceImpl implements MetadataService {

   /**
    * Set once in the constructor; no null check is done, so a null registry only fails on the
    * first lookup.
    */
   private final MetadataServiceRegistryInternal _metadataServiceRegistry;

   /**
    * Constructs the service with the provided data manager.
    * @param metadataServiceRegistry the data manager to use
   */
   public MetadataServiceImpl(
      MetadataServiceRegistryInternal metadataServiceRegistry) {
      _metadataServiceRegistry = metadataServiceRegistry;
   }

   @Override
   public TypeDescriptor[] getTypeMetadata(String type) {
      return _metadataServiceRegistry.lookUpTypeDescriptors(type);
   }

   @Override
   public RelationshipDescriptor[] getRelationshipMetadata(String sourceType,
                                                           String targetType) {
      return _metadataServiceRegistry
               .lookUpRelationshipDescriptors(sourceType,
                                              targetType);
   }

   @Override
   public PropertyDescriptor[] getPropertyMetadata(String providerType) {
      return _metadataServiceRegistry.lookUpPropertyDescriptors(providerType);
   }

}
