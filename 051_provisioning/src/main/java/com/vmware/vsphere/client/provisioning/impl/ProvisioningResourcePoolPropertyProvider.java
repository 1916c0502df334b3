/*
 * Serves data properties for resource pools and vApps in the provisioning wizards. The parent
 * compute resource is the owning cluster, or else the first host of the owner. The storage
 * mappings property takes the DatastoreMappingParams object from the query context and changes it
 * in place. It first rewrites datastore ids to moref strings of datastores and storage pods on the
 * pool's server. It then makes sure a system disk group exists and fills each other group's
 * missing datastore, profile and provisioning type from it. The scale-out property returns the
 * ScaleOutParams object found in the context as it is.
 */
package com.vmware.vsphere.client.provisioning.impl;

import com.vmware.vcenter.ovf.DatastoreDiskGroup;
import com.vmware.vcenter.ovf.DatastoreMappingParams;
import com.vmware.vcenter.ovf.DatastoreTarget;
import com.vmware.vcenter.ovf.ScaleOutParams;
import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.StoragePod;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.cis.CisIdConverter;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.annotation.ModelMetadata;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.provisioning.util.ProvisioningServiceUtil;
import com.vmware.vsphere.client.provisioning.util.ProvisioningStorageUtil;
import com.vmware.vsphere.client.util.collection.CollectionUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides resource pool and vApp properties used by the provisioning wizards, such as the
 * parent compute resource and the {@link DatastoreMappingParams} taken from the query context.
 */
public class ProvisioningResourcePoolPropertyProvider implements PropertyProviderBean {
   private static final Log _logger = LogFactory.getLog(ProvisioningResourcePoolPropertyProvider.class);

   /**
    * Property names read through the data service: a pool's owning compute resource, the owner's
    * hosts, and the server guid used to limit the storage query.
    */
   private static final String COMPUTE_RESOURCE_OWNER_PROPERTY = "owner";
   private static final String COMPUTE_RESOURCE_HOST_PROPERTY = "host";
   private static final String SERVER_GUID_PROPERTY = "serverGuid";

   /**
    * Shared by every query in this provider, including the storage lookup in
    * resolveStorageResourceTypes.
    */
   private final DataService _dataService;

   /**
    * Instantiates the provider.
    * @param argDataService .
    */
   public ProvisioningResourcePoolPropertyProvider(DataService argDataService) {
      _dataService = argDataService;
      _logger.info("instantiated");
   }

   @ModelMetadata(type = { "ResourcePool", "VirtualApp" }, propertyNamespace = "vcde", property = "parentComputeResource")
   public ManagedObjectReference getParentComputeResource(ManagedObjectReference resource) throws Exception {

      ManagedObjectReference resultComputeResource = null;

      ManagedObjectReference computeResource =
         (ManagedObjectReference) QueryUtil.getProperty(_dataService, resource, COMPUTE_RESOURCE_OWNER_PROPERTY);

      // A cluster owner is returned as it is.
      if (ManagedObjectUtil.isOfType(computeResource, ClusterComputeResource.class)) {
         resultComputeResource = computeResource;
      } else {
         // For an owner that is not a cluster, the first entry of its host array is returned. The
         // result stays null when that array is null or empty.
         ManagedObjectReference[] host =
            (ManagedObjectReference[]) QueryUtil.getProperty(_dataService, computeResource, COMPUTE_RESOURCE_HOST_PROPERTY);
         if (!ArrayUtils.isEmpty(host)) {
            resultComputeResource = host[0];
         }
      }

      return resultComputeResource;
   }

