/*
 * Keeps, under the instance lock, the property providers with their type infos, the data adapters
 * with their type names, object reference adapters by class, constraint transformers and virtual
 * types. Lookups widen the requested type to itself plus its supertypes from the metadata
 * registry. For property providers they also add the virtual types that list it, and registered
 * types and property names may be path templates. Every map is insertion-ordered, so adapter and
 * provider lookups return results in registration order. Constraint transformers sit in a
 * copy-on-write list that is used without the lock.
 */
package com.vmware.vise.data.query.impl;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.common.PathTemplate;
import com.vmware.vise.data.query.ComputedPropertyInfo;
import com.vmware.vise.data.query.DataProviderAdapter;
import com.vmware.vise.data.query.DerivedPropertyInfo;
import com.vmware.vise.data.query.DynamicProviderAdapter;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.ResourceObjectReferenceAdapter;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.data.query.transform.Transformer;
import com.vmware.vise.metadata.impl.MetadataServiceRegistryInternal;
import com.vmware.vise.util.ValidationUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * In-memory implementation of {@link DataServiceExtensionRegistryInternal}. Adapters registered
 * for a type also serve its subtypes (the supertypes come from the metadata registry), and
 * property providers registered for a virtual type serve the objects of the types it stands for.
 */
public class DataServiceExtensionRegistryImpl implements DataServiceExtensionRegistryInternal {
   private static final Log _logger = LogFactory.getLog(DataServiceExtensionRegistryImpl.class);

   private final MetadataServiceRegistryInternal _metadataRegistry;

   /**
    * Each provider with a copy of the type-info array it was registered with.
    */
   private final Map<PropertyProviderAdapter, TypeInfo[]> _propertyProviders =
         new LinkedHashMap<PropertyProviderAdapter, TypeInfo[]>();
   /**
    * One info per adapter object, reused on re-registration so that it keeps its entry and
    * position in _typesByDataAdapter.
    */
   private final Map<DataProviderAdapter, DataAdapterInfo> _dataAdapters =
         new LinkedHashMap<DataProviderAdapter, DataAdapterInfo>();
   /**
    * Types served by each adapter info; an adapter registered with null types gets an empty array
    * and so matches no type.
    */
   private final Map<DataAdapterInfo, String[]> _typesByDataAdapter =
         new LinkedHashMap<DataAdapterInfo, String[]>();
   /**
    * Reference adapters by the class they were registered for; the uid lookup tries them in
    * registration order.
    */
   private final Map<Class<?>, ResourceObjectReferenceAdapter> _referenceAdapters =
         new LinkedHashMap<Class<?>, ResourceObjectReferenceAdapter>();
   /**
    * Iterators over this list see a snapshot, so getConstraintTransformers can hand out the live
    * list while adds go on.
    */
   private final List<Transformer<Constraint, Constraint>> _constraintTransformers =
         new CopyOnWriteArrayList<Transformer<Constraint, Constraint>>();
   /** The types each virtual type stands for. */
   private final Map<String, Set<String>> _virtualTypes = new LinkedHashMap<String, Set<String>>();

   public DataServiceExtensionRegistryImpl(MetadataServiceRegistryInternal metadataRegistry,
         SubTypeResolver subTypeResolver) {
      // Only the metadata registry is checked and kept; it supplies the supertypes for every type
      // lookup.
      ValidationUtil.paramsNotNull(metadataRegistry);
      _metadataRegistry = metadataRegistry;
   }

   @Override
   public synchronized void registerDataAdapter(PropertyProviderAdapter adapter,
         TypeInfo[] providedTypes) {
      ValidationUtil.paramsNotNull(adapter);
      // A provider with no types is logged and ignored; if it was registered before, that earlier
      // registration stays in place.
      if (providedTypes == null || providedTypes.length == 0) {
         _logger.warn("No types are provided by " + adapter + "; it is not registered.");
         return;
      }
      // The array is cloned so later changes to the caller's array do not touch the registration;
      // the TypeInfo objects themselves are shared.
      _propertyProviders.put(adapter, providedTypes.clone());
   }

   @Override
   public synchronized void reRegisterDataAdapter(PropertyProviderAdapter adapter,
         TypeInfo[] providedTypes) {
      // Removing first moves the provider to the end of the iteration order; with empty types it
      // stays unregistered.
      _propertyProviders.remove(adapter);
      registerDataAdapter(adapter, providedTypes);
   }

   @Override
   public synchronized void registerDataAdapter(DataProviderAdapter adapter,
         String[] providedTypes) {
      ValidationUtil.paramsNotNull(adapter);
      // Re-registering the same adapter reuses its info, so only its type list is replaced and its
      // place in the order is kept.
      DataAdapterInfo info = _dataAdapters.get(adapter);
      if (info == null) {
         info = new DataAdapterInfo(adapter);
         _dataAdapters.put(adapter, info);
      }
      _typesByDataAdapter.put(info, providedTypes == null ? new String[0] : providedTypes.clone());
   }

