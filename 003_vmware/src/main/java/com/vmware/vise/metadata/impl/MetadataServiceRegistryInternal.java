package com.vmware.vise.metadata.impl;

import com.vmware.vise.metadata.PropertyDescriptor;
import com.vmware.vise.metadata.RelationshipDescriptor;
import com.vmware.vise.metadata.TypeDescriptor;
import com.vmware.vise.util.i18n.MessageLocalizer;

/**
 * Where metadata is registered and looked up; descriptors are returned localized.
 */
public interface MetadataServiceRegistryInternal {
   /** Registers types of common ownership. */
   void registerTypeMetadata(TypeDescriptor[] typeDescriptors, MessageLocalizer messageLocalizer);

   void registerTypeMetadata(TypeDescriptorEx[] typeDescriptors,
         MessageLocalizer messageLocalizer);

   void registerRelationshipMetadata(RelationshipDescriptor[] relationshipDescriptors,
         MessageLocalizer messageLocalizer);

   void registerPropertyMetadata(PropertyDescriptor[] propertyDescriptors,
         MessageLocalizer messageLocalizer);

   /** @return the descriptor of the type, or of all types for a null or empty uid */
   TypeDescriptor[] lookUpTypeDescriptors(String typeUid);

   /** @return whether the type was registered as explicitly owned */
   boolean isTypeExplicit(String typeUid);

   /** @return the supertypes of the type, nearest first, ending with "Object" */
   String[] getSupertypes(String typeUid);

   RelationshipDescriptor[] lookUpRelationshipDescriptors(String sourceType, String targetType);

   PropertyDescriptor[] lookUpPropertyDescriptors(String providerType);

   PropertyDescriptor lookUpPropertyDescriptor(String providerType, String propertyName);
}
