package com.vmware.vsphere.client.mixed.impl;

import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vim.StoragePod;
import com.vmware.vim.binding.vim.VirtualApp;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.vim.security.LegacyAuthorizationService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides properties that indicate if a privilege is available on the user on the object requested.
 * 
 */
public class DeletePrivilegePropertyProviderAdapter implements PropertyProviderAdapter {
   /** Logger */
   private static final Log _logger =
         LogFactory.getLog(DeletePrivilegePropertyProviderAdapter.class);

   private static final String HAS_ALL_DELETE_PRIVILEGES_PROP = "hasAllDeletePrivileges";
   private static final String PARENT_RELATION = "parent";
   private static final String PARENT_VAPP_RELATION = "parentVApp";

   /**
    * Keys are simple type names, compared with ManagedObjectReference.getType(). The key set also
    * decides which types the adapter registers for, so adding a type here both exposes it and sets
    * its privileges.
    */
   private static final Map<String, String[]> DELETE_PRIVILEGES_BY_TYPE;
   static {
      Map<String, String[]> privilegesByType = new HashMap<String, String[]>();
      privilegesByType.put(VmwareDistributedVirtualSwitch.class.getSimpleName(), new String[] { "DVSwitch.Delete" });
      privilegesByType.put(DistributedVirtualSwitch.class.getSimpleName(), new String[] { "DVSwitch.Delete" });
      privilegesByType.put(VirtualMachine.class.getSimpleName(), new String[] { "VirtualMachine.Inventory.Delete" });
      privilegesByType.put(Datacenter.class.getSimpleName(), new String[] { "Datacenter.Delete" });
      privilegesByType.put(ResourcePool.class.getSimpleName(), new String[] { "Resource.DeletePool" });
      privilegesByType.put(ClusterComputeResource.class.getSimpleName(), new String[] { "Host.Inventory.DeleteCluster" });
      privilegesByType.put(ComputeResource.class.getSimpleName(), new String[] { "Host.Inventory.RemoveHostFromCluster" });
      privilegesByType.put(HostSystem.class.getSimpleName(), new String[] { "Host.Inventory.RemoveHostFromCluster" });
      privilegesByType.put(Folder.class.getSimpleName(), new String[] { "Folder.Delete" });
      privilegesByType.put(VirtualApp.class.getSimpleName(), new String[] { "VApp.Delete" });
      privilegesByType.put(DistributedVirtualPortgroup.class.getSimpleName(), new String[] { "DVPortgroup.Delete" });
      privilegesByType.put(StoragePod.class.getSimpleName(), new String[] { "Folder.Delete" });

      // The map cannot be changed after class initialization, though the String arrays inside it
      // can.
      DELETE_PRIVILEGES_BY_TYPE = Collections.unmodifiableMap(new HashMap<String, String[]>(privilegesByType));
   };
   
   /** Reference to dataService */
   private final DataService _dataService;

   /** reference to authService */
   private final LegacyAuthorizationService _authService;