   @Override
   public synchronized void unregisterDataAdapter(Object adapter) {
      // The object may be a property provider, a data adapter or both; it is removed from
      // whichever maps hold it.
      if (adapter == null) {
         return;
      }
      _propertyProviders.remove(adapter);
      DataAdapterInfo info = _dataAdapters.remove(adapter);
      if (info != null) {
         _typesByDataAdapter.remove(info);
      }
   }

   @Override
   public synchronized void registerObjectReferenceAdapter(Class<?> referenceClass,
         ResourceObjectReferenceAdapter adapter) {
      ValidationUtil.paramsNotNull(referenceClass, adapter);
      _referenceAdapters.put(referenceClass, adapter);
   }

   @Override
   public synchronized Collection<DataAdapterInfo> getDataAdapters(String type) {
      // Example: for type B whose supertype is A, an adapter registered for A matches; the break
      // adds each adapter at most once even if it names several matching types.
      Set<String> types = getTypeAndSupertypes(type);
      List<DataAdapterInfo> result = new ArrayList<DataAdapterInfo>();
      for (Map.Entry<DataAdapterInfo, String[]> entry : _typesByDataAdapter.entrySet()) {
         for (String adapterType : entry.getValue()) {
            if (types.contains(adapterType)) {
               result.add(entry.getKey());
               break;
            }
         }
      }
      return result;
   }

   @Override
   public synchronized Collection<DataAdapterInfo> getDynamicAdapters() {
      // Dynamic adapters are picked by their class among those registered as data adapters,
      // whatever types they serve.
      List<DataAdapterInfo> result = new ArrayList<DataAdapterInfo>();
      for (DataAdapterInfo info : _typesByDataAdapter.keySet()) {
         if (info.adapter instanceof DynamicProviderAdapter) {
            result.add(info);
         }
      }
      return result;
   }

   @Override
   public Collection<PropertyProviderInfo> getPropertyProviders(String type,
         Set<String> properties) {
      // The lock is taken inside findProviders.
      return findProviders(type, properties, false);
   }

   @Override
   public Collection<PropertyProviderInfo> getDerivedPropertyProviders(String type,
         Set<String> properties) {
      return findProviders(type, properties, true);
   }

   @Override
   public synchronized Set<String> getDerivedPropertyProvidersRegisteredTypes() {
      // Only type infos declaring at least one derived property count; the returned set has no
      // defined order.
      Set<String> types = new HashSet<String>();
      for (TypeInfo[] typeInfos : _propertyProviders.values()) {
         for (TypeInfo ti : typeInfos) {
            if (ti != null && ti.type != null && ti.derivedProperties != null
                  && ti.derivedProperties.length > 0) {
               types.add(ti.type);
            }
         }
      }
      return types;
   }

   @Override
   public synchronized String[] getComponentProperties(String type, String propertyName) {
      if (type == null || propertyName == null) {
         return null;
      }
      // The first computed property found in provider registration order with a non-empty
      // component list wins; one with an empty list is skipped, and types are matched exactly, not
      // as templates.
      Set<String> types = getProviderTypes(type);
      for (TypeInfo[] typeInfos : _propertyProviders.values()) {
         for (TypeInfo ti : typeInfos) {
            if (ti == null || ti.computedProperties == null || !types.contains(ti.type)) {
               continue;
            }
            for (ComputedPropertyInfo cpi : ti.computedProperties) {
               if (propertyName.equals(cpi.propertyName)
                     && cpi.componentProperties != null && cpi.componentProperties.length > 0) {
                  return cpi.componentProperties;
               }
            }
         }
      }
      return null;
   }

   @Override
   public synchronized TypeInfo[] getProvidedTypeInfos(PropertyProviderAdapter adapter) {
      // Null for a provider not registered through the type-info method or whose registration was
      // dropped.
      return _propertyProviders.get(adapter);
   }

   @Override
   public synchronized ResourceObjectReferenceAdapter getObjectRefTypeAdapter(String uid) {
      // Asks each adapter in registration order to resolve the uid; the first one returning a
      // reference is chosen.
      for (ResourceObjectReferenceAdapter adapter : _referenceAdapters.values()) {
         if (adapter.getReference(uid) != null) {
            return adapter;
         }
      }
      return null;
   }

   @Override
   public synchronized ResourceObjectReferenceAdapter getObjectRefTypeAdapter(
         Class<?> referenceClass) {
      // An exact class match wins; otherwise the first registered class that the given class is
      // assignable to, in registration order.
      ResourceObjectReferenceAdapter adapter = _referenceAdapters.get(referenceClass);
      if (adapter != null) {
         return adapter;
      }
      for (Map.Entry<Class<?>, ResourceObjectReferenceAdapter> entry : _referenceAdapters.entrySet()) {
         if (entry.getKey().isAssignableFrom(referenceClass)) {
            return entry.getValue();
         }
      }
      return null;
   }

