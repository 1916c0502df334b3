/*
 * Works out which hosts may take part in a datastore mount or unmount, or in a storage device
 * operation, and exposes each answer as a model property through ModelMetadata. Each public entry
 * point first picks candidate hosts: from the datastore's hostMount entries, from the datastore's
 * datacenter minus the hosts already mounted, or from the hosts that see a given LUN. It then
 * builds a QueryCommand for the host properties its HostValidator asks for. buildHostData fetches
 * the hosts, calls initialize on the validator with the whole result set and only then validates
 * each host, turning it into a StorageOperationHostData and dropping the hosts marked as excluded.
 * The base validator checks connection state and the Host.Config.Storage privilege, and subclasses
 * add NFS, VVol NVMe, capability and same-datacenter checks. The only shared state is the
 * QueryService; validators are created for each call.
 */
package com.vmware.vsphere.client.h5.storage.impl;

import com.vmware.cis.data.api.LogicalOperator;
import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryCommand;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.StorageQueryManager;
import com.vmware.vim.binding.vim.host.MountInfo;
import com.vmware.vim.binding.vim.host.NasDatastoreInfo;
import com.vmware.vim.binding.vim.host.NasVolume;
import com.vmware.vim.binding.vim.host.VirtualNic;
import com.vmware.vim.binding.vim.host.VvolDatastoreInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.annotation.ModelMetadata;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.security.AuthorizationUtil;
import com.vmware.vsphere.client.commonservice.util.QueryServiceUtil;
import com.vmware.vsphere.client.h5.storage.data.common.StorageOperationHostData;
import com.vmware.vsphere.client.h5.storage.data.datastore.DatastoreOperationData;
import com.vmware.vsphere.client.h5.storage.data.devices.StorageDeviceOperationData;
import com.vmware.vsphere.client.h5.storage.spec.devices.QueryHostsForStorageDeviceOperationSpec;
import com.vmware.vsphere.client.h5.storage.util.H5StorageUtil;
import com.vmware.vsphere.client.h5.storage.util.internal.StorageStringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Data provider for eligible host evaluation during datastore related
 * operations.
 */
public class DatastoreOperationsPropertyProvider implements PropertyProviderBean {

   private static final Log _logger = LogFactory.getLog(DatastoreOperationsPropertyProvider.class);
   /**
    * Datastore property read as Datastore.HostMount[], which pairs each host key with its
    * MountInfo; the VMFS mount and unmount paths and the NFS unmount path filter it.
    */
   private static final String DS_HOST_MOUNT_PROP = "hostMount";
   /**
    * Datastore property read as an Object[] of host references that already mount the datastore;
    * the mount path excludes these hosts from its query.
    */
   private static final String DS_MOUNTED_HOST_REFS_PROP = "hostKey";
   /**
    * Read as the datastore info and cast to NasDatastoreInfo for NFS, or tested for
    * VvolDatastoreInfo, depending on the mount path.
    */
   private static final String DS_INFO_PROP = "info";
   private static final String DS_INFO_NAS_PROP = "info/nas";
   private static final String NAME_PROPERTY = "name";
   /**
    * Used on both datastores and hosts: the mount path compares each host's datacenter with the
    * datastore's, and the device path compares it with the target host's.
    */
   private static final String DATACENTER_PROP = "dc";
   private static final String HOST_POWER_STATE_PROPERTY = "runtime/powerState";
   private static final String HOST_CONNECTION_STATE_PROPERTY = "runtime/connectionState";
   /**
    * Part of the base property list, so every host query fetches it; buildHostData copies it
    * straight into clusterName without validation.
    */
   private static final String HOST_CLUSTER_NAME_PROPERTY = "hostClusterName";
   /**
    * Only NfsHostMountValidator requests this property, which is why buildHostData checks that the
    * result set contains it before reading it.
    */
   private static final String HOST_VNICS = "config/network/vnic";
   private static final String HOST_NVME_VVOL_SUPPORTED_PROPERTY = "capability/nvmeVvolSupported";
   private static final String GRANTED_PRIVILEGES_PROP = "grantedPrivileges";
   /**
    * Kept as an array because AuthorizationUtil.isPrivilegeGranted takes the required privileges
    * as String[].
    */
   private static final String[] HOST_CONFIG_STORAGE_PRIV = {"Host.Config.Storage"};
   public static final String HOST_CAPABILITY_NFS3_SUPPORTED_PROP = "capability/nfsSupported";
   public static final String HOST_CAPABILITY_NFS41_SUPPORTED_PROP = "capability/nfs41Supported";
   public static final String HOST_CAPABILITY_VMKNIC_BINDING_SUPPORTED_PROP = "capability/vmknicBindingSupported";
   public static final String HOST_IN_DOMAIN_PROPERTY = "inDomain";
   public static final String HOST_NFS_KERBEROS_USER_PROP = "nfsKerberosUser";
   public static final String HOST_CAPABILITY_NFS41_KRB5I_SUPPORTED_PROP = "capability/nfs41Krb5iSupported";
   /**
    * Passed as the required capability by getAvailableHostsForPerenniallyReserved, so the property
    * is both fetched and must be TRUE on each eligible host.
    */
   public static final String HOST_CAPABILITY_PERENNIALLY_RESERVED_SUPPORTED_PROP = "capability/markPerenniallyReservedSupported";