   /**
    * Calculates datastore mappings.
    * @param resource The resource type.
    * @param context Collection of context object.
    * @return {@link DatastoreMappingParams} object
    * @throws Exception Exception
    */
   @ModelMetadata(type = { "ResourcePool", "VirtualApp" }, propertyNamespace = "vcde", property = "ovfDeployStorageMappings")
   public DatastoreMappingParams getOvfDeployStorageMappings(ManagedObjectReference resource, List<Object> context) throws Exception {

      // Returns null when the context holds no DatastoreMappingParams, so nothing below runs.
      DatastoreMappingParams result = CollectionUtil.getObjectByType(context, DatastoreMappingParams.class);

      if (result == null) {
         return null;
      } else {
         // Resolve resource types to ngc-specific ones.
         resolveStorageResourceTypes(result, resource);

         if (result.getDiskGroups() == null) {
            // No disk groups yet, start with an empty list.
            result.setDiskGroups(new ArrayList<DatastoreDiskGroup>());
         }

         // A result of -1 means no group is marked as the system group, and one is then built and
         // appended.
         int systemGroupIndex = ProvisioningStorageUtil.findSystemDiskGroupIndex(result.getDiskGroups());

         DatastoreDiskGroup systemGroup;
         if (systemGroupIndex == -1) {
            // System disk group missing, synthesize one out of artificial data.
            systemGroup = createSystemDiskGroup(result);

            result.getDiskGroups().add(systemGroup);
         } else {
            systemGroup = result.getDiskGroups().get(systemGroupIndex);
         }

         // Cleared only after createSystemDiskGroup has read the top-level target, so that value
         // survives in the system group. After this, the per-group targets carry the datastore
         // choice.
         result.setTargetDatastore(null);

         // Disk groups without an explicit datastore, profile or provisioning type
         // inherit them from the system disk group.
         for (DatastoreDiskGroup diskGroup : result.getDiskGroups()) {
            // Matches the id given by createSystemDiskGroup. That synthesized group is the source
            // of the defaults, so it is not filled from itself.
            if ("ngcArtificialSystemDiskGroup".equals(diskGroup.getId())) {
               // Skip the system disk group.
               continue;
            }

            // An empty string counts as unset here. The profile and provisioning type below are
            // treated as unset only when null.
            if (StringUtils.isEmpty(diskGroup.getTargetDatastore())) {
               diskGroup.setTargetDatastore(systemGroup.getTargetDatastore());
            }

            if (diskGroup.getTargetProfile() == null) {
               diskGroup.setTargetProfile(systemGroup.getTargetProfile());
            }

            if (diskGroup.getTargetProvisioningType() == null) {
               diskGroup.setTargetProvisioningType(systemGroup.getTargetProvisioningType());
            }
         }
      }

      return result;
   }

   /**
    * Retrieve scale out parameters into cis client side.
    * @param resource The object type.
    * @param context The context with information for the deployment wizard.
    * @return Scale out parameters.
    */
   @ModelMetadata(type = "com.vmware.vsphere.client.provisioning.Context",
         propertyNamespace = "vcde",
         property = "ovfScaleOutParameters")
   public ScaleOutParams getOvfScaleOutParameters(URI resource, List<Object> context) {
      // Returns null when the context has no ScaleOutParams.
      ScaleOutParams params = CollectionUtil.getObjectByType(context, ScaleOutParams.class);
      return params;
   }

   /**
    * The datastore is taken from the first source that is set: the top-level target, then the
    * first existing disk group, then the first available datastore. When none is set, the
    * datastore and profile stay null.
    */
   private DatastoreDiskGroup createSystemDiskGroup(DatastoreMappingParams params) {
      DatastoreDiskGroup result = new DatastoreDiskGroup();
      result.setId("ngcArtificialSystemDiskGroup");

      result.setName(ProvisioningServiceUtil.getLocalizedString("diskGroup.systemGroup.name"));

      result.setDescription(ProvisioningServiceUtil.getLocalizedString("diskGroup.systemGroup.description"));

      // In this branch the top-level profile is copied as it is, even when it is null.
      if (StringUtils.isNotEmpty(params.getTargetDatastore())) {
         result.setTargetDatastore(params.getTargetDatastore());
         result.setTargetProfile(params.getTargetProfile());
      } else if (CollectionUtils.isNotEmpty(params.getDiskGroups())) {
         DatastoreDiskGroup sample = params.getDiskGroups().get(0);
         result.setTargetDatastore(sample.getTargetDatastore());
         String targetProfile = sample.getTargetProfile();
         // A null profile becomes "". For example, a sample profile of null yields "", which the
         // check on the next line then compares without risk of a NullPointerException.
         result.setTargetProfile(targetProfile == null ? "" : targetProfile);
         // This one specific profile id is replaced by "" rather than being carried into the
         // system group.
         if(result.getTargetProfile().equals("c268da1b-b343-49f7-a468-b1deeb7078e0")) {
            result.setTargetProfile("");
         }
      } else if(CollectionUtils.isNotEmpty(params.getAvailableDatastores())) {
         // Last resort: pick the first available datastore.
         result.setTargetDatastore(params.getAvailableDatastores().get(0).getId());
         result.setTargetProfile(""); // No profiles for the first available datastore
      }

      // Pick the provisioning type by indication from the service, than from other
      // disk groups' setup or than the first available provisioning type from the service.
      if (params.getTargetProvisioningType() != null) {
         result.setTargetProvisioningType(params.getTargetProvisioningType());
      } else if (CollectionUtils.isNotEmpty(params.getDiskGroups())) {
         DatastoreDiskGroup sample = params.getDiskGroups().get(0);
         result.setTargetProvisioningType(sample.getTargetProvisioningType());
      } else if (CollectionUtils.isNotEmpty(params.getAvailableDiskProvisioningTypes())) {
         result.setTargetProvisioningType(params.getAvailableDiskProvisioningTypes().get(0));
      }

      return result;
   }

