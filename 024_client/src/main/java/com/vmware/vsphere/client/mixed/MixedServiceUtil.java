package com.vmware.vsphere.client.mixed;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.util.i18n.ResourceUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * This util class usually contains a methods to access to the vise.impl via the DataService.
 */
public class MixedServiceUtil {
   private final static String RESOURCE_BUNDLE_NAME = "MixedService";
   
   /**
    * This is the only property the DVS query fetches. Matches are found by object value, not by
    * the name returned.
    */
   private static final String NAME_PROPERTY = "name";
   
   /**
    * Marker cached for entities that have no corresponding DVS, since the cache
    * cannot hold null values.
    * 
    * It allows to distinct two behaviors:
    * 1. not mapped.
    * 2. not looked up yet
    */
   private static final ManagedObjectReference DVS_NOT_MAPPED = new ManagedObjectReference(null, null, null);

   /**
    * Cached DVS lookups; entries expire seven days after their last access.
    */
   private static final Cache<ManagedObjectReference, ManagedObjectReference> VDVS_LOOKUP_CACHE =
         CacheBuilder.newBuilder()
             .initialCapacity(10)
             .maximumSize(10000)
             .expireAfterAccess(7, TimeUnit.DAYS)
             .build();

 /**
   * Returns a localized mixed service specific string for the given key.
   */
  public static String getLocalizedString(String key) {
     // Reads the key from the MixedService bundle through this class's loader, so the bundle is
     // found wherever this class is loaded from.
     return ResourceUtil.getString(RESOURCE_BUNDLE_NAME,
           key,
           MixedServiceUtil.class.getClassLoader());
  }


  /**
    * Replaces an entries in the array by their corresponding entry in the map. 
    * @param entities entities to be replaced
    * @param lookups mapping between objects and their corresponding objects of other type
    * @return the entities with the mapped ones replaced
    */
   public static ManagedObjectReference[] replaceDvsEntries(ManagedObjectReference[] entities, 
         Map<ManagedObjectReference, ManagedObjectReference> lookups) {
      // With no lookups, the input array itself is returned, not a copy.
      if (lookups.size() == 0) {
         return entities;
      }
      
      // Otherwise a new array keeps the same length and order. Entities without a mapping stay as
      // they are.
      ManagedObjectReference[] result = new ManagedObjectReference[entities.length];
      for (int i = 0; i < entities.length; ++i) {
         ManagedObjectReference entity = entities[i];
         if (lookups.containsKey(entity)) {
            entity = lookups.get(entity);
         }
         
         result[i] = entity;
      }
      
      return result;
   }