   /**
    * Obtained once at construction and used by every query this provider builds.
    */
   private final QueryService _queryService;

   /**
    * @param queryServiceFactory
    *           The {@link QueryServiceFactory} used to get {@link QueryService}
    */
   public DatastoreOperationsPropertyProvider(QueryServiceFactory queryServiceFactory) {
      this._queryService = queryServiceFactory.getQueryService();
   }

   /**
    * Provides information about the compatible hosts that a VMFS datastore can
    * be mounted to.
    *
    * @param dsRef
    *           The VMFS datastore {@link ManagedObjectReference}
    * @return {@link DatastoreOperationData} with the eligible hosts
    */
   @ModelMetadata(type = "Datastore",
                  propertyNamespace = "datastoreOperations",
                  property = "availableHostsForMountVmfs")
   public DatastoreOperationData getAvailableHostsForMountVmfs(ManagedObjectReference dsRef) {
      // Boolean.FALSE.equals keeps only hosts whose mounted flag is exactly false; a host with a
      // null flag is left out here and in the unmount list.
      return getAvailableHostsForVmfsMountUnmountOperation(dsRef, new HostMountPredicate() {
         @Override
         public boolean test(MountInfo mountInfo) {
            // Return the hosts for which "mounted" property is false
            return Boolean.FALSE.equals(mountInfo.mounted);
         }
      });
   }

   /**
    * Provides information about the compatible hosts that a VMFS datastore can
    * be unmounted from.
    *
    * @param dsRef
    *           The VMFS datastore {@link ManagedObjectReference}
    * @return {@link DatastoreOperationData} with the eligible hosts
    */
   @ModelMetadata(type = "Datastore",
                  propertyNamespace = "datastoreOperations",
                  property = "availableHostsForUnmount")
   public DatastoreOperationData getAvailableHostsForUnmount(ManagedObjectReference dsRef) {
      // Only hosts with mounted exactly TRUE become candidates; a null flag counts as not mounted
      // and is skipped.
      return getAvailableHostsForVmfsMountUnmountOperation(dsRef, new HostMountPredicate() {
         @Override
         public boolean test(MountInfo mountInfo) {
            // Return the hosts for which "mounted" property is true
            return Boolean.TRUE.equals(mountInfo.mounted);
         }
      });
   }

   /**
    * Provides information about the compatible hosts that a NFS datastore can
    * be unmounted from.
    *
    * @param dsRef
    *           The NFS datastore {@link ManagedObjectReference}
    * @return {@link DatastoreOperationData} with the eligible hosts
    */
   @ModelMetadata(type = "Datastore",
                  propertyNamespace = "datastoreOperations",
                  property = "availableHostsForUnmountNfs")
   public DatastoreOperationData getAvailableHostsForUnmountNfs(ManagedObjectReference dsRef) {
      // Accepts every hostMount entry, so each host attached to the NFS datastore becomes a
      // candidate and only the base connection and privilege checks decide eligibility.
      return getAvailableHostsForVmfsMountUnmountOperation(dsRef, new HostMountPredicate() {
         @Override
         public boolean test(MountInfo mountInfo) {
            // We need to return all hosts here independent of the 'mounted'
            // property's value
            return true;
         }
      });
   }

   /**
    * Provides information about the compatible hosts that a NFS datastore can
    * be mounted to. For such hosts the process of NFS mounting is supported,
    * the host is reachable, has the required permissions and does not have the
    * NFS mount already.
    *
    * @param dsRef
    *           The NFS datastore {@link ManagedObjectReference}
    * @return {@link DatastoreOperationData} with the eligible hosts
    */
   @ModelMetadata(type = "Datastore",
                  propertyNamespace = "datastoreOperations",
                  property = "availableHostsForMountNfs")
   public DatastoreOperationData getAvailableHostsForMountNfs(ManagedObjectReference dsRef, Boolean bindToVmknic)
         throws Exception {
      // isNfs true selects NfsHostMountValidator; bindToVmknic only has an effect for NFS v3
      // datastores, where it requires vmknic binding support.
      return getAvailableHostsForMount(dsRef, true, bindToVmknic);
   }