   /**
    * Constructor.
    * 
    * @param registry registry the adapter registers itself with
    * @param dataService used by the provider to get the parents of the objects
    * @param authService used to check the privileges
    */
   public DeletePrivilegePropertyProviderAdapter(final DataServiceExtensionRegistry registry,
         final DataService dataService,
         final LegacyAuthorizationService authService) {
      registry.registerDataAdapter(this, getProvidedTypeInfos());
      _dataService = dataService;
      _authService = authService;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public ResultSet getProperties(PropertyRequestSpec request) {
      long start = System.currentTimeMillis();
      ResultSet resultSet = new ResultSet();
      // Any failure, including validation, is returned in resultSet.error rather than thrown;
      // items stays unset then.
      try {
         ValidationUtil.paramsNotNull(request);

         Object[] objects = request.objects;
         
         if (ArrayUtil.isNullOrEmpty(objects)) {
            throw new IllegalArgumentException("Property request should contain at least one object!");
         }

         resultSet.items = checkDeletePrivileges(objects);
      } catch (Exception e) {
         resultSet.error = e;
      }

      long end = System.currentTimeMillis();

      // request may be null here if validation failed, hence the guard.
      int objectCount = (request != null && request.objects != null) ? request.objects.length : 0;
      _logger.debug("Result for " + objectCount + " objects obtained for: "
            + (end - start) + " ms.");

      return resultSet;
   }

   /**
    * Get type infos exposed by this data adapter.
    * 
    * @return type infos
    */
   private TypeInfo[] getProvidedTypeInfos() {
      // One TypeInfo per mapped type, each offering only hasAllDeletePrivileges.
      final List<TypeInfo> providedTypes = new ArrayList<TypeInfo>();
      for (String type : DELETE_PRIVILEGES_BY_TYPE.keySet()) {
         final TypeInfo ti = new TypeInfo();
         ti.type = type;
         ti.properties = new String[] {HAS_ALL_DELETE_PRIVILEGES_PROP};
         providedTypes.add(ti);
      }

      return ArrayUtil.toArray(providedTypes, TypeInfo.class);
   }

   /**
    * Check if the user has privileges to delete the parent and the object itself.
    * 
    * @param objects objects to check privileges for
    * @return results
    * @throws IllegalArgumentException in case of error
    * @throws Exception other exception
    */
   private final ResultItem[] checkDeletePrivileges(final Object[] objects)
         throws IllegalArgumentException, Exception {
      // Both parent and parentVApp are requested, and each returned value becomes its own pair, so
      // an object inside a vApp can yield two pairs.
      PropertyValue[] parentProperty = QueryUtil.getProperties(
            _dataService,
            objects,
            new String[] { PARENT_RELATION, PARENT_VAPP_RELATION });

      Set<ObjectParentPair> objectParentPairs = getObjectParentPairs(parentProperty);

      Map<ManagedObjectReference, Boolean> objectsWithPrivileges = checkPrivileges(objectParentPairs);

      List<ResultItem> resultItems = resultsMapToResultItemList(objectsWithPrivileges);

      return ArrayUtil.toArray(resultItems, ResultItem.class);
   }

   /**
    * Creates a set of pairs the object mor and it's parent mor using the <b>property</b> array.
    * 
    * @param property with parent property
    * @return a set of pairs
    * @throws IllegalArgumentException if a parent property does not refer to a managed object
    */
   private static final Set<ObjectParentPair> getObjectParentPairs(
         PropertyValue[] property)
         throws IllegalArgumentException {
      // ObjectParentPair keeps Object identity equality, so every pair added here stays distinct.
      Set<ObjectParentPair> pairs = new HashSet<ObjectParentPair>();
      for (PropertyValue propertyValue : property) {
         // A value that is not a reference aborts the whole request; getProperties reports it as
         // the result error.
         if (!(propertyValue.value instanceof ManagedObjectReference)) {
            throw new IllegalArgumentException("Parent property should refer to a managed object!");
         }

         ManagedObjectReference object = (ManagedObjectReference) propertyValue.resourceObject;
         ManagedObjectReference parent = (ManagedObjectReference) propertyValue.value;

         ObjectParentPair pair = new ObjectParentPair(object, parent);
         pairs.add(pair);
      }

      return pairs;
   }

   /**
    * Checks permission for the object itself to the user and the parent.
    * 
    * @param objectParentPairs set of objects and their parent
    * @return privilege check result for each object
    * @throws Exception if can't get result for any of the objects
    */
   private final Map<ManagedObjectReference, Boolean> checkPrivileges(
         Set<ObjectParentPair> objectParentPairs) throws Exception {

      Map<ManagedObjectReference, Boolean> results = new HashMap<ManagedObjectReference, Boolean>();

      for (ObjectParentPair objectParentPair : objectParentPairs) {
         ManagedObjectReference object = objectParentPair.object();
         ManagedObjectReference parent = objectParentPair.parent();

         // The privileges must hold on both the object and its parent. When an object has two
         // pairs, the check must pass for each of them.
         boolean hasPrivilege = _authService.checkPrivileges(
                 new ManagedObjectReference[] { object, parent },
                 DELETE_PRIVILEGES_BY_TYPE.get(object.getType()));
         results.put(object, hasPrivilege && !Boolean.FALSE.equals(results.get(object)));
      }

      return results;
   }

   /**
    * Converts the <b>resultsMap</b> into list of result items.
    * 
    * @param resultsMap to convert
    * @return list of result items
    */
   private final static List<ResultItem> resultsMapToResultItemList(
         Map<ManagedObjectReference, Boolean> resultsMap) {
      List<ResultItem> resultItems = new ArrayList<ResultItem>();
      // One ResultItem per checked object, each with a single hasAllDeletePrivileges boolean.
      // Order follows HashMap iteration, not the request.
      for (Map.Entry<ManagedObjectReference, Boolean> resultEntry : resultsMap.entrySet()) {
         ResultItem item = new ResultItem();
         item.resourceObject = resultEntry.getKey();
         PropertyValue mopv = new PropertyValue();
         mopv.resourceObject = resultEntry.getKey();
         mopv.value = resultEntry.getValue();
         mopv.propertyName = HAS_ALL_DELETE_PRIVILEGES_PROP;
         item.properties = new PropertyValue[] { mopv };

         resultItems.add(item);
      }

      return resultItems;
   }


   /*
    * Hold object to be deleted and it's parent.  
    */
   private final static class ObjectParentPair {
      
      /** object to be deleted*/
      private final ManagedObjectReference _objectToBeDeleted;
      
      /** parent of the object to be deleted*/
      private final ManagedObjectReference _parent;

      public ObjectParentPair(ManagedObjectReference objectToBeDeleted,
            ManagedObjectReference parent) {
         super();
         _objectToBeDeleted = objectToBeDeleted;
         _parent = parent;
      }
      
      /**
       * Getter for the object to be deleted.
       * 
       * @return the object to be deleted
       */
      public final ManagedObjectReference object() {
         return _objectToBeDeleted;
      }
      
      /**
       * Getter for the parent of the object to be deleted.
       * 
       * @return the parent of the object to be deleted.
       */
      public final ManagedObjectReference parent() {
         return _parent;
      }
   }
}