   @Override
   public void registerConstraintTransformer(Transformer<Constraint, Constraint> transformer) {
      ValidationUtil.paramsNotNull(transformer);
      _constraintTransformers.add(transformer);
   }

   @Override
   public List<Transformer<Constraint, Constraint>> getConstraintTransformers() {
      return _constraintTransformers;
   }

   @Override
   public synchronized void registerVirtualType(String type, Set<String> objectTypes) {
      ValidationUtil.paramsNotNull(type, objectTypes);
      // The set is copied, so later changes by the caller do not alter the virtual type;
      // registering the same type again replaces its set.
      _virtualTypes.put(type, new LinkedHashSet<String>(objectTypes));
   }

   @Override
   public synchronized Set<String> getObjectTypes(String type) {
      // Returns a copy for the same reason, and null both for a null type and for a type never
      // declared virtual.
      Set<String> objectTypes = type != null ? _virtualTypes.get(type) : null;
      return objectTypes != null ? new LinkedHashSet<String>(objectTypes) : null;
   }

   /**
    * Finds the providers of the requested plain (or derived) properties of the type. A property
    * listed both as plain and derived in one type info counts as derived only.
    */
   private synchronized Collection<PropertyProviderInfo> findProviders(String type,
         Set<String> properties, boolean derived) {
      List<PropertyProviderInfo> result = new ArrayList<PropertyProviderInfo>();
      // Empty, not null, on a null type or when no properties are asked for.
      if (type == null || properties == null || properties.isEmpty()) {
         return result;
      }
      // Example: for type B with supertype A and a virtual type V listing B, type infos for B, A
      // or V, or templates matching them, count.
      Set<String> types = getProviderTypes(type);
      for (Map.Entry<PropertyProviderAdapter, TypeInfo[]> entry : _propertyProviders.entrySet()) {
         // Properties are gathered per provider across all its matching type infos, so each
         // provider appears at most once, with the union.
         Set<String> provided = new LinkedHashSet<String>();
         for (TypeInfo ti : entry.getValue()) {
            if (ti == null || !matchesType(ti.type, types)) {
               continue;
            }
            Set<String> derivedNames = new HashSet<String>();
            if (ti.derivedProperties != null) {
               for (DerivedPropertyInfo dpi : ti.derivedProperties) {
                  derivedNames.add(dpi.propertyName);
               }
            }
            // In plain mode a type info without a property list adds nothing; in derived mode
            // every derived name is a candidate.
            Collection<String> names = derived ? derivedNames
                  : (ti.properties == null ? new HashSet<String>() : Arrays.asList(ti.properties));
            for (String name : names) {
               // Example: plain properties [x, y] with derived [y] give x in plain mode and y in
               // derived mode, if both were requested.
               if (derived || !derivedNames.contains(name)) {
                  addMatchingProperties(name, properties, provided);
               }
            }
         }
         if (!provided.isEmpty()) {
            result.add(new PropertyProviderInfo(entry.getKey(), provided));
         }
      }
      return result;
   }

   /**
    * A registered type or property may be a template (see {@link PathTemplate}).
    */
   private static boolean matchesType(String registeredType, Set<String> types) {
      if (registeredType == null) {
         return false;
      }
      for (String type : types) {
         // Exact equality is tried before template matching for each candidate type.
         if (registeredType.equals(type) || PathTemplate.matches(registeredType, type)) {
            return true;
         }
      }
      return false;
   }

   private static void addMatchingProperties(String registeredProperty, Set<String> properties,
         Set<String> provided) {
      // An exact hit returns at once without template expansion; otherwise every requested
      // property the registered name matches as a template is added.
      if (properties.contains(registeredProperty)) {
         provided.add(registeredProperty);
         return;
      }
      for (String property : properties) {
         if (PathTemplate.matches(registeredProperty, property)) {
            provided.add(property);
         }
      }
   }

   /**
    * @return the type, its supertypes and the virtual types that stand for objects of the type
    */
   private Set<String> getProviderTypes(String type) {
      Set<String> types = getTypeAndSupertypes(type);
      for (Map.Entry<String, Set<String>> virtualType : _virtualTypes.entrySet()) {
         // Only the type itself is checked: a virtual type listing just a supertype of it is not
         // added.
         if (virtualType.getValue().contains(type)) {
            types.add(virtualType.getKey());
         }
      }
      return types;
   }

   private Set<String> getTypeAndSupertypes(String type) {
      Set<String> types = new LinkedHashSet<String>();
      // The type comes first, then its supertypes in the metadata registry's order; a repeated
      // name is kept once.
      types.add(type);
      types.addAll(Arrays.asList(_metadataRegistry.getSupertypes(type)));
      return types;
   }
}