   /**
    * Provides information about the compatible hosts that a VVol datastore can
    * be mounted to. For such hosts the process of VVol mounting is supported,
    * the host is reachable, has the required permissions and does not have the
    * VVol mount already.
    *
    * @param dsRef
    *           The VVol datastore {@link ManagedObjectReference}
    * @return {@link DatastoreOperationData} with the eligible hosts
    */
   @ModelMetadata(type = "Datastore",
                  propertyNamespace = "datastoreOperations",
                  property = "availableHostsForMountVvol")
   public DatastoreOperationData getAvailableHostsForMountVvol(ManagedObjectReference dsRef) throws Exception {
      // isNfs false means the validator is chosen by the info type: VvolDatastoreInfo gets
      // VvolHostMountValidator, anything else the base validator.
      return getAvailableHostsForMount(dsRef, false, false);
   }

   /**
    * Provides information about the compatible hosts that can unmount a given
    * storage device. In order for a host to be compatible it needs to be
    * connected, have the privilege 'Host.Config.Storage' and be in the same
    * datacenter as the target host.
    * 
    * @param hostRef
    *           The target HostSystem {@link ManagedObjectReference}
    * @param spec
    *           The input spec with the storage device related data
    * @return {@link StorageDeviceOperationData}
    */
   @ModelMetadata(type = "HostSystem",
                  propertyNamespace = "storageDeviceOperations",
                  property = "availableHostsForDeviceUnmount")
   public StorageDeviceOperationData getAvailableHostsForDeviceUnmount(ManagedObjectReference hostRef,
         QueryHostsForStorageDeviceOperationSpec spec) throws Exception {
      // No required capability, so a host is eligible when it passes the base checks and sits in
      // the target host's datacenter.
      StorageDeviceOperationHostValidator hostValidator = new StorageDeviceOperationHostValidator(hostRef);
      return getAvailableHostsForDeviceOperation(hostRef, spec, hostValidator);
   }

   /**
    * Provides information about the compatible hosts that can change the
    * perennially reserved state of a given storage device. In order for a host
    * to be compatible it needs to be connected, have the privilege
    * 'Host.Config.Storage', support marking devices as perennially reserved
    * and be in the same datacenter as the target host.
    * 
    * @param hostRef
    *           The target HostSystem {@link ManagedObjectReference}
    * @param spec
    *           The input spec with the storage device related data
    * @return {@link StorageDeviceOperationData}
    */
   @ModelMetadata(type = "HostSystem",
                  propertyNamespace = "storageDeviceOperations",
                  property = "availableHostsForPerenniallyReserved")
   public StorageDeviceOperationData getAvailableHostsForPerenniallyReserved(ManagedObjectReference hostRef,
         QueryHostsForStorageDeviceOperationSpec spec) throws Exception {
      // The capability name is both added to the fetched properties and required to be TRUE in
      // validate.
      StorageDeviceOperationHostValidator hostValidator = new StorageDeviceOperationHostValidator(hostRef,
            HOST_CAPABILITY_PERENNIALLY_RESERVED_SUPPORTED_PROP);
      return getAvailableHostsForDeviceOperation(hostRef, spec, hostValidator);
   }

   /**
    * Steps: vCenter version gate, spec check, lookup of hosts with the LUN attached, host query,
    * then a rule that at least two hosts must remain; every early exit returns emptyData(false).
    */
   private StorageDeviceOperationData getAvailableHostsForDeviceOperation(ManagedObjectReference hostRef,
         QueryHostsForStorageDeviceOperationSpec spec, HostValidator hostValidator) throws Exception {
      // Older vCenter servers get disabled, empty data without any query.
      if (!VcServiceUtil.is68VcOrLaterByServerGuid(hostRef.getServerGuid(), true)) {
         return StorageDeviceOperationData.emptyData(false);
      }

      // Without a device id there is nothing to look up, so control falls through to the final
      // empty result.
      if (spec != null && spec.storageDeviceId != null) {
         VcService vcService = VimSessionUtil.getService(hostRef.getServerGuid());

         StorageQueryManager storageQueryManager = vcService
               .getManagedObject(vcService.getServiceInstanceContent().getStorageQueryManager());

         // A missing StorageQueryManager also yields disabled data instead of an exception.
         if (storageQueryManager == null) {
            return StorageDeviceOperationData.emptyData(false);
         }

         // We are interested in all hosts, independent of whether they are with
         // mounted or non-mounted datastore.
         ManagedObjectReference[] hostRefs = storageQueryManager.queryHostsWithAttachedLun(spec.storageDeviceId);

         // For single or no-host storage devices we don't need to show the dialog
         // i.e. it should be disabled
         if (hostRefs == null || hostRefs.length <= 1) {
            return StorageDeviceOperationData.emptyData(false);
         }

         // Only hosts that see the LUN are fetched, and the validator's property list includes dc
         // so initialize can find the target host's datacenter.
         QueryCommand queryCommand = _queryService.select(hostValidator.getHostPropertiesToRetrieve())
               .from(HostSystem.class.getSimpleName())
               .where("@modelKey", PropertyPredicate.ComparisonOperator.IN, Arrays.asList(hostRefs))
               .build();

         // Special instance-specific return type
         StorageDeviceOperationData result = new StorageDeviceOperationData();
         result.isBatchOperationSupported = true;
         // buildHostData drops hosts outside the target's datacenter, so the count can fall below
         // hostRefs.length; for example, three attached hosts with two in another datacenter leave
         // one.
         result.availableHosts = buildHostData(queryCommand, hostValidator);

         // Should be disabled if less than two hosts are eligible.
         if (result.availableHosts.length <= 1) {
            return StorageDeviceOperationData.emptyData(false);
         }

         return result;
      }

      return StorageDeviceOperationData.emptyData(false);
   }

