/*
 * Keeps type, relationship and property descriptors in memory, each wrapped with the
 * MessageLocalizer it was registered with, and hands out localized copies built on every lookup.
 * For every kind, only the first descriptor registered under a key is kept and later ones with the
 * same key are dropped. Types sit in a concurrent map written with putIfAbsent, relationships in
 * three maps kept in step under a monitor on _relationshipsRegister, and properties in
 * per-provider maps guarded by a read-write lock. BundleMetadataRegistrar reaches this registry
 * through a static field that only init sets, so init has to run before any bundle registers
 * metadata there.
 */
package com.vmware.vise.metadata.impl;

import com.vmware.vise.metadata.Descriptor;
import com.vmware.vise.metadata.MetadataServiceI18nException;
import com.vmware.vise.metadata.PropertyDescriptor;
import com.vmware.vise.metadata.RelationshipDescriptor;
import com.vmware.vise.metadata.TypeDescriptor;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.i18n.MessageLocalizer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class implementing the {@link MetadataServiceRegistryInternal} interface.
 * 
 */
public final class MetadataServiceRegistryImpl implements
         MetadataServiceRegistryInternal {

   private final static Log _logger = LogFactory.getLog(
                                          BundleMetadataDeserializer.class);

   /**
    * Type name to descriptor plus its TypeOwnership; putIfAbsent on this concurrent map gives
    * first-registration-wins without any extra lock.
    */
   private final ConcurrentMap<String, DescriptorData<TypeDescriptor, TypeOwnership>> _typeDescriptorRegister = new ConcurrentHashMap<String, DescriptorData<TypeDescriptor, TypeOwnership>>();
   /**
    * Relationship name to descriptor data; this map is also the monitor that guards the two index
    * maps below, so all three are read and written only inside synchronized blocks on it.
    */
   private final Map<String, DescriptorData<RelationshipDescriptor, Object>> _relationshipsRegister = new HashMap<String, DescriptorData<RelationshipDescriptor, Object>>();
   /**
    * Index from source type to a map of relationship name to the same DescriptorData instance
    * stored in the main register.
    */
   private final Map<String, Map<String, DescriptorData<RelationshipDescriptor, Object>>> _relationshipsBySource = new HashMap<String, Map<String, DescriptorData<RelationshipDescriptor, Object>>> ();
   /**
    * Same index as the one above, keyed by target type instead of source type.
    */
   private final Map<String, Map<String, DescriptorData<RelationshipDescriptor, Object>>> _relationshipsByTarget = new HashMap<String, Map<String, DescriptorData<RelationshipDescriptor, Object>>> ();
   /**
    * Provider name to an inner map of property name to descriptor data; the outer map is
    * concurrent, while each inner LinkedHashMap is guarded by _propertyDescriptorLock and keeps
    * registration order for lookups.
    */
   private final ConcurrentMap<String, Map<String, DescriptorData<PropertyDescriptor, Object>>> _propertyDescriptorRegister = new ConcurrentHashMap<String, Map<String, DescriptorData<PropertyDescriptor, Object>>>();
   /*
     * Using a ReadWriteLock to protect the PropertyDescriptors. RelationshipDescriptors are protected by synchronized.
     */
   private final ReentrantReadWriteLock _propertyDescriptorLock = new ReentrantReadWriteLock();

   /**
    * Shared zero-length results, returned for every empty lookup so no new array is allocated;
    * EMPTY_STRINGS also serves as the type argument to toArray in getSupertypes.
    */
   private static final String[] EMPTY_STRINGS = new String[0];
   private static final TypeDescriptor[] EMPTY_TYPE_DESCRIPTORS = new TypeDescriptor[0];
   private static final RelationshipDescriptor[] EMPTY_RELATIONSHIP_DESCRIPTORS = new RelationshipDescriptor[0];
   private static final PropertyDescriptor[] EMPTY_PROPERTY_DESCRIPTORS = new PropertyDescriptor[0];

   /**
    * Initializes the static reference in the BundleMetadataRegistrar.
    */
   public void init() {
      // Publishes this instance through the static field that BundleMetadataRegistrar uses to
      // register; a second registry calling init would replace the first as that target.
      BundleMetadataRegistrar.metadataRegistry = this;
   }

   @Override
   public void registerTypeMetadata(TypeDescriptor[] typeDescriptors,
                                    MessageLocalizer messageLocalizer) {
      // The type info is registered as "common"
      for (TypeDescriptor typeDescriptor : typeDescriptors) {
         // Null entries are skipped, but a nameless descriptor throws and stops the loop, leaving
         // entries before it registered.
         if (typeDescriptor != null) {
            if (typeDescriptor.name == null) {
               throw new IllegalArgumentException("The array contains a "
                        + TypeDescriptor.class.getSimpleName()
                        + " without a name.");
            }
            // Plain descriptors are stored as COMMON, so isTypeExplicit reports false for them.
            registerTypeDescriptor(typeDescriptor, TypeOwnership.COMMON,
                     messageLocalizer);

         }
      }
   }

   @Override
   public void registerTypeMetadata(TypeDescriptorEx[] typeDescriptors,
                                    MessageLocalizer messageLocalizer) {
      for (TypeDescriptorEx typeDescriptorEx : typeDescriptors) {
         if (typeDescriptorEx != null) {

            TypeDescriptor typeDescriptor = typeDescriptorEx
                     .getTypeDescriptor();
            if (typeDescriptor.name == null) {
               throw new IllegalArgumentException("The array contains a "
                        + TypeDescriptor.class.getSimpleName()
                        + " without a name.");
            }
            // Ownership comes from the wrapper; only EXPLICIT makes isTypeExplicit return true for
            // this name.
            TypeOwnership ownership = typeDescriptorEx.getOwnership();
            registerTypeDescriptor(typeDescriptor, ownership,
                     messageLocalizer);

         }
      }

   }

   /**
    * Adds the given TypeDescriptor into the register under the type name.
    * 
    * @param typeDescriptor
    *           the TypeDescriptor to be added into the register.
    * @param ownership
    *           the TypeOwnership of the TypeDescriptor.
    * @param messageLocalizer
    *           Wrapper for ResourceBundle used for string localization.
    */
   private void registerTypeDescriptor(TypeDescriptor typeDescriptor,
                                          TypeOwnership ownership,
                                          MessageLocalizer messageLocalizer) {
      DescriptorData<TypeDescriptor, TypeOwnership> value = new DescriptorData<TypeDescriptor, TypeOwnership>(
               typeDescriptor, ownership, messageLocalizer);
      String descriptorName = typeDescriptor.name;
      // putIfAbsent is atomic, so when two registrations of the same name race exactly one is
      // stored and the other only logs the warning; the stored entry is never replaced.
      Object previousValue = _typeDescriptorRegister.putIfAbsent(descriptorName,
               value);
      if (previousValue != null) {
         _logger.warn("Did not register type descriptor with name='"
                  + descriptorName
                  + "' because another type descriptor by that name is already"
                  + " registered");
      }
   }

   @Override
   public void registerRelationshipMetadata(
                                            RelationshipDescriptor[] relationshipDescriptors,
                                            MessageLocalizer messageLocalizer) {
      for (RelationshipDescriptor relationshipDescriptor : relationshipDescriptors) {
         String key = relationshipDescriptor.name;

         // All three maps are updated inside one synchronized block, so a reader holding the same
         // monitor sees a relationship either in all of them or in none.
         synchronized (_relationshipsRegister) {
            /*
              * if the registry already has a descriptor by this name, do not
              * modify anything; only the first descriptor seen under a name is
              * registered
              */
            if (!_relationshipsRegister.containsKey(key)) {
               // put it into the general register
               DescriptorData<RelationshipDescriptor, Object> relDescData = new DescriptorData<RelationshipDescriptor, Object>(
                        relationshipDescriptor, messageLocalizer);
               _relationshipsRegister.put(key, relDescData);
               // put it into the register by source
               Map<String, DescriptorData<RelationshipDescriptor, Object>> sourceRelationships = _relationshipsBySource
                        .get(relationshipDescriptor.sourceType);
               if (sourceRelationships == null) {
                  sourceRelationships = new HashMap<String, DescriptorData<RelationshipDescriptor, Object>>();
                  _relationshipsBySource.put(relationshipDescriptor.sourceType,
                           sourceRelationships);
               }
               // The same relDescData instance goes into the main register and both indexes, which
               // lets the intersection in lookUpRelationshipDescriptors match entries by equals.
               sourceRelationships.put(relationshipDescriptor.name, relDescData);
               // put it into the register by target
               Map<String, DescriptorData<RelationshipDescriptor, Object>> targetRelationships = _relationshipsByTarget
                        .get(relationshipDescriptor.targetType);
               if (targetRelationships == null) {
                  targetRelationships = new HashMap<String, DescriptorData<RelationshipDescriptor, Object>>();
                  _relationshipsByTarget.put(relationshipDescriptor.targetType,
                           targetRelationships);
               }
               targetRelationships.put(relationshipDescriptor.name, relDescData);
            }
         }
      }
   }

   @Override
   public void registerPropertyMetadata(
                                        PropertyDescriptor[] propertyDescriptors,
                                        MessageLocalizer messageLocalizer) {
      for (PropertyDescriptor propertyDescriptor : propertyDescriptors) {
         String key = propertyDescriptor.providerName;
         Map<String, DescriptorData<PropertyDescriptor, Object>> propertyMap = _propertyDescriptorRegister
            .get(key);
         // When two threads register the first property of a provider at once, putIfAbsent makes
         // both end up writing to the single inner map that won, and the other new map is
         // discarded.
         if (propertyMap == null) {
            // putIfAbsent here is to avoid slow syncronization on put
            propertyMap = new LinkedHashMap<String, MetadataServiceRegistryImpl.DescriptorData<PropertyDescriptor, Object>>();
            Map<String, DescriptorData<PropertyDescriptor, Object>> previousValue =
               _propertyDescriptorRegister.putIfAbsent(key, propertyMap);
            if (previousValue != null) {
               // there was another thread that put the map at the same time
               propertyMap = previousValue;
            }
         }
         // Built before any lock is taken, so it is created even when the name turns out to be
         // registered already and the object is discarded.
         DescriptorData<PropertyDescriptor, Object> descData =
            new DescriptorData<PropertyDescriptor, Object>(
               propertyDescriptor, messageLocalizer);
         // check under the read lock first, then re-check under the write lock
         _propertyDescriptorLock.readLock().lock();
         if (!propertyMap.containsKey(propertyDescriptor.name)) {

            // A ReentrantReadWriteLock read lock cannot be upgraded to the write lock while held,
            // so it is released first; another thread may insert the same name in that gap, which
            // is why containsKey is tested again under the write lock.
            _propertyDescriptorLock.readLock().unlock();
            _propertyDescriptorLock.writeLock().lock();
            try {
               // If another thread won the gap, its descriptor stays and this one is dropped,
               // keeping first-registration-wins.
               if (!propertyMap.containsKey(propertyDescriptor.name)) {
                  // now it is safe to add the new descriptor
                  propertyMap.put(propertyDescriptor.name, descData);
               }
            } finally {
               _propertyDescriptorLock.writeLock().unlock();
            }

         } else {
            // already registered, only release the read lock
            _propertyDescriptorLock.readLock().unlock();
         }
      }
   }

   @Override
   public TypeDescriptor[] lookUpTypeDescriptors(String typeUid) {
      // A null or empty UID asks for every registered type.
      boolean isBulkOperation = typeUid == null || typeUid.isEmpty();

      if (isBulkOperation) {
         List<? extends TypeDescriptor> types;
         try {
            // The bulk path reads the type register through the helper that takes the property
            // read lock while iterating.
            types = getAllValuesWithI18N(_typeDescriptorRegister);
         } catch (MetadataServiceI18nException e) {
            // The failing descriptor is carried over from the caught exception into the rethrown
            // one, with more context in the message.
            TypeDescriptor td = (TypeDescriptor) e.getDescriptor();
            throw new MetadataServiceI18nException("Failed to localize "
                   + TypeDescriptor.class.getSimpleName() + " for type " + typeUid
                   + ": " + e.getMessage(), td);
         }

         int numTypes = types.size();
         if (numTypes == 0) {
            return EMPTY_TYPE_DESCRIPTORS;
         }
         return types.toArray(new TypeDescriptor[numTypes]);
      } else {
         // The single-type path reads the concurrent map directly without any lock, and a
         // localization exception from buildLocalizedCopy propagates unwrapped.
         DescriptorData<TypeDescriptor, TypeOwnership> descData = _typeDescriptorRegister.get(typeUid);
         if (descData != null) {
            TypeDescriptor rawDesc = descData.getDescriptor();
            MessageLocalizer msgLoc = descData.getMessageLocalizer();
            // Localization uses the MessageLocalizer stored when this type was registered, and
            // runs again on every lookup.
            TypeDescriptor localized = (TypeDescriptor) rawDesc.buildLocalizedCopy(msgLoc);
            return new TypeDescriptor[] { localized };
         } else {
            return EMPTY_TYPE_DESCRIPTORS;
         }
      }
   }

   /**
    * Returns whether a type has been registered explicitly.
    *
    * @param typeUid
    *           the UID of the type (cannot be null).
    * @return whether the type has been registered explicitly.
    */
   @Override
   public boolean isTypeExplicit(String typeUid) {
      DescriptorData<TypeDescriptor, TypeOwnership> descData = _typeDescriptorRegister
               .get(typeUid);
      // An unknown type gives the same answer as a COMMON one, so false does not mean the type
      // exists.
      if (descData == null) { // The type has not been registered
         return false;
      }
      TypeOwnership ownership = descData.getAdditionalData();
      boolean isExplicit = (ownership == TypeOwnership.EXPLICIT);
      return isExplicit;
   }

   @Override
   public String[] getSupertypes(String typeUid) {
      // "Object" is treated as the root of every chain and has no supertypes of its own.
      if (StringUtil.isNullOrEmpty(typeUid)
               || "Object".equals(typeUid)) {
         return EMPTY_STRINGS;
      }
      List<String> supertypes = new LinkedList<String>();
      String currentTypeId = typeUid;
      // Walks supertype links through the register; for A with supertype B, B with supertype C and
      // C with none, the loop collects B then C and stops on the null supertype, giving [B, C,
      // Object].
      while (!StringUtil.isNullOrEmpty(currentTypeId)
               && !"Object".equals(currentTypeId)) {
         DescriptorData<TypeDescriptor, TypeOwnership> descData = _typeDescriptorRegister
                  .get(currentTypeId);
         // An unregistered type ends the walk early; for A whose supertype X is not registered the
         // result is [X, Object].
         if (descData == null) {
            break;
         }

         TypeDescriptor typeDescriptor = descData.getDescriptor();
         String supertype = typeDescriptor.supertype;
         // A supertype already collected, or equal to the starting type, means a loop; for A with
         // supertype B and B with supertype A, the second step sees A and throws.
         if (supertypes.contains(supertype) || typeUid.equals(supertype)) {
            // Something went horribly wrong
            throw new IllegalStateException("There is a cycle in the type hierarchy of type: "
                     + typeUid);
         }
         if (!StringUtil.isNullOrEmpty(supertype)) {
            supertypes.add(supertype);
         }
         currentTypeId = supertype;
      }

      // "Object" is appended after the walk whichever way it ended, including after a break on an
      // unregistered type.
      supertypes.add("Object");
      String[] result = supertypes.toArray(EMPTY_STRINGS);
      return result;
   }

   @Override
   public RelationshipDescriptor[] lookUpRelationshipDescriptors(
                                                                 String sourceType,
                                                                 String targetType) {
      // if no arguments, this means we want all relationship descriptors
      if (StringUtil.isNullOrEmpty(sourceType)
               && StringUtil.isNullOrEmpty(targetType)) {
         // Values are copied under the monitor and localized after it is released, so the lock is
         // not held while messages are resolved.
         Collection<DescriptorData<RelationshipDescriptor, Object>> relDescs;
         synchronized (_relationshipsRegister) {
            relDescs = new ArrayList<DescriptorData<RelationshipDescriptor, Object>>(
                     _relationshipsRegister.values());
         }
         return localizeRelationshipDescriptors(relDescs);
      }
      boolean sourceTypeSpecified = !StringUtil.isNullOrEmpty(sourceType);
      boolean targetTypeSpecified = !StringUtil.isNullOrEmpty(targetType);

      // Start as empty lists so that a side that is not given, or that has no index entry,
      // contributes nothing.
      List<DescriptorData<RelationshipDescriptor, Object>> relationshipsWithSource = Collections.emptyList();
      List<DescriptorData<RelationshipDescriptor, Object>> relationshipsWithTarget = Collections.emptyList();
      synchronized (_relationshipsRegister) {
         if (sourceTypeSpecified) {
            Map<String, DescriptorData<RelationshipDescriptor, Object>> relationshipsBySource = _relationshipsBySource
                     .get(sourceType);
            // Keep the source type list if it is specified
            if (relationshipsBySource != null) {
               // Copied into a new ArrayList so the retainAll below changes only this copy and
               // never the index map.
               relationshipsWithSource = new ArrayList<DescriptorData<RelationshipDescriptor, Object>>(
                        relationshipsBySource.values());
            }
         }
         if (targetTypeSpecified) {
            Map<String, DescriptorData<RelationshipDescriptor, Object>> relationshipsByTarget = _relationshipsByTarget
                     .get(targetType);
            // Keep the target relationships if it is specified
            if (relationshipsByTarget != null) {
               relationshipsWithTarget = new ArrayList<DescriptorData<RelationshipDescriptor, Object>>(
                        relationshipsByTarget.values());
            }
         }
      }

      List<DescriptorData<RelationshipDescriptor, Object>> relationships;
      // Source only uses the source list, target only uses the target list, and both keeps the
      // intersection; with source Host holding r1 and r2 and target VM holding r2 and r3, only r2
      // is returned.
      if (!targetTypeSpecified) {
         relationships = relationshipsWithSource;
      } else {
         if (!sourceTypeSpecified) {
            relationships = relationshipsWithTarget;
         } else {
            // Keep only those with both source and target
            relationshipsWithSource.retainAll(relationshipsWithTarget);
            relationships = relationshipsWithSource;
         }
      }
      // Localize the descriptors
      RelationshipDescriptor[] localizedDescs = localizeRelationshipDescriptors(
               relationships);
      return localizedDescs;
   }

   /**
    * Helper method. Converts the supplied descriptors into the properly
    * localized versions.
    * 
    * @param relDescs
    *           an array of descriptor data objects.
    * @return an array of localized RelationshipDescriptor instances.
    */
   private RelationshipDescriptor[] localizeRelationshipDescriptors(
            Collection<DescriptorData<RelationshipDescriptor, Object>> relDescs) {
      // Null or empty input gives the shared empty array.
      if (relDescs == null || relDescs.isEmpty()) {
         return EMPTY_RELATIONSHIP_DESCRIPTORS;
      }

      List<RelationshipDescriptor> localizedDescs = new LinkedList<RelationshipDescriptor>();
      for (DescriptorData<RelationshipDescriptor, Object> rd : relDescs) {
         RelationshipDescriptor relDesc = rd.getDescriptor();
         MessageLocalizer msgLoc = rd.getMessageLocalizer();
         RelationshipDescriptor localized = (RelationshipDescriptor) relDesc.buildLocalizedCopy(msgLoc);
         localizedDescs.add(localized);
      }
      // The array is sized exactly to the number of localized descriptors collected.
      return localizedDescs
               .toArray(new RelationshipDescriptor[localizedDescs.size()]);
   }

   @Override
   public PropertyDescriptor[] lookUpPropertyDescriptors(String providerType) {
      List<PropertyDescriptor> properties;
      // No provider given returns the properties of every provider, one inner map after another.
      if (StringUtil.isNullOrEmpty(providerType)) {
         properties = getAllValuesWithI18NFromAllNestedRegisters(
            _propertyDescriptorRegister);
      } else {
         Map<String, DescriptorData<PropertyDescriptor, Object>> mapByPropName =
            _propertyDescriptorRegister.get(providerType);
         // An unknown provider gives the shared empty array, not null.
         if (mapByPropName == null) {
            return EMPTY_PROPERTY_DESCRIPTORS;
         }
         try {
            properties = getAllValuesWithI18N(mapByPropName);
         } catch (MetadataServiceI18nException e) {
            // The descriptor that failed to localize is taken from the exception so its name can
            // go into the new message.
            PropertyDescriptor pd = (PropertyDescriptor) e.getDescriptor();
            throw new MetadataServiceI18nException("Failed to localize "
                     + PropertyDescriptor.class.getSimpleName() + " for type "
                     + providerType + " and property name '" + pd.name + "': "
                     + e.getMessage(), pd);
         }
      }
      int numProperties = properties.size();
      if (numProperties == 0) {
         return EMPTY_PROPERTY_DESCRIPTORS;
      }
      return properties.toArray(new PropertyDescriptor[numProperties]);
   }

   @Override
   public PropertyDescriptor lookUpPropertyDescriptor(String providerType,
                                                      String propertyName) {
      // Null arguments give null, unlike lookUpPropertyDescriptors, which treats a null provider
      // as all providers.
      if (providerType == null || propertyName == null) {
         return null;
      }
      Map<String, DescriptorData<PropertyDescriptor, Object>> descriptorByProperty =
         _propertyDescriptorRegister.get(providerType);
      if (descriptorByProperty == null || descriptorByProperty.isEmpty()) {
         return null;
      }
      try {
         // Returns null when the provider exists but has no property by this name.
         return getValueWithI18N(descriptorByProperty, propertyName);
      } catch (MetadataServiceI18nException e) {
         PropertyDescriptor pd = (PropertyDescriptor) e.getDescriptor();
         throw new MetadataServiceI18nException("Failed to localize "
            + PropertyDescriptor.class.getSimpleName() + " for type "
            + providerType + " and property name '" + pd.name + "': "
            + e.getMessage(), pd);
      }

   }

   /**
    * Helper method. Extracting the localized list of descriptors from all the
    * nested registers of the given register.
    *
    * @param register
    *           the register of nested registers.
    * @return the localized descriptors.
    */
   private <T extends Descriptor, S> List<T> getAllValuesWithI18NFromAllNestedRegisters(
            Map<String, ? extends Map<String, DescriptorData<T, S>>> register) {
      // Null or empty outer map gives an immutable empty list, so callers should not add to the
      // result.
      if (register == null || register.isEmpty()) {
         return Collections.<T> emptyList();
      }

      // Initial capacity is the number of providers, not properties; the list grows as needed.
      List<T> result = new ArrayList<T>(register.size());
      for (Map<String, DescriptorData<T, S>> nestedRegister : register
               .values()) {
         // Each nested map is read under its own acquisition of the read lock, so the combined
         // result is not a single snapshot across providers.
         getAllValuesWithI18N(nestedRegister, result);
      }
      return result;
   }

   /**
    * Helper method. Extracting the localized list of descriptors from a flat
    * register.
    *
    * @param register
    *           the register keyed by name.
    * @return the localized descriptors.
    */
   private <T extends Descriptor, S> List<T> getAllValuesWithI18N(
                                                                  Map<String, DescriptorData<T, S>> register) {
      if (register == null || register.isEmpty()) {
         return Collections.<T> emptyList();
      }
      List<T> result = new ArrayList<T>(register.size());
      getAllValuesWithI18N(register, result);
      return result;
   }

   /**
    * Holds the property read lock for the whole iteration, so no write-locked put into an inner
    * map can run while values are read; it is also used for the type register in the bulk type
    * lookup.
    */
   private <T extends Descriptor, S> void getAllValuesWithI18N(
                                                               Map<String, DescriptorData<T, S>> register,
                                                               List<T> result) {

      // read consistently under the lock
      _propertyDescriptorLock.readLock().lock();
      try {

         for (DescriptorData<T, S> descData : register.values()) {
            T rawDescriptor = descData.getDescriptor();
            //Get the MessageLocalizer
            MessageLocalizer msgLoc = descData.getMessageLocalizer();
            // Unchecked cast; it depends on buildLocalizedCopy returning an object of the same
            // descriptor type it was called on.
            T localizedDescriptor =
               (T) rawDescriptor.buildLocalizedCopy(msgLoc);
            result.add(localizedDescriptor);
         }
      } finally {
         // release the lock
         _propertyDescriptorLock.readLock().unlock();
      }
   }

   private <T extends Descriptor, S> T getValueWithI18N(
      Map<String, DescriptorData<T, S>> descriptorByProperty,
      String propertyName) {
      // Assertions run only when enabled in the JVM; the public caller already returns early on
      // null names and maps.
      assert descriptorByProperty != null;
      assert propertyName != null;
      // read consistently under the lock
      _propertyDescriptorLock.readLock().lock();
      try {

         DescriptorData<T, S> descriptorData =
            descriptorByProperty.get(propertyName);
         if (descriptorData == null) {
            return null;
         }

         T rawDescriptor = descriptorData.getDescriptor();
         //Get the MessageLocalizer
         MessageLocalizer messageLocalizer = descriptorData.getMessageLocalizer();
         T localizedDescriptor =
            (T) rawDescriptor.buildLocalizedCopy(messageLocalizer);
         return localizedDescriptor;
      } finally {
         // release the lock
         _propertyDescriptorLock.readLock().unlock();
      }

   }

    /**
    * Wrapper class for a Descriptor. For each descriptor, there is a
    * MessageLocalizer used for its internationalization.
    * 
    * Also there might be additional data that is kept along with the descriptor
    */
   private static class DescriptorData<T extends Descriptor, A> {
      /**
       * Never null, enforced in the constructor; equals and hashCode dereference it directly.
       */
      private final T _desc;
      /**
       * TypeOwnership for type entries; null for relationship and property entries, which use the
       * two-argument constructor.
       */
      private final A _additionalData;
      private final MessageLocalizer _msgLoc;
      /**
       * Lazily computed hash; 0 means not yet computed, so a hash that really is 0 is recomputed
       * on each call.
       */
      private volatile int _cachedHashCode;

      /**
       * Constructs the DescriptorData with supplied descriptor and MessageLocalizer.
       * The descriptor shouldn't be null.
       *
       * @param desc
       *    the descriptor.
       * @param msgLoc
       *    the MessageLocalizer.
       */
      DescriptorData(T desc, MessageLocalizer msgLoc) {
         // Delegates with null additional data, which is what relationship and property entries
         // use.
         this(desc, null, msgLoc);
      }

      DescriptorData(T desc, A additionalData, MessageLocalizer msgLoc) {
         // The localizer may be null, and equals and hashCode both allow for that; only a null
         // descriptor is rejected.
         if (desc == null) {
            throw new IllegalArgumentException("The descriptor shouldn't be null");
         }
         _desc = desc;
         _additionalData = additionalData;
         _msgLoc = msgLoc;
      }

      /**
       * Return the Descriptor.
       *
       * @return
       *    the Descriptor.
       */
      T getDescriptor() {
         return _desc;
      }

      /**
       * Return the additional data kept along with the Descriptor. May return null if
       * there is no such data.
       *
       * @return
       *    the additional data
       */
      A getAdditionalData() {
         return _additionalData;
      }

      /**
       * Return the MessageLocalizer of the Descriptor.
       *
       * @return
       *    the MessageLocalizer
       */
      MessageLocalizer getMessageLocalizer() {
         return _msgLoc;
      }

      @Override
      public boolean equals(Object obj) {
         if (obj == this) {
            return true;
         }
         if (obj instanceof DescriptorData<?, ?>) {
            DescriptorData<?,?> dd = (DescriptorData<?,?>) obj;

            // Equality uses the descriptor and the localizer and ignores the additional data, so
            // two type entries differing only in ownership are equal; retainAll in the
            // relationship lookup relies on this.
            return _desc.equals(dd._desc) &&
               (_msgLoc == null ? dd._msgLoc == null : _msgLoc.equals(dd._msgLoc));
         }
         return false;
      }

      @Override
      public int hashCode() {
         int code = _cachedHashCode;
         // Threads racing here each compute the same value, so writing the volatile field without
         // a lock leaves it consistent.
         if (code == 0) {
            code = 17;
            // Standard 17/31 mixing over the same two fields that equals compares, so equal
            // objects get equal hashes.
            code = 31 * code + _desc.hashCode();
            code = 31 * code + (_msgLoc != null ? _msgLoc.hashCode() : 0);
            _cachedHashCode = code;
         }
         return code;
      }
   }
}
