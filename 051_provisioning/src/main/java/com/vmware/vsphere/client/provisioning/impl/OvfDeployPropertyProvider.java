package com.vmware.vsphere.client.provisioning.impl;

import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vapi.std.errors.OperationNotFound;
import com.vmware.vcenter.ovf.Capability;
import com.vmware.vcenter.ovf.CapabilityTypes;
import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vim.VirtualApp;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.security.AuthorizationUtil;
import com.vmware.vsphere.client.provisioning.model.AnyComputeResourceData;
import com.vmware.vsphere.client.provisioning.model.ResourcePoolData;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OvfDeployPropertyProvider implements PropertyProviderBean {

   private static final Log _logger = LogFactory.getLog(OvfDeployPropertyProvider.class);

   // Property, relationship and privilege names used for querying the VC inventory.
   private static final String RESOURCE_POOL                = "resourcePool";
   /**
    * This privilege name is matched against the pool's or vApp's grantedPrivileges.
    */
   final static String VAPP_IMPORT_PRIVILEGE_NAME  = "VApp.Import";
   private static final String OWNER_RELATIONSHIP           = "owner";
   private static final String DRS_ENABLED                  = "drsEnabled";
   private static final String ENVIRONMENT_BROWSER          = "environmentBrowser";

   private final QueryExecutor _queryExecutor;
   private final Capability _ovfCapability;
   // Query service is used to query properties of resource pools and vApps
   private final QueryService _queryService;

   /**
    * Constructor.
    *
    * @param queryExecutor
    *           A QueryExecutor instance allowing for querying the VC inventory
    *           by different object properties.
    *
    * @param ovfCapability
    *           Returns the capabilities of vSphere inventory objects for the
    *           features related to the OVF functionality.
    *
    * @param queryServiceFactory
    *           Factory which creates queryService instance using the current
    *           user session.
    */
   public OvfDeployPropertyProvider(QueryExecutor queryExecutor, Capability ovfCapability,
         QueryServiceFactory queryServiceFactory) {

      _queryExecutor = queryExecutor;
      _ovfCapability = ovfCapability;
      // The query service is obtained once, here, and reused for every call.
      _queryService = queryServiceFactory.getQueryService();
   }

   /**
    * Indicates if the OVF-related functionality for a particular object will
    * be available. It returns true for a datacenter, the root folder or a VM folder;
    * for a cluster, resource pool or vApp it checks the hosts, the resource pool's
    * import method and privilege, and the OVF capability of the server.
    *
    * @param target
    *           Supported types: Folder, ClusterComputeResource, ResourcePool,
    *           VirtualApp, Datacenter.
    *
    * @return A boolean value indicating whether the "Deploy OVF" action should be
    *         visible in the UI.
    */
   @type("Folder,ClusterComputeResource,ResourcePool,VirtualApp,Datacenter")
   public boolean getIsDeployOvfAvailable(ManagedObjectReference target) {

      // Every failure in this method ends in the catch below and yields false, including the
      // invalid-entity fault for a null target and any null returned by the helpers.
      try {
         if (target == null) {
            _logger.debug("getIsDeployOvfAvailable: target is null!");
            throw MixedUtil.getInvalidEntityFault();
         }

         // Datacenters, the root folder and VM folders are accepted before any inventory query,
         // because getComputeResourceData rejects those types with an IllegalArgumentException.
         if (this.isValidContainerType(target)) {
            return true;
         }

         AnyComputeResourceData computeResourceData = this.getComputeResourceData(target);

         // Without at least one connected host in a working state, the resource pool and
         // capability queries are skipped.
         if (!computeResourceData.hasAtleastOneHostConnectedInWorkingState()) {
            return false;
         }

         ResourcePoolData resourcePoolData = getPropertiesForResourcePool(computeResourceData);

         // Both the import method and the import privilege must be available. Either one alone
         // hides the action.
         Boolean isDeployOvfAvailable = resourcePoolData.isImportVappAvailable()
               && resourcePoolData.hasPrivilegeToImportVapp;

         if (!isDeployOvfAvailable) {
            return false;
         }

         // The server capability check runs last, only after the inventory checks have passed.
         CapabilityTypes.CapabilityInfo capabilityInfo = this.getCapabilitiesForOvf(target);
         return capabilityInfo.getImportOva();
      } catch (Exception e) {
         _logger.debug(e.getMessage());
         return false;
      }
   }

   /**
    * Provides an indication whether the "Export OVF Template" command available
    * for a given vApp or virtual machine.
    *
    * @param target
    *           Supported types: VirtualApp, VirtualMachine.
    *
    * @return boolean result indicating whether the "Export OVF Template"
    *         command available.
    */
   @type("VirtualApp,VirtualMachine")
   public boolean getIsExportOvfAvailable(ManagedObjectReference target) {

      // A null target does not throw here. The failure is caught in getCapabilitiesForOvf and
      // export reports false.
      CapabilityTypes.CapabilityInfo capabilityInfo = this.getCapabilitiesForOvf(target);
      return capabilityInfo.getExportOva();
   }

   /**
    * Loads the disabledMethod and grantedPrivileges properties of the resource pool
    * or vApp referenced by the given compute resource data.
    *
    * @param computeResourceData Data holding the resource pool or vApp reference.
    *
    * @return ResourcePoolData, or null if there is no resource pool or it was not found.
    */
   private ResourcePoolData getPropertiesForResourcePool(AnyComputeResourceData computeResourceData) {

      ResourcePoolData resourcePoolData = null;

      if (computeResourceData != null && computeResourceData.resourcePoolMoRef != null) {
         String targetResourcePool = "ResourcePool";

         // The query type must match the object's model: "VirtualApp" for vApps, otherwise
         // "ResourcePool".
         if (ManagedObjectUtil.isOfType(computeResourceData.resourcePoolMoRef, VirtualApp.class)) {
            targetResourcePool = "VirtualApp";
         }

         ResultSet rpResult = _queryService
               .select(
                     "disabledMethod",
                     "grantedPrivileges")
               .from(targetResourcePool)
               .where("@modelKey", PropertyPredicate.ComparisonOperator.EQUAL, computeResourceData.resourcePoolMoRef)
               .fetch();

         // No matching item means the pool or vApp was not found, and the method returns null.
         if (rpResult.getItems().isEmpty()) {
            return resourcePoolData;
         }

         // Only the first item is read.
         ResourceItem resourcePoolItem = rpResult.getItems().get(0);

         resourcePoolData = new ResourcePoolData();

         resourcePoolData.disabledMethod = resourcePoolItem.get("disabledMethod");
         resourcePoolData.resourcePoolMoRef = computeResourceData.resourcePoolMoRef;

         String [] grantedPrivileges =
               resourcePoolItem.get("grantedPrivileges");
         // Import is allowed only if "VApp.Import" appears among the privileges granted on this
         // pool or vApp.
         resourcePoolData.hasPrivilegeToImportVapp = AuthorizationUtil.isPrivilegeGranted(
               new String[] { VAPP_IMPORT_PRIVILEGE_NAME }, grantedPrivileges);
      }

      return resourcePoolData;
   }

   /*
    * Invokes {@code Capability.get()} method in order to obtain information
    * about object's capabilities for the OVF-related features.
    */
   private CapabilityTypes.CapabilityInfo getCapabilitiesForOvf(
         ManagedObjectReference serverObjectRef) {
      try {
         // Capabilities are looked up by server GUID, so every object on the same server gets the
         // same answer.
         return _ovfCapability.get(serverObjectRef.getServerGuid());
      } catch (OperationNotFound ex) {
         _logger.warn(String.format("CLS Capability interface not found on VC: %s\n"
               + "Returning a CapabilityInfo with all features disabled.",
               serverObjectRef));

         CapabilityTypes.CapabilityInfo capabilityInfo = new CapabilityTypes.CapabilityInfo();
         capabilityInfo.setImportOva(false);
         capabilityInfo.setExportOva(false);

         return capabilityInfo;
      } catch (Exception ex) {
         _logger.warn(String.format("Error: %s, while checking CLS Capability interface on VC: %s\n"
               + "Returning a CapabilityInfo with all features disabled.",
               ex.getMessage(), serverObjectRef), ex);

         CapabilityTypes.CapabilityInfo capabilityInfo = new CapabilityTypes.CapabilityInfo();
         capabilityInfo.setImportOva(false);
         capabilityInfo.setExportOva(false);

         return capabilityInfo;
      }
   }

   /**
    * Checks if the action should be available for specified target type.
    *
    * @param target Target object
    *
    * @return {@code boolean} that indicates whether target is one of the supported
    * container types (Datacenter, root folder or VM folder)
    */
   private boolean isValidContainerType(ManagedObjectReference target) {
      // Other folder kinds, such as host or datastore folders, stay false.
      boolean isValidContainerType = false;

      if (ManagedObjectUtil.isOfType(target, Datacenter.class)) {
         isValidContainerType = true;
      }

      if (ManagedObjectUtil.isOfType(target, Folder.class)) {

         if (ManagedObjectUtil.isRootFolder(target)) {
            isValidContainerType = true;
         }

         if (ManagedObjectUtil.isVmFolder(target)) {
            isValidContainerType = true;
         }
      }

      return isValidContainerType;
   }

   /**
    * Get the compute resource data for multiple type of targets.
    *
    * @param target Object, which could be a cluster or a resource pool/vapp.
    *
    * @return ComputeResourceData, which contains resourcePool and environmentBrowser,
    *         or null if no properties were retrieved.
    */
   private AnyComputeResourceData getComputeResourceData(ManagedObjectReference target)
         throws Exception {
      // Only clusters, resource pools and vApps get past this point. Container types must already
      // have been handled by the caller.
      if (!targetIsValidType(target)) {
         _logger.error("target is of invalid type!");
         throw new IllegalArgumentException("target is of invalid type: " + target.getType() + " !");
      }

      PropertyValue[] values = queryProperties(target);

      return buildComputeResourceDataObject(target, values);
   }

   /**
    * Check if the given type is one of the valid types.
    *
    * @param target Object, which could be a cluster or a resource pool/vapp.
    *
    * @return boolean True if the type is one of the valid types.
    */
   private static boolean targetIsValidType(ManagedObjectReference target) {
      return ManagedObjectUtil.isOfType(target, ClusterComputeResource.class)
            || ManagedObjectUtil.isOfType(target, ResourcePool.class)
            || ManagedObjectUtil.isOfType(target, VirtualApp.class);
   }

   /**
    * Retrieves multiple properties of a cluster or a resource pool/vapp by running a
    * single query.
    *
    * @param target Object, which could be a cluster or a resource pool/vapp.
    *
    * @return PropertyValue[] An array containing the required properties of the given object.
    */
   private PropertyValue[] queryProperties(ManagedObjectReference target) throws Exception {
      PropertyValue[] values = null;

      // A cluster supplies its own resourcePool and environmentBrowser. A pool or vApp goes
      // through its owner instead. Any other type leaves values null.
      if (ManagedObjectUtil.isOfType(target, ClusterComputeResource.class)) {
         values = queryPropertiesForCluster(target);
      }

      if (ManagedObjectUtil.isOfType(target, ResourcePool.class)
            || ManagedObjectUtil.isOfType(target, VirtualApp.class)) {
         values = queryPropertiesForResourcePoolOrVapp(target);
      }

      return values;
   }

   /*
    * Return a new PropertyValue[] array containing the properties of a cluster object. This
    * method should be called when the target object is of type ClusterComputeResource.
    */
   private PropertyValue[] queryPropertiesForCluster(ManagedObjectReference target)
         throws Exception {
      PropertyValue[] values = _queryExecutor.getProperties(target, new String[] {
            RESOURCE_POOL, ENVIRONMENT_BROWSER});
      return values;
   }

   /*
    * Return a new PropertyValue[] array containing the properties of the compute resource
    * that owns this resource pool/vapp. This method should be called when the target object
    * is of type ResourcePool or VirtualApp.
    */
   private PropertyValue[] queryPropertiesForResourcePoolOrVapp(ManagedObjectReference target)
         throws Exception {
      // The properties are read from the owning ComputeResource over the "owner" relationship, not
      // from the pool or vApp.
      PropertyValue[] values = _queryExecutor.getPropertiesForRelatedObjects(
            target,
            OWNER_RELATIONSHIP,
            ComputeResource.class.getSimpleName(),
            new String[] { RESOURCE_POOL, ENVIRONMENT_BROWSER });
      return values;
   }

   /*
    * Return a new AnyComputeResourceData built with the values from the PropertyValue[] array
    */
   private AnyComputeResourceData buildComputeResourceDataObject(ManagedObjectReference target,
         PropertyValue[] values) {
      // A null array produces null data, which getIsDeployOvfAvailable turns into false through
      // its catch.
      if (values == null) {
         _logger.info("No ComputeResourceData was extracted with the given MOR!");
         return null;
      }

      AnyComputeResourceData data = new AnyComputeResourceData();

      for (PropertyValue propertyValue : values) {
         if (RESOURCE_POOL.equals(propertyValue.propertyName)) {
            // For a resource pool or vApp target, the owner's resourcePool value is replaced by
            // the target itself, so the import and privilege checks run against the selected pool
            // or vApp.
            if (ManagedObjectUtil.isOfType(target, ResourcePool.class)
                  || ManagedObjectUtil.isOfType(target, VirtualApp.class)) {
               data.resourcePoolMoRef = target;
            } else {
               data.resourcePoolMoRef = ((ManagedObjectReference) propertyValue.value);
            }
         }

         if (DRS_ENABLED.equals(propertyValue.propertyName)) {
            data.isClusterDrsEnabled = (Boolean) propertyValue.value;
         }

         if (ENVIRONMENT_BROWSER.equals(propertyValue.propertyName)) {
            data.environmentBrowser = (ManagedObjectReference) propertyValue.value;
         }
      }

      return data;
   }
}