   private DatastoreOperationData getAvailableHostsForMount(ManagedObjectReference dsRef, boolean isNfs,
         Boolean bindToVmknic) throws Exception {
      // Datacenter, mounted host keys and info are fetched in one property query.
      Map<String, Object> dsProperties = QueryServiceUtil.queryProperties(_queryService,
            dsRef,
            DATACENTER_PROP, DS_MOUNTED_HOST_REFS_PROP, DS_INFO_PROP);

      HostValidator hostValidator;
      if (isNfs) {
         // Callers passing isNfs true must pass an NFS datastore, since the info is cast to
         // NasDatastoreInfo here.
         hostValidator = new NfsHostMountValidator((NasDatastoreInfo) dsProperties.get(DS_INFO_PROP), bindToVmknic);
      } else if (dsProperties.get(DS_INFO_PROP) instanceof VvolDatastoreInfo) {
         hostValidator = new VvolHostMountValidator((VvolDatastoreInfo) dsProperties.get(DS_INFO_PROP));
      } else {
         hostValidator = new HostValidator();
      }

      ManagedObjectReference dcMor = (ManagedObjectReference) dsProperties.get(DATACENTER_PROP);
      // A null hostKey is treated as no mounted hosts, which leads to the datacenter-only query
      // below.
      Object[] mountedHostRefs = (Object[]) dsProperties.get(DS_MOUNTED_HOST_REFS_PROP);
      if (mountedHostRefs == null) {
         mountedHostRefs = new ManagedObjectReference[0];
      }

      // Hosts are scoped by datacenter, so without the datastore's datacenter no candidates can be
      // chosen and empty data is returned.
      if (dcMor == null) {
         return DatastoreOperationData.emptyData();
      }

      PropertyPredicate dcPredicate = new PropertyPredicate(DATACENTER_PROP,
            PropertyPredicate.ComparisonOperator.EQUAL, dcMor);
      QueryCommand.Builder queryBuilder = _queryService.select(hostValidator.getHostPropertiesToRetrieve())
            .from(HostSystem.class.getSimpleName());

      final QueryCommand queryCommand;
      // The NOT_IN predicate is added only when there are mounted hosts; for example, a datastore
      // mounted on h1 and h2 queries hosts in its datacenter other than h1 and h2, while an
      // unmounted one queries the whole datacenter.
      if (mountedHostRefs.length != 0) {
         PropertyPredicate hostNotMountedPredicate = new PropertyPredicate("@modelKey",
               PropertyPredicate.ComparisonOperator.NOT_IN,
               Arrays.asList(mountedHostRefs));
         queryCommand = queryBuilder.where(LogicalOperator.AND, dcPredicate, hostNotMountedPredicate).build();
      } else {
         queryCommand = queryBuilder.where(dcPredicate).build();
      }

      return buildDatastoreOperationData(queryCommand, hostValidator);
   }