   /**
    * Calculates the mapping between the specified entity and it's corresponding one.
    * 
    * <b>Attention:</b> this method does not validate the <code>DVS</code> value. As well
    * as it does not perform any checks on it's 'deletion' state.
    * 
    * @param ds
    * @param entities - list to be validated
    * @return Mapping between a valid entity holded outside and corresponding DVS. 
    * <br/>
    * <i>Note:</i> the map does not contains null values.
    */
   public static Map<ManagedObjectReference,ManagedObjectReference> 
      getDvsLookups(DataService ds, ManagedObjectReference... entities) {
      // Null or empty input returns an immutable empty map without touching the cache or the
      // DataService.
      if (entities == null || entities.length == 0) {
         return Collections.emptyMap();
      }
      
      String vdvsTypeName = DistributedVirtualSwitch.class.getSimpleName();
      List<ManagedObjectReference> valid = new LinkedList<ManagedObjectReference>();
      for (ManagedObjectReference entity : entities) {
         // Only references typed exactly DistributedVirtualSwitch are looked up. Null entries and
         // other types are skipped and never appear in the result.
         if (entity == null || !entity.getType().equals(vdvsTypeName)) {
            continue;
         }
         
         valid.add(entity);
      }
      
      if (valid.size() == 0) {
         return Collections.emptyMap();
      }
      
      Set<ManagedObjectReference> unmapped = new HashSet<ManagedObjectReference>(valid.size());
      Map<ManagedObjectReference, ManagedObjectReference> lookup = new HashMap<ManagedObjectReference, ManagedObjectReference>();
      for (ManagedObjectReference entity : valid) {
         // A cache hit needs no query. The marker means the entity was looked up before without a
         // match, so it is left out of the map.
         ManagedObjectReference vdvs = VDVS_LOOKUP_CACHE.getIfPresent(entity);
         if (vdvs == null) {
            unmapped.add(entity);
         } else if (DVS_NOT_MAPPED != vdvs) {
            lookup.put(entity, vdvs);
         }
      }

      // One query covers every entity not found in the cache.
      QuerySpec querySpec = buildDvsValidationSpec(unmapped);
      RequestSpec req = new RequestSpec();
      req.querySpec = new QuerySpec[]{querySpec};
      Response response = ds.getData(req);
      // With no response or no result sets, every uncached entity is cached as not mapped. It is
      // then not queried again until its entry expires, seven days after last access, or is
      // evicted once the cache exceeds 10000 entries.
      if (response == null || response.resultSet.length == 0) {
         for (ManagedObjectReference entity : unmapped) {
            VDVS_LOOKUP_CACHE.put(entity, DVS_NOT_MAPPED);
         }
         return lookup;
      }
      
      // Each uncached entity is cached with either its match or the marker, so the next call
      // answers it from the cache.
      for (ManagedObjectReference entity : unmapped) {
         ManagedObjectReference result = findCorrespondingEntityInResults(entity, response.resultSet);
         if (result != null) {
            lookup.put(entity, result);
            VDVS_LOOKUP_CACHE.put(entity, result);
         } else {
            VDVS_LOOKUP_CACHE.put(entity, DVS_NOT_MAPPED);
         }
      }
      
      return lookup;
   }

   private static ManagedObjectReference 
      findCorrespondingEntityInResults(ManagedObjectReference srcDvs, ResultSet[] results) {
      // Matching compares the value and the server GUID. The query already limited results to
      // references built from these values and server GUIDs.
      String value = srcDvs.getValue();
      for (ResultSet resultSet : results) {
         ResultItem[] items = resultSet.items;
         for (ResultItem item : items) {
            // Each result's resource object is cast to ManagedObjectReference. The first item with
            // the same value and server GUID is returned.
            ManagedObjectReference dstDvs = (ManagedObjectReference)item.resourceObject;
            if (!dstDvs.getValue().equals(value)) {
               // not the DVS we're looking for
               continue;
            }
            
            if (!dstDvs.getServerGuid().equals(srcDvs.getServerGuid())) {
               // same value on another server
               continue;
            }
            
            return dstDvs;
         }
      }

      return null;
   }

   /**
    * Build the query spec for validation of the DVS value.
    * <p>
    * You can guess about validation correctness for the specified DVS by checking
    * the marker property "name".
    */
   private static QuerySpec buildDvsValidationSpec(Collection<ManagedObjectReference> entities) {
      QuerySpec result = new QuerySpec();
      CompositeConstraint constraint = new CompositeConstraint();
      // OR, so an object matching any one of the entities is returned.
      constraint.conjoiner = Conjoiner.OR;
      
      List<Constraint> constraints = new ArrayList<Constraint>();
      for (ManagedObjectReference entity : entities) {
         // Same value and server GUID, retyped. Example: DistributedVirtualSwitch with value v and
         // GUID g becomes VmwareDistributedVirtualSwitch with value v and GUID g.
         ManagedObjectReference dvs = new ManagedObjectReference(
               VmwareDistributedVirtualSwitch.class.getSimpleName(), 
               entity.getValue(), 
               entity.getServerGuid());
         ObjectIdentityConstraint oic = new ObjectIdentityConstraint();
         oic.target = dvs;
         oic.targetType = VmwareDistributedVirtualSwitch.class.getSimpleName();
         constraints.add(oic);
      }

      ResourceSpec resSpec = new ResourceSpec();
      constraint.nestedConstraints = constraints.toArray(new Constraint[]{});
      resSpec.constraint = constraint;
      
      PropertySpec prpSpec = new PropertySpec();
      prpSpec.propertyNames = new String[]{NAME_PROPERTY};
      resSpec.propertySpecs = new PropertySpec[]{prpSpec};
      
      result.resourceSpec = resSpec;
      return result;
   }   
}
