/*
 * Supplies extra properties for managed entity references of the listed vSphere types: the custom
 * field definitions that apply to the entity's type, whether any exist, the entity's custom
 * values, a managed object browser URL, and source-object information. Every getter carries the
 * same @type list naming the entity types it serves. getCustomAttributesAvailable is built on
 * getCustomValueFields. getSourceObjects hands the data service given at construction to a
 * SourceObjectsLocator. The other getters reach the server through static utilities and do not use
 * that data service.
 */
package com.vmware.vsphere.client.mixed.impl;

import com.vmware.vim.binding.impl.vmodl.TypeNameImpl;
import com.vmware.vim.binding.vim.CustomFieldsManager;
import com.vmware.vim.binding.vim.ManagedEntity;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.mixed.SourceObjectsInfo;
import com.vmware.vsphere.client.mixed.SourceObjectsLocator;

import java.util.ArrayList;
import java.util.List;

/**
 * Default implementation of the property provider bean for managed entities. 
 * Relies on the {@link ManagedEntity} type for MoRefs from SDK.
 */
public class ManagedEntityPropertyProvider implements PropertyProviderBean {
   /**
    * Used only by getSourceObjects; the constructor does not check it for null.
    */
   private final DataService _dataService;
   
   public ManagedEntityPropertyProvider(DataService dataService) {
      _dataService = dataService;
   }
   
   /**
    * The comma-separated list names the entity types this getter serves. The same list is repeated
    * on each getter, so adding a type means editing all five annotations.
    */
   @type("VmwareDistributedVirtualSwitch," +
         "DistributedVirtualSwitch," +
         "Folder," +
         "Datacenter," +
         "ComputeResource," +
         "HostSystem," +
         "VirtualMachine," +
         "VirtualApp," +
         "ClusterComputeResource," +
         "ResourcePool," +
         "Network," +
         "OpaqueNetwork," +
         "DistributedVirtualPortgroup," + 
         "Datastore,"+
         "StoragePod")
   public CustomFieldsManager.FieldDef[] getCustomValueFields(ManagedObjectReference managedEntity) {
      
      // The result is always an array, empty when there is no custom field manager or it reports
      // no fields.
      List<CustomFieldsManager.FieldDef> fieldList = new ArrayList<CustomFieldsManager.FieldDef>();
      CustomFieldsManager customFieldManager =
            MixedUtil.getCustomFieldManager(managedEntity);
      
      if (customFieldManager != null) {      
         CustomFieldsManager.FieldDef fields[] = customFieldManager.getField();      
         for (CustomFieldsManager.FieldDef field : 
               (fields != null ? fields : new CustomFieldsManager.FieldDef[0])) {
            // A field with no managed object type is kept for every entity. A typed field is kept
            // only when its WSDL type name equals the reference's type, so a field typed
            // VirtualMachine appears for a VirtualMachine reference but not for a HostSystem one.
            if (field.managedObjectType == null || 
                ((TypeNameImpl) field.managedObjectType).getWsdlName().equals(
                      managedEntity.getType())) {                    
               fieldList.add(field);
            }            
         }
      }
           
      return fieldList.toArray(new CustomFieldsManager.FieldDef[0]);
   }

   @type("VmwareDistributedVirtualSwitch," +
         "DistributedVirtualSwitch," +
         "Folder," +
         "Datacenter," +
         "ComputeResource," +
         "HostSystem," +
         "VirtualMachine," +
         "VirtualApp," +
         "ClusterComputeResource," +
         "ResourcePool," +
         "Network," +
         "OpaqueNetwork," +
         "DistributedVirtualPortgroup," + 
         "Datastore,"+
         "StoragePod")
   public Boolean getCustomAttributesAvailable(ManagedObjectReference managedEntity) {
      // getCustomValueFields always returns an array, so this yields TRUE exactly when at least
      // one field definition applies to the entity's type.
      CustomFieldsManager.FieldDef[] availableFields =
            getCustomValueFields(managedEntity);
      
      return (availableFields == null || availableFields.length == 0) ?
            Boolean.FALSE : Boolean.TRUE;
   }   
   
   @type("VmwareDistributedVirtualSwitch," +
         "DistributedVirtualSwitch," +
         "Folder," +
         "Datacenter," +
         "ComputeResource," +
         "HostSystem," +
         "VirtualMachine," +
         "VirtualApp," +
         "ClusterComputeResource," +
         "ResourcePool," +
         "Network," +
         "OpaqueNetwork," +
         "DistributedVirtualPortgroup," + 
         "Datastore,"+
         "StoragePod")
   public CustomFieldsManager.Value[] getCustomValues(ManagedObjectReference managedEntity) throws Exception {
      // The managed object is fetched through the utility, and its custom value array is returned
      // as is; any failure propagates to the caller as an exception.
      ManagedEntity managedObject =
            (ManagedEntity) ManagedObjectUtil.getManagedObject(managedEntity);
      return managedObject.getCustomValue();
   }

   @type("VmwareDistributedVirtualSwitch," +
         "DistributedVirtualSwitch," +
         "Folder," +
         "Datacenter," +
         "ComputeResource," +
         "HostSystem," +
         "VirtualMachine," +
         "VirtualApp," +
         "ClusterComputeResource," +
         "ResourcePool," +
         "Network," +
         "OpaqueNetwork," +
         "DistributedVirtualPortgroup," + 
         "Datastore,"+
         "StoragePod")
   public String getMobUrl(ManagedObjectReference managedEntity) {
      ManagedObjectReference morRef = managedEntity;
      // The server is chosen by the GUID stored in the reference; without a matching service there
      // is no URL and null is returned.
      VcService serverService = VimSessionUtil.getService(morRef.getServerGuid());
      
      if (serverService == null) {
         return null;
      } 
      
      String serviceUrl = serverService.getServiceUrl();
      // Every "/sdk" in the service URL becomes "/mob", and the object id is appended as a query
      // parameter. For example, a service URL ending in "/sdk" with object id vm-42 becomes one
      // ending in "/mob/?moid=vm-42".
      String mobUrl = serviceUrl.replace("/sdk", "/mob");
      if (!mobUrl.endsWith("/")) {
         mobUrl += "/";
      }
      mobUrl += "?moid=" + morRef.getValue();
      return mobUrl;
   }
   
   /**
    * Same type list as the other getters, only wrapped differently.
    */
   @type("VmwareDistributedVirtualSwitch,"+
         "DistributedVirtualSwitch,"+
         "Folder,Datacenter,"+
         "ComputeResource,HostSystem,"+
         "VirtualMachine,"+
         "VirtualApp,"+
         "ClusterComputeResource,"+
         "ResourcePool,"+
         "Network,"+
         "OpaqueNetwork,"+
         "DistributedVirtualPortgroup,"+
         "Datastore,"+
         "StoragePod")
   public SourceObjectsInfo getSourceObjects(ManagedObjectReference managedEntity) throws Exception {
      // A new locator is built for each call, so nothing is cached between requests.
      SourceObjectsLocator sourceObjectsLocator =
            new SourceObjectsLocator(managedEntity, _dataService);
      return sourceObjectsLocator.getSourceObjectInfo();
   }
}