   private DatastoreOperationData getAvailableHostsForVmfsMountUnmountOperation(ManagedObjectReference dsRef,
         HostMountPredicate hostMountPredicate) {
      // Null means the hostMount property could not be retrieved.
      Datastore.HostMount[] dsHostMount = QueryServiceUtil.queryProperty(_queryService, dsRef, DS_HOST_MOUNT_PROP);
      // Return no hosts if we failed to retrieve the required data.
      if (dsHostMount == null) {
         return DatastoreOperationData.emptyData();
      }

      List<ManagedObjectReference> hostRefs = new ArrayList<ManagedObjectReference>();
      // Each entry's key is the host reference, and its MountInfo decides through the predicate
      // whether the host is a candidate.
      for (Datastore.HostMount hostMount : dsHostMount) {
         if (hostMountPredicate.test(hostMount.mountInfo)) {
            hostRefs.add(hostMount.key);
         }
      }

      // Return no hosts if we failed to retrieve any
      if (hostRefs.isEmpty()) {
         return DatastoreOperationData.emptyData();
      }

      // VMFS mount, VMFS unmount and NFS unmount all use only the base checks.
      HostValidator hostValidator = new HostValidator();
      QueryCommand queryCommand = _queryService.select(hostValidator.getHostPropertiesToRetrieve())
            .from(HostSystem.class.getSimpleName())
            .where("@modelKey", PropertyPredicate.ComparisonOperator.IN, hostRefs)
            .build();

      return buildDatastoreOperationData(queryCommand, hostValidator);
   }

   private DatastoreOperationData buildDatastoreOperationData(QueryCommand queryCommand, HostValidator hostValidator) {
      DatastoreOperationData result = new DatastoreOperationData();
      result.availableHosts = buildHostData(queryCommand, hostValidator);
      return result;
   }

   /**
    * Order matters: initialize sees the full result set before any validate call, which
    * StorageDeviceOperationHostValidator needs in order to learn the target host's datacenter
    * first.
    */
   private StorageOperationHostData[] buildHostData(QueryCommand queryCommand, HostValidator hostValidator) {
      ResultSet resultSet = queryCommand.fetch();
      hostValidator.initialize(resultSet);

      List<StorageOperationHostData> result = new ArrayList<StorageOperationHostData>();
      for (ResourceItem resourceItem : resultSet.getItems()) {
         StorageOperationHostData hostData = new StorageOperationHostData();
         hostData.hostRef = (ManagedObjectReference) resourceItem.getKey();
         // The cluster name is copied as-is; the validator does not check it.
         hostData.clusterName = (String) resourceItem.get(HOST_CLUSTER_NAME_PROPERTY);

         // The validator supplies the name, the formatted name with any issue appended, the
         // allowed flag and the issue text.
         HostValidator.ValidationResult hostValidationResult = hostValidator.validate(resourceItem);

         hostData.formattedName = hostValidationResult.formattedHostName;
         hostData.hostName = hostValidationResult.hostName;
         hostData.isOperationAllowed = hostValidationResult.isOperationAllowed;
         hostData.compatibilityIssue = hostValidationResult.compatibilityIssue;

         // Only result sets that selected the vnic property are read for NICs; the others leave
         // virtualNics unset.
         if (resultSet.getProperties().contains(HOST_VNICS)) {
            VirtualNic[] virtualNics = (VirtualNic[]) resourceItem.get(HOST_VNICS);
            if (virtualNics != null) {
               // H5StorageUtil filters the NICs to the default TCP/IP stack before they are
               // returned with the host.
               hostData.virtualNics = H5StorageUtil.filterDefaultTcpipStackVirtualNics(virtualNics);
            }
         }

         // Excluded hosts are dropped entirely, while hosts that merely fail validation stay in
         // the list with isOperationAllowed false and their issue text.
         if (!hostValidationResult.excludeFromResult) {
            result.add(hostData);
         }
      }

      return result.toArray(new StorageOperationHostData[] {});
   }

   /**
    * Decides from one hostMount entry's MountInfo whether that host is a candidate for the VMFS or
    * NFS unmount paths.
    */
   private interface HostMountPredicate {
      boolean test(MountInfo mountInfo);
   }

   /**
    * Adds NFS protocol version, vmknic binding and Kerberos checks, which run only after the base
    * checks pass.
    */
   private static class NfsHostMountValidator extends HostValidator {
      private final NasDatastoreInfo dsInfo;
      private final Boolean bindToVmknic;

      /**
       * Built lazily on the first request and reused afterwards; this holds because dsInfo is
       * final, so the Kerberos decision never changes.
       */
      private List<String> propertiesToRetrieve;

      private NfsHostMountValidator(NasDatastoreInfo dsInfo, Boolean bindTovmknic) {
         super();

         this.dsInfo = dsInfo;
         this.bindToVmknic = bindTovmknic;
      }