   /**
    * Builds a map from global CIS id to moref string for every datastore and storage pod on the
    * target pool's server. It then rewrites the available datastores, the top-level target and
    * each disk group's target through that map.
    */
   private void resolveStorageResourceTypes(DatastoreMappingParams storageMappings, ManagedObjectReference targetRp) throws Exception {
      HashMap<String, String> globalCisIdToMor = new HashMap<String, String>();
      String serverGuid = targetRp.getServerGuid();
      PropertyConstraint pcDs = QueryUtil.createPropertyConstraint(Datastore.class.getSimpleName(),
            SERVER_GUID_PROPERTY, Comparator.EQUALS, serverGuid);
      PropertyConstraint pcSp = QueryUtil.createPropertyConstraint(StoragePod.class.getSimpleName(),
            SERVER_GUID_PROPERTY, Comparator.EQUALS, serverGuid);
      // The OR joins the two constraints, so one query returns both datastores and storage pods
      // whose serverGuid equals the pool's.
      Constraint targetStorage = QueryUtil.combineIntoSingleConstraint(new Constraint[] { pcDs, pcSp }, Conjoiner.OR);
      QuerySpec qs = QueryUtil.buildQuerySpec(targetStorage);
      ResultSet rs = QueryUtil.getData(_dataService, qs);
      if (rs != null) {
         ResultItem[] items = rs.items;
         // If the first item is null, the whole result is skipped and the map stays empty.
         if (items != null && items.length > 0 && items[0] != null) {
            for (ResultItem item : items) {
               if (item == null) {
                  continue;
               }

               ManagedObjectReference moRef = (ManagedObjectReference) item.resourceObject;
               if (moRef == null) {
                  continue;
               }

               // The global id is the key, because the incoming mapping ids are compared against
               // it. The plain moref string is the value that replaces them.
               String globalCisId = CisIdConverter.toGlobalCisId(moRef, moRef.getServerGuid());
               String cisId = ManagedObjectUtil.morefToString(moRef);
               globalCisIdToMor.put(globalCisId, cisId);
            }
         }
      }

      List<DatastoreTarget> availableStorage = storageMappings.getAvailableDatastores();
      if (availableStorage != null) {
         for (DatastoreTarget ds : availableStorage) {
            // Available datastores whose id has no match keep their original id.
            String cisId = globalCisIdToMor.get(ds.getId());
            if (cisId != null) {
               ds.setId(cisId);
            }
         }
      }
      // Unlike the available list, the target is always overwritten. An id with no match, such as
      // one from another server, becomes null.
      String cisId = globalCisIdToMor.get(storageMappings.getTargetDatastore());
      storageMappings.setTargetDatastore(cisId);

      List<DatastoreDiskGroup> dgroups = storageMappings.getDiskGroups();

      if (dgroups != null) {
         for (DatastoreDiskGroup dg : dgroups) {
            // Each group's target is also overwritten, with null when no match is found. A null
            // group target is later filled from the system group.
            String dgCisId = globalCisIdToMor.get(dg.getTargetDatastore());
            dg.setTargetDatastore(dgCisId);
         }
      }
   }
}
