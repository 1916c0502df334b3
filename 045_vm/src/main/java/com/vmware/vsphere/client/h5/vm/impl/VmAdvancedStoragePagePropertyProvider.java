/*
 * Serves the VM Advanced Storage page for a VirtualMachine through two public methods that both
 * call one private routine; the only difference is whether the VM's host is also fetched. That
 * routine builds a list of property names and queries the query service for the single VM. It then
 * copies each non-null returned value into a new VmAdvancedStoragePageData. Fields whose property
 * came back null stay at their defaults, and so do all fields when the VM has no entry in the
 * result.
 */
package com.vmware.vsphere.client.h5.vm.impl;

import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vsphere.client.common.spbm.data.VmStorageProfileAssignmentsData;
import com.vmware.vsphere.client.commonservice.util.QueryServiceUtil;
import com.vmware.vsphere.client.h5.vm.model.VmAdvancedStoragePageData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Property provider responsible for retrieving the data needed for the VM
 * Advanced Storage wizard page, with or without the migrate specific data.
 */
public class VmAdvancedStoragePagePropertyProvider  
   implements PropertyProviderBean {
   
   /**
    * Taken from the factory once in the constructor and reused for every query this provider
    * makes.
    */
   private QueryService _queryService;
   
   public VmAdvancedStoragePagePropertyProvider(
         QueryServiceFactory queryServiceFactory) {
      this._queryService = queryServiceFactory.getQueryService();      
   }
   
   // Properties to retrieve
   private static final String VIRTUAL_DISKS_PROPERTY = "virtualDisks";
   private static final String VM_HOME_DATASTORE_PROPERTY = "vmHomeDatastore";
   private static final String VM_REPLICATION_GROUP_ASSIGNMENTS_PROPERTY = 
      "vmReplicationGroupAssignments";
   private static final String STORAGE_POLICIES_ASSIGNMENTS_PROPERTY = 
      "vmStorageProfileAssignments";
   private static final String HOST_PROPERTY = "host";
   
   /**
    * Retrieves list of properties needed for initializing the wizard pages
    * data model of the migrate workflow, including the VM host
    * 
    * @param vmRef VM reference
    * @return VM properties
    */
   @type("VirtualMachine")
   public VmAdvancedStoragePageData getMigrateAdvancedStoragePageData(
         final ManagedObjectReference vmRef) {
      return getAdvancedStoragePageData(vmRef, true);
   }
   
   /**
    * Retrieves list of properties needed for initializing the advanced
    * storage wizard page data model, without the VM host
    * 
    * @param vmRef VM reference
    * @return VM properties
    */
   @type("VirtualMachine")
   public VmAdvancedStoragePageData getAdvancedStoragePageData(
         final ManagedObjectReference vmRef) {
      return getAdvancedStoragePageData(vmRef, false);
   }
   
   
   private VmAdvancedStoragePageData getAdvancedStoragePageData(
         final ManagedObjectReference vmRef,
         boolean isMigrate) {
      // The base set of four properties. The migrate path replaces it with the same four plus
      // HOST_PROPERTY, so a new property must be added to both arrays to be fetched on both paths.
      String[] propertiesToRetrieve = new String[] {VIRTUAL_DISKS_PROPERTY, 
                                                    VM_HOME_DATASTORE_PROPERTY,
                                                    VM_REPLICATION_GROUP_ASSIGNMENTS_PROPERTY,
                                                    STORAGE_POLICIES_ASSIGNMENTS_PROPERTY };
      if (isMigrate) {
         propertiesToRetrieve = new String[] {VIRTUAL_DISKS_PROPERTY, 
                                              VM_HOME_DATASTORE_PROPERTY,
                                              VM_REPLICATION_GROUP_ASSIGNMENTS_PROPERTY,
                                              STORAGE_POLICIES_ASSIGNMENTS_PROPERTY,
                                              HOST_PROPERTY };
      }
      
      VmAdvancedStoragePageData result = new VmAdvancedStoragePageData();
      // The helper works on a list of objects, so the single VM is wrapped in a one-element list.
      // Its properties are then read back from the result map, keyed by the same reference.
      List<ManagedObjectReference> vmRefs = new ArrayList<ManagedObjectReference>();
      vmRefs.add(vmRef);
      Map<ManagedObjectReference, Map<String, Object>> res = 
         QueryServiceUtil.queryPropertiesForMultipleObjects(this._queryService, vmRefs, propertiesToRetrieve);
      Map<String, Object> properties = (Map<String, Object>) res.get(vmRef);
      
      if (properties == null) {
         // no properties returned for the VM
         return result;
      }
      retrieveProperties(properties, result, isMigrate);
      return result;
   }
   
   private void retrieveProperties(Map propertyResult, 
         VmAdvancedStoragePageData result, boolean isMigrate) {
      // Each value is copied only when non-null, so a missing property leaves the field at its
      // default. The casts expect the query to return exactly these types.
      if (propertyResult.get(VIRTUAL_DISKS_PROPERTY) != null) {
         result.virtualDisks = 
            (VirtualDisk[]) propertyResult.get(VIRTUAL_DISKS_PROPERTY);
      }
      
      if (propertyResult.get(VM_HOME_DATASTORE_PROPERTY) != null) {
         result.vmHomeDatastore = 
            (ManagedObjectReference) propertyResult.get(VM_HOME_DATASTORE_PROPERTY);
      }
      
      if (propertyResult.get(VM_REPLICATION_GROUP_ASSIGNMENTS_PROPERTY) != null) {
         result.vmReplicationGroupAssignments = 
            (List) propertyResult.get(VM_REPLICATION_GROUP_ASSIGNMENTS_PROPERTY);
      }
      
      if (propertyResult.get(STORAGE_POLICIES_ASSIGNMENTS_PROPERTY) != null) {
         result.storagePoliciesAssignments = 
            (VmStorageProfileAssignmentsData) propertyResult.get(STORAGE_POLICIES_ASSIGNMENTS_PROPERTY);
      }
      
      // The host is copied only on the migrate path, the only path that requested it.
      if (isMigrate) {
         if (propertyResult.get(HOST_PROPERTY) != null) {
            result.host = 
               (ManagedObjectReference) propertyResult.get(HOST_PROPERTY);
         }
      }
   }
}