      /**
       * The base host properties plus the NFS v3, NFS 4.1 and vmknic binding capabilities and the
       * host vnics.
       */
      private static final List<String> propertiesToRetrieveCommon = Collections.unmodifiableList(Arrays.asList(
            NAME_PROPERTY,
            HOST_CONNECTION_STATE_PROPERTY,
            HOST_POWER_STATE_PROPERTY,
            GRANTED_PRIVILEGES_PROP,
            HOST_CLUSTER_NAME_PROPERTY,
            HOST_CAPABILITY_NFS3_SUPPORTED_PROP,
            HOST_CAPABILITY_NFS41_SUPPORTED_PROP,
            HOST_CAPABILITY_VMKNIC_BINDING_SUPPORTED_PROP,
            HOST_VNICS));
      /**
       * Fetched only when the datastore uses Kerberos security, since only the NFS 4.1 Kerberos
       * checks read them.
       */
      private static final List<String> propertiesToRetrieveForKrbEnabledDs = Collections.unmodifiableList(Arrays
            .asList(
                  HOST_NFS_KERBEROS_USER_PROP,
                  HOST_IN_DOMAIN_PROPERTY,
                  HOST_CAPABILITY_NFS41_KRB5I_SUPPORTED_PROP));

      @Override
      public List<String> getHostPropertiesToRetrieve() {
         if (propertiesToRetrieve == null) {
            propertiesToRetrieve = new ArrayList<String>();
            propertiesToRetrieve.addAll(propertiesToRetrieveCommon);

            if (isKerberosEnabledOnDatastore()) {
               propertiesToRetrieve.addAll(propertiesToRetrieveForKrbEnabledDs);
            }
         }

         return propertiesToRetrieve;
      }

      @Override
      public ValidationResult validate(ResourceItem hostProperties) {
         // A base issue such as a disconnected host or a missing privilege is returned first, so
         // NFS-specific issues are reported only for connected hosts with the privilege.
         ValidationResult superValidationResult = super.validate(hostProperties);
         if (superValidationResult.compatibilityIssue != null) {
            return superValidationResult;
         }

         String hostName = (String) hostProperties.get(NAME_PROPERTY);
         // Type "NFS" gets the v3 checks and "NFS41" the 4.1 checks; any other type passes with
         // the base result.
         if ("NFS".equals(dsInfo.nas.type)) {
            boolean isNfs3Supported = Boolean.TRUE
                  .equals(hostProperties.get(HOST_CAPABILITY_NFS3_SUPPORTED_PROP));
            if (!isNfs3Supported) {
               return buildValidationResult(hostName,
                     StorageStringUtil.getString("addDatastoreWizard.nfsSelectHostsPage.nfsv3NotSupported"));
            }
            boolean isVmknicBindingSupported = Boolean
                  .TRUE
                  .equals(hostProperties.get(HOST_CAPABILITY_VMKNIC_BINDING_SUPPORTED_PROP));
            // Binding support is required only when the caller asked for binding with TRUE; a null
            // bindToVmknic counts as false.
            if (Boolean.TRUE.equals(bindToVmknic) && !isVmknicBindingSupported) {
               return buildValidationResult(hostName,
                     StorageStringUtil.getString(
                           "addDatastoreWizard.nfsSelectHostsPage.nfsVmknicBindingNotSupported"));
            }
         } else if ("NFS41".equals(dsInfo.nas.type)) {
            boolean isNfs41Supported = Boolean
                  .TRUE
                  .equals(hostProperties.get(HOST_CAPABILITY_NFS41_SUPPORTED_PROP));
            if (!isNfs41Supported) {
               return buildValidationResult(hostName,
                     StorageStringUtil.getString("addDatastoreWizard.nfsSelectHostsPage.nfsv41NotSupported"));
            } else if (isKerberosEnabledOnDatastore()) {
               boolean isInDomain = Boolean
                     .TRUE
                     .equals(hostProperties.get(HOST_IN_DOMAIN_PROPERTY));
               if (!isInDomain) {
                  return buildValidationResult(hostName,
                        StorageStringUtil.getString("addDatastoreWizard.nfsSelectHostsPage.hostNotInDomain"));
               }
               Object hostNfsKrbUsr = hostProperties
                     .get(HOST_NFS_KERBEROS_USER_PROP);
               // A null user or an empty string counts as having no credentials; any other
               // non-null value passes.
               if (hostNfsKrbUsr == null || hostNfsKrbUsr instanceof String && ((String) hostNfsKrbUsr).isEmpty()) {
                  return buildValidationResult(hostName,
                        StorageStringUtil.getString("addDatastoreWizard.nfsSelectHostsPage.noCredentials"));
               }
               boolean isKrbi5Supported = Boolean
                     .TRUE
                     .equals(hostProperties.get(HOST_CAPABILITY_NFS41_KRB5I_SUPPORTED_PROP));
               // krb5i support is required only when the datastore's security type is SEC_KRB5I;
               // SEC_KRB5 needs only domain membership and credentials.
               if (NasVolume.SecurityType.SEC_KRB5I.toString().equals(dsInfo.getNas().getSecurityType())
                     && !isKrbi5Supported) {
                  return buildValidationResult(hostName,
                        StorageStringUtil.getString("addDatastoreWizard.nfsSelectHostsPage.krb5iNotSupported"));
               }
            }
         }

         // Reached only when all checks pass, so this is the base result with no issue.
         return superValidationResult;
      }

      private boolean isKerberosEnabledOnDatastore() {
         // The security type is compared as a string with the enum's toString, and both KRB5 and
         // KRB5I count as Kerberos.
         return NasVolume.SecurityType.SEC_KRB5.toString().equals(dsInfo.getNas().getSecurityType())
               || NasVolume.SecurityType.SEC_KRB5I.toString().equals(dsInfo.getNas().getSecurityType());
      }
   }

   /**
    * Adds an NVMe VVol support check for datastores whose protocol endpoint type is NVMe; other
    * VVol datastores get only the base checks.
    */
   private static class VvolHostMountValidator extends HostValidator {
      private final VvolDatastoreInfo dsInfo;

      private List<String> propertiesToRetrieve;

      private VvolHostMountValidator(VvolDatastoreInfo dsInfo) {
         super();

         this.dsInfo = dsInfo;
      }

      @Override
      public List<String> getHostPropertiesToRetrieve() {
         if (propertiesToRetrieve == null) {
            propertiesToRetrieve = new ArrayList<String>();
            propertiesToRetrieve.addAll(super.getHostPropertiesToRetrieve());

            // The NVMe capability is fetched only for NVMe endpoints, and validate reads it only
            // under the same condition.
            if ("NVMe".equals(dsInfo.vvolDS.protocolEndpointType)) {
               propertiesToRetrieve.add(HOST_NVME_VVOL_SUPPORTED_PROPERTY);
            }
         }

         return propertiesToRetrieve;
      }

      @Override
      public ValidationResult validate(ResourceItem hostProperties) {
         ValidationResult superValidationResult = super.validate(hostProperties);
         if (superValidationResult.compatibilityIssue != null) {
            return superValidationResult;
         }

         // A host that is connected and has the privilege, but lacks NVMe VVol support, becomes
         // ineligible with an NVMe issue.
         if ("NVMe".equals(dsInfo.vvolDS.protocolEndpointType)) {
            boolean isNvmeVvolSupported = Boolean.TRUE.equals(hostProperties.get(HOST_NVME_VVOL_SUPPORTED_PROPERTY));
            if (!isNvmeVvolSupported) {
               String hostName = (String) hostProperties.get(NAME_PROPERTY);
               return buildValidationResult(hostName,
                     StorageStringUtil.getString("addDatastoreWizard.vvolSelectHostsPage.nvmeNotSupported.issue"));
            }
         }

         return superValidationResult;
      }

   }

   /**
    * Requires the same datacenter as the target host and, when given, a TRUE capability property;
    * hosts in other datacenters are excluded, not just marked.
    */
   private static class StorageDeviceOperationHostValidator extends HostValidator {

      private ManagedObjectReference targetHost;
      /**
       * Set by initialize; it stays null when the target host is not among the fetched hosts, and
       * then validate excludes every host.
       */
      private ManagedObjectReference targetHostDc;
      private List<String> propertiesToRetrieve;
      private String requiredHostCapability;

      public StorageDeviceOperationHostValidator(ManagedObjectReference targetHost) {
         this(targetHost, null);
      }

      public StorageDeviceOperationHostValidator(ManagedObjectReference targetHost, String requiredHostCapability) {
         super();
         this.targetHost = targetHost;
         this.requiredHostCapability = requiredHostCapability;
      }

      @Override
      public List<String> getHostPropertiesToRetrieve() {
         if (propertiesToRetrieve == null) {
            // A copy is made because the base list is unmodifiable; dc is added so initialize and
            // validate can compare datacenters.
            propertiesToRetrieve = new ArrayList<String>(super.getHostPropertiesToRetrieve());
            propertiesToRetrieve.add(DATACENTER_PROP);
            if (requiredHostCapability != null) {
               propertiesToRetrieve.add(requiredHostCapability);
            }
         }

         return propertiesToRetrieve;
      }

      @Override
      public void initialize(ResultSet resultSet) {
         // Find the reference for the datacenter that contains the target
         // host. All hosts that are not in it will be excluded from the final result.
         for (ResourceItem hostItem : resultSet.getItems()) {
            // The whole result set is scanned and only the target host's item sets the datacenter.
            if (targetHost.equals(hostItem.getKey())) {
               targetHostDc = (ManagedObjectReference) hostItem.get(DATACENTER_PROP);
            }
         }
      }

      @Override
      public ValidationResult validate(ResourceItem hostProperties) {
         ValidationResult result = super.validate(hostProperties);

         // The capability is checked only for hosts the base checks allowed, so an earlier issue
         // is kept; result is a fresh object from buildValidationResult, so changing it in place
         // touches nothing else.
         if (result.isOperationAllowed && requiredHostCapability != null) {
            boolean hasRequiredCapability = Boolean.TRUE.equals(hostProperties.get(requiredHostCapability));
            if (!hasRequiredCapability) {
               result.isOperationAllowed = false;
               result.compatibilityIssue = StorageStringUtil.getString("hostName.notSupported");
               // The formatted name is rebuilt so it shows the capability issue and not the empty
               // issue of the base result.
               result.formattedHostName = H5StorageUtil.appendIssue(result.hostName, result.compatibilityIssue);
            }
         }

         // The target host itself shares its datacenter and stays listed; for example, a host
         // whose dc differs from the target's is excluded even if it passed every check.
         if (targetHostDc == null || !targetHostDc.equals(hostProperties.get(DATACENTER_PROP))) {
            result.excludeFromResult = true;
         }

         return result;
      }
   }

   /**
    * Base validator: fetches the name, connection and power state, granted privileges and cluster
    * name, and checks connection and the Host.Config.Storage privilege.
    */
   private static class HostValidator {
      /**
       * Its fields are private but are read and written directly by the enclosing class and the
       * other validators, which Java allows for nested classes.
       */
      public static final class ValidationResult {
         private String formattedHostName;
         private String hostName;
         private String compatibilityIssue;
         private boolean isOperationAllowed;
         private boolean excludeFromResult;

         public ValidationResult(String formattedHostName, String hostName, String compatibilityIssue) {
            this.formattedHostName = formattedHostName;
            this.hostName = hostName;
            this.compatibilityIssue = compatibilityIssue;
            // An operation is allowed exactly when there is no compatibility issue;
            // StorageDeviceOperationHostValidator later changes this flag directly.
            this.isOperationAllowed = compatibilityIssue == null;
            // Only StorageDeviceOperationHostValidator sets this to true.
            this.excludeFromResult = false;
         }
      }

      private static final List<String> propertiesToRetrieve = Collections.unmodifiableList(Arrays.asList(
            NAME_PROPERTY,
            HOST_CONNECTION_STATE_PROPERTY,
            HOST_POWER_STATE_PROPERTY,
            GRANTED_PRIVILEGES_PROP,
            HOST_CLUSTER_NAME_PROPERTY));

      public List<String> getHostPropertiesToRetrieve() {
         return propertiesToRetrieve;
      }

      /**
       * Called by buildHostData once for each result set, before any validate call.
       */
      public void initialize(ResultSet resultSet) {
         // Base implementation does not require providing additional information.
         return;
      }

      public ValidationResult validate(ResourceItem hostProperties) {
         String hostName = (String) hostProperties.get(NAME_PROPERTY);

         // Connection is checked first; a disconnected host gets an issue built from its
         // connection and power state, and its privileges are not checked.
         if (isHostConnected(hostProperties)) {
            if (hasConfigStoragePrivilege(hostProperties)) {
               return buildValidationResult(hostName, null);
            } else {
               return buildValidationResult(hostName,
                     StorageStringUtil.getString("hostName.notEnoughPrivileges"));
            }
         } else {
            String compatibilityIssue = H5StorageUtil.getHostStateIssue(
                  (HostSystem.ConnectionState) hostProperties.get(HOST_CONNECTION_STATE_PROPERTY),
                  (HostSystem.PowerState) hostProperties.get(HOST_POWER_STATE_PROPERTY));
            return buildValidationResult(hostName, compatibilityIssue);
         }
      }

      /**
       * Helper method for building a {@link ValidationResult} using the host name and the compatibility issue
       * for a given {@link ResourceItem} of type HostSystem.
       */
      protected static ValidationResult buildValidationResult(String hostName, String compatibilityIssue) {
         // The formatted name is the host name with the issue appended by H5StorageUtil, and the
         // same issue decides isOperationAllowed.
         String formattedName = H5StorageUtil.appendIssue(hostName, compatibilityIssue);
         return new ValidationResult(formattedName, hostName, compatibilityIssue);
      }

      protected static boolean isHostConnected(ResourceItem hostProperties) {
         // A missing connection state is not equal to connected, so such a host is treated as not
         // connected.
         return HostSystem.ConnectionState.connected.equals(hostProperties.get(HOST_CONNECTION_STATE_PROPERTY));
      }

      protected static boolean hasConfigStoragePrivilege(ResourceItem hostProperties) {
         // The granted privileges come from the host item as a String[] and are checked against
         // Host.Config.Storage.
         return AuthorizationUtil.isPrivilegeGranted(HOST_CONFIG_STORAGE_PRIV,
               (String[]) hostProperties.get(GRANTED_PRIVILEGES_PROP));
      }
   }
}
