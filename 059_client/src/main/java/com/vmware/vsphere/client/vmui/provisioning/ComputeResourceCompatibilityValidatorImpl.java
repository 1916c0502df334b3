/*
 * Decides whether a cluster, host, resource pool or vApp chosen as a provisioning destination can
 * accept a VM, and when it can, builds the clone spec and placement data the provisioning flow
 * needs. validateInternal dispatches on the target's managed object type to one pre-check per
 * kind. Each pre-check fetches a typed data object through a new query binding service, then runs
 * privilege and host-availability checks in a fixed order and returns at the first failure. A
 * failure is a result holding localized messages. A success carries the clone spec, parent type,
 * pool, network filter object and pool runtime.
 */
package com.vmware.vsphere.client.vmui.provisioning;

import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.cis.data.query.util.QueryBindingServiceFactory;
import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vim.VirtualApp;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.vm.VmCloneSpec;
import com.vmware.vsphere.client.vm.VmProvisioningType;
import com.vmware.vsphere.client.vm.impl.VmCloneSpecBuilder;
import com.vmware.vsphere.client.vmui.provisioning.data.HostCheckData;
import com.vmware.vsphere.client.vmui.provisioning.data.ProvisioningClusterCheckData;
import com.vmware.vsphere.client.vmui.provisioning.data.ProvisioningHostCheckData;
import com.vmware.vsphere.client.vmui.provisioning.data.ProvisioningResourcePoolCheckData;
import com.vmware.vsphere.client.vmui.provisioning.data.ProvisioningVAppCheckData;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

public class ComputeResourceCompatibilityValidatorImpl implements ComputeResourceCompatibilityValidator {

   /**
    * Values stored in the result's parentType: the new VM's parent is either the vApp or the
    * folder (see getParentType).
    */
   private static final String PARENT_VAPP = "vapp";
   private static final String PARENT_FOLDER = "folder";

   /**
    * Resource bundle from which every message in this class is loaded.
    */
   private static final String VM_BUNDLE = "vmservice";

   private static final String NO_HOSTS_FOUND_ERROR_KEY = "compatibilityError.NoHostsFound";
   private static final String NO_HOST_CONNECTED_ERROR_KEY = "compatibilityError.HostNotConnected";
   private static final String NO_HOSTS_CONNECTED_ERROR_KEY = "compatibilityError.NoConnectedHostsFound";

   /**
    * Privilege names are matched exactly against the privilege arrays fetched for the target.
    * Several of them are also appended to "compatibilityError." to form their own message keys.
    */
   private static final String ASSIGN_VM_TO_POOL_PRIVILEGE = "Resource.AssignVMToPool";
   private static final String VM_INVENTORY_CREATE_PRIVILEGE = "VirtualMachine.Inventory.Create";
   private static final String VAPP_ASSIGN_PRIVILEGE = "VApp.AssignVM";
   private static final String SYSTEM_READ_PRIVILEGE = "System.Read";

   /**
    * Same string as "compatibilityError." + ASSIGN_VM_TO_POOL_PRIVILEGE, which checkRpPrivileges
    * and checkVappPrivileges build inline.
    */
   private static final String ASSIGN_VM_TO_POOL_ERROR_KEY = "compatibilityError.Resource.AssignVMToPool";

   /**
    * A new query binding service is requested for each pre-check, so no fetched data is kept
    * between validate calls.
    */
   private final QueryBindingServiceFactory _queryBindingServiceFactory;

   public ComputeResourceCompatibilityValidatorImpl(QueryBindingServiceFactory queryBindingServiceFactory) {
      Validate.notNull(queryBindingServiceFactory);
      _queryBindingServiceFactory = queryBindingServiceFactory;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public ComputeResourceCompatibilityResult validate(ManagedObjectReference objRef,
         ComputeResourceCompatibilityCheckSpec checkSpec) throws Exception {
      return validateInternal(objRef, checkSpec);
   }

   private ComputeResourceCompatibilityResult validateInternal(ManagedObjectReference objRef,
         ComputeResourceCompatibilityCheckSpec checkSpec) {
      // objRef is the object being provisioned; it becomes the clone spec's source VM only when it
      // is a VirtualMachine. A null objRef, checkSpec or targetRef throws from Validate instead of
      // producing an error result.
      Validate.notNull(objRef);
      Validate.notNull(checkSpec);
      Validate.notNull(checkSpec.targetRef);

      ManagedObjectReference targetRef = checkSpec.targetRef;
      // Order matters: cluster, host and resource pool are tested before the
      // doNotRunCloneValidationAndVAppCheck flag, so the flag only affects other types. With the
      // flag set, a VirtualApp target gets the no-vApp message; with it unset, the vApp pre-check
      // runs. Any remaining type gets SelectRPOnly.
      if (ManagedObjectUtil.isOfType(targetRef, ClusterComputeResource.class)) {
         return runClusterPreCheck(objRef, checkSpec);
      } else if (ManagedObjectUtil.isOfType(targetRef, HostSystem.class)) {
         return runHostPreCheck(objRef, checkSpec);
      } else if (ManagedObjectUtil.isOfType(targetRef, ResourcePool.class)) {
         return runResourcePoolPreCheck(objRef, checkSpec);
      } else if (checkSpec.doNotRunCloneValidationAndVAppCheck) {
         // vApps and other targets are not accepted in this mode
         return error("SelectResourcePoolProvisioningPage.specifyValidDestinationNoVApp");
      } else if (ManagedObjectUtil.isOfType(targetRef, VirtualApp.class)) {
         return runVappPreCheck(objRef, checkSpec);
      }
      return error("SelectResourcePoolProvisioningPage.SelectRPOnly");
   }

   private ComputeResourceCompatibilityResult runHostPreCheck(ManagedObjectReference objRef,
         ComputeResourceCompatibilityCheckSpec checkSpec) {
      // Only check whether the host is available and return its vSAN fault domain
      if (checkSpec.runOnlyHostSystemChecks) {
         // Host-only mode fetches just availability and the vSAN fault domain; it does no
         // privilege check and builds no clone spec.
         QueryBindingService queryBindingService = _queryBindingServiceFactory.getQueryBindingService();
         HostCheckData hostData = queryBindingService.prepare(HostCheckData.class)
               .fetch(checkSpec.targetRef);

         if (!isHostAvailable(hostData)) {
            // Built by hand rather than through error() so that the fault domain name is still
            // returned with the failure.
            ComputeResourceCompatibilityResult compatibilityResult = new ComputeResourceCompatibilityResult();
            compatibilityResult.addErrorMessage(getErrorText(NO_HOST_CONNECTED_ERROR_KEY));
            compatibilityResult.vsanFaultDomainName = hostData.vsanFaultDomainName;
            return compatibilityResult;
         }

         // A success that has only the fault domain set; the clone spec, parent type, pool,
         // network filter and runtime are all null.
         return success(null, null, null, null, null, hostData.vsanFaultDomainName);
      }

      QueryBindingService qbs = _queryBindingServiceFactory
            .getQueryBindingService();

      // The fetched host data includes its resource pool, which is used both for the privilege
      // check and as the clone spec's pool.
      ProvisioningHostCheckData data =
            qbs.prepare(ProvisioningHostCheckData.class).fetch(checkSpec.targetRef);

      // Check if can assign VM to pool
      ComputeResourceCompatibilityResult permissionError = checkHasPermissionAssignToPool(
            checkSpec.targetRef, data.resourcePool.privileges);
      if (permissionError != null) {
         return permissionError;
      }

      // The privilege check runs first, so a host that lacks the privilege and is also
      // disconnected reports the permission message.
      if (!isHostAvailable(data)) {
         return error(NO_HOST_CONNECTED_ERROR_KEY);
      }

      // Only a host target sets the host in the clone spec; the cluster, resource pool and vApp
      // checks pass null for it.
      VmCloneSpec vmCloneSpec = createVmCloneSpec(objRef, checkSpec,
            checkSpec.targetRef,
            data.resourcePool.getProvider());
      // Host placement always uses the folder parent type, whatever the provisioning type.
      return success(vmCloneSpec, PARENT_FOLDER, data.resourcePool.getProvider(),
            data.getNetworkFilterObject(), data.resourcePool.rpRuntime, null);
   }

   private ComputeResourceCompatibilityResult runClusterPreCheck(ManagedObjectReference objRef,
         ComputeResourceCompatibilityCheckSpec checkSpec) {
      QueryBindingService qbs = _queryBindingServiceFactory
            .getQueryBindingService();

      ProvisioningClusterCheckData data =
            qbs.prepare(ProvisioningClusterCheckData.class).fetch(checkSpec.targetRef);

      // Cluster checks run in this order: read privilege, presence of hosts, assign-to-pool
      // privilege, at least one available host, then DRS enabled. The first check that fails
      // decides the message.
      ComputeResourceCompatibilityResult noReadPrivilegesError =
            checkReadPrivileges(checkSpec.targetRef, data.privileges);
      if (noReadPrivilegesError != null) {
         return noReadPrivilegesError;
      }

      // A null or empty host list is rejected here, which also keeps isOneHostConnected from
      // iterating a null array below.
      if (data.hostsData == null || data.hostsData.length == 0) {
         return error(NO_HOSTS_FOUND_ERROR_KEY);
      }

      // Check if can assign VM to pool
      ComputeResourceCompatibilityResult permissionError = checkHasPermissionAssignToPool(
            checkSpec.targetRef, data.resourcePool.privileges);
      if (permissionError != null) {
         return permissionError;
      }

      if (!isOneHostConnected(data.hostsData)) {
         return error(NO_HOSTS_CONNECTED_ERROR_KEY);
      }

      // A cluster without DRS is rejected even when it has available hosts and all privileges.
      if (!data.drsEnabled) {
         return error("compatibilityError.nonDrsCluster");
      }

      VmCloneSpec vmCloneSpec =
            createVmCloneSpec(objRef, checkSpec, null, data.resourcePool.getProvider());
      // The cluster reference itself is used as the network filter object, while the pool fetched
      // with the cluster becomes the target pool.
      return success(vmCloneSpec, PARENT_FOLDER, data.resourcePool.getProvider(),
            checkSpec.targetRef, data.resourcePool.rpRuntime, null);
   }

   private ComputeResourceCompatibilityResult runResourcePoolPreCheck(ManagedObjectReference objRef,
         ComputeResourceCompatibilityCheckSpec checkSpec) {

      QueryBindingService qbs = _queryBindingServiceFactory
            .getQueryBindingService();
      // The resource pool data also tells whether the pool sits inside a vApp, which changes both
      // the required privileges and the parent type.
      ProvisioningResourcePoolCheckData data = qbs.prepare(
            ProvisioningResourcePoolCheckData.class).fetch(checkSpec.targetRef);

      // Check permissions
      ComputeResourceCompatibilityResult permissionError = checkRpPrivileges(checkSpec.targetRef,
            data.privileges, data.isInVapp, checkSpec.vmProvisioningType);
      if (permissionError != null) {
         return permissionError;
      }

      // Check hosts
      if (data.hostsData != null && data.hostsData.length > 0) {
         // Hosts are checked only when some are listed, so an empty or null list passes here,
         // unlike the cluster check, which rejects it.
         ComputeResourceCompatibilityResult connectedHostsError =
               checkHostsConnected(data.hostsData, data.cluster);
         if (connectedHostsError != null) {
            return connectedHostsError;
         }
      }

      String parentType = getParentType(checkSpec.vmProvisioningType, data.isInVapp);
      // The cluster is reported for fault-domain handling only when its hosts span at least two
      // distinct vSAN fault domains; otherwise the field stays null.
      boolean checkIfMultiFaultDomainsAvailable = checkIfHostsAreInMultipleFaultDomains(data.hostsData);
      ManagedObjectReference eligibleCluster = null;
      if (checkIfMultiFaultDomainsAvailable) {
         eligibleCluster = data.cluster;
      }

      // The pool itself becomes the clone spec's pool, and host is left null.
      VmCloneSpec vmCloneSpec = createVmCloneSpec(objRef, checkSpec, null, checkSpec.targetRef);
      ComputeResourceCompatibilityResult result = success(vmCloneSpec, parentType, checkSpec.targetRef,
            data.getNetworkFilterObject(), data.name, data.rpRuntime, data.isInVapp, eligibleCluster);
      // owner is filled only for resource pool and vApp targets.
      result.owner = data.owner;
      return result;
   }

   /**
    * Returns true as soon as two hosts report different non-empty fault domain names; hosts
    * without a name are ignored. Example: "fd1", "", "fd2" gives true at the third host, and
    * "fd1", "fd1", null gives false. Arrays with fewer than two entries, and null arrays, give
    * false.
    */
   private boolean checkIfHostsAreInMultipleFaultDomains(HostCheckData[] hostCheckData) {
      if ((hostCheckData != null) && (hostCheckData.length > 1)) {
         String firstFaultDomain = null;
         for (HostCheckData hostData : hostCheckData) {
            if (StringUtils.isNotEmpty(hostData.vsanFaultDomainName)) {
               if (firstFaultDomain == null) {
                  firstFaultDomain = hostData.vsanFaultDomainName;
               } else if (!firstFaultDomain.equals(hostData.vsanFaultDomainName)) {
                  return true;
               }
            }
         }
         // If we just have one FD configured on all hosts or non configured - we return false
         return false;
      }
      return false;
   }

   private ComputeResourceCompatibilityResult runVappPreCheck(ManagedObjectReference objRef,
         ComputeResourceCompatibilityCheckSpec checkSpec) {

      QueryBindingService qbs = _queryBindingServiceFactory
            .getQueryBindingService();
      ProvisioningVAppCheckData data =
            qbs.prepare(ProvisioningVAppCheckData.class).fetch(checkSpec.targetRef);

      // Template-based provisioning is placed under a folder even when the target is a vApp; other
      // types use the vApp as parent.
      String parentType = PARENT_VAPP;
      if (isTemplate(checkSpec.vmProvisioningType)) {
         parentType = PARENT_FOLDER;
      }

      // The privilege check comes before the host check, so a missing privilege is reported even
      // when the hosts are unavailable.
      ComputeResourceCompatibilityResult permissionError = checkVappPrivileges(
            checkSpec.targetRef, data.privileges, checkSpec.vmProvisioningType);
      if (permissionError != null) {
         return permissionError;
      }

      // Check hosts
      if (data.hostsData != null && data.hostsData.length > 0) {
         ComputeResourceCompatibilityResult connectedHostsError =
               checkHostsConnected(data.hostsData, data.cluster);
         if (connectedHostsError != null) {
            return connectedHostsError;
         }
      }

      VmCloneSpec vmCloneSpec = createVmCloneSpec(objRef, checkSpec, null, checkSpec.targetRef);
      // rpName, isInVapp and the fault-domain cluster stay unset for vApp targets; only the
      // resource pool pre-check fills them.
      ComputeResourceCompatibilityResult result = success(vmCloneSpec, parentType, checkSpec.targetRef,
            data.getNetworkFilterObject(), data.rpRuntime, null);
      result.owner = data.owner;
      return result;
   }

   /**
    * Combines the check spec's provisioning type, VM name, folder and cloud credentials with the
    * given host and pool. The source VM is objRef only when it is a VirtualMachine reference,
    * otherwise null.
    */
   private VmCloneSpec createVmCloneSpec(ManagedObjectReference objRef,
         ComputeResourceCompatibilityCheckSpec preCheckSpec, ManagedObjectReference host,
         ManagedObjectReference pool) {
      VmCloneSpec vmCloneSpec =
            VmCloneSpecBuilder.newSpec()
            .provisioningType(preCheckSpec.vmProvisioningType)
            .vm(ManagedObjectUtil.isOfType(objRef, VirtualMachine.class) ? objRef : null)
            .vmName(preCheckSpec.vmName).pool(pool).host(host)
            .folder(preCheckSpec.folderRef)
            .cloudCredentials(preCheckSpec.cloudCredentials)
            .build();
      return vmCloneSpec;
   }

   /**
    * Example: createVmFromScratch with isInVapp true gives "vapp", while cloneTemplateToVm with
    * isInVapp true gives "folder", because template types always go to a folder.
    */
   private String getParentType(VmProvisioningType provisioningType, boolean isInVapp) {
      String parentType;
      if (isTemplate(provisioningType)) {
         parentType = PARENT_FOLDER;
      } else {
         parentType = isInVapp ? PARENT_VAPP : PARENT_FOLDER;
      }

      return parentType;
   }

   /**
    * Exactly these three provisioning types count as template-based; any other value, including
    * null, does not.
    */
   private boolean isTemplate(VmProvisioningType type) {
      return type == VmProvisioningType.cloneTemplateToTemplate
            || type == VmProvisioningType.cloneTemplateToVm
            || type == VmProvisioningType.deployVmFromVmtx;
   }

   /**
    * Returns null when at least one host is available. Otherwise it returns an error whose message
    * names the parent cluster if one is set, and the parent host if not.
    */
   private ComputeResourceCompatibilityResult checkHostsConnected(HostCheckData[] hostsData,
         ManagedObjectReference cluster) {
      if (!isOneHostConnected(hostsData)) {
         String key;
         if (cluster != null) {
            key = "compatibilityError.ParentClusterNoConnectedHostsFound";
         } else {
            key = "compatibilityError.ParentHostNotConnected";
         }
         return error(key);
      }
      return null;
   }

   /**
    * Callers must pass a non-null array; an empty array yields false.
    */
   private boolean isOneHostConnected(HostCheckData[] hostsData) {
      for (HostCheckData hostData : hostsData) {
         if (isHostAvailable(hostData)) {
            return true;
         }
      }
      return false;
   }

   private boolean isHostAvailable(HostCheckData hostData) {
      // A missing connection state counts as connected, so only an explicit state other than
      // connected makes the host unavailable.
      boolean isHostConnected =
            hostData.connectionState == null ||
            hostData.connectionState == HostSystem.ConnectionState.connected;

      boolean isHostInMaintenanceMode = hostData.inMaintenanceMode;

      boolean isHostInTransition = false;
      // A host counts as in transition only when both EnterMaintenanceMode_Task and
      // ExitMaintenanceMode_Task are disabled; one of them alone does not count.
      if (hostData.disabledMethods != null) {
         String[] disabledMethods = hostData.disabledMethods;
         List<String> arrayList = Arrays.asList(disabledMethods);
         isHostInTransition = arrayList.contains("EnterMaintenanceMode_Task")
               && arrayList.contains("ExitMaintenanceMode_Task");
      }

      // Example: a connected host that is not in maintenance and has only
      // EnterMaintenanceMode_Task disabled is available; adding ExitMaintenanceMode_Task to the
      // disabled list makes it unavailable.
      return isHostConnected && !isHostInMaintenanceMode && !isHostInTransition;
   }

   /**
    * Returns null when the privileges include Resource.AssignVMToPool. Otherwise it returns one
    * message built from the no-permission template, the privilege text and the localized name of
    * the resource's type.
    */
   private ComputeResourceCompatibilityResult checkHasPermissionAssignToPool(
         ManagedObjectReference computeResource, String[] privileges) {

      List<String> grantedPrivileges = Arrays.asList(privileges);
      if (!grantedPrivileges.contains(ASSIGN_VM_TO_POOL_PRIVILEGE)) {
         return error(getErrorText(getNoPermissionText(),
               getErrorText(ASSIGN_VM_TO_POOL_ERROR_KEY),
               getComputeResourceTypeText(computeResource)));
      }
      return null;
   }

   private ComputeResourceCompatibilityResult checkVappPrivileges(ManagedObjectReference vApp,
         String[] privileges, VmProvisioningType provisioningType) {

      List<String> grantedPrivileges = Arrays.asList(privileges);
      ComputeResourceCompatibilityResult result = null;
      // Creating a VM from scratch in a vApp needs both the inventory create and the vApp assign
      // privileges, and each missing one adds its own message. Every other provisioning type needs
      // only assign-to-pool.
      if (VmProvisioningType.createVmFromScratch.equals(provisioningType)) {
         boolean hasVirtualMachineCreate =
               grantedPrivileges.contains(VM_INVENTORY_CREATE_PRIVILEGE);
         boolean hasVappAssignVm = grantedPrivileges.contains(VAPP_ASSIGN_PRIVILEGE);

         if (!hasVirtualMachineCreate || !hasVappAssignVm) {
            // The result is created only when something is missing, so the two blocks below add to
            // it only in that case; null means every needed privilege is present.
            result = new ComputeResourceCompatibilityResult();
         }

         if (!hasVirtualMachineCreate) {
            result.addErrorMessage(getErrorText(getNoPermissionText(),
                  getErrorText("compatibilityError." + VM_INVENTORY_CREATE_PRIVILEGE),
                  getComputeResourceTypeText(vApp)));
         }

         if (!hasVappAssignVm) {
            result.addErrorMessage(
                  getErrorText(getNoPermissionText(),
                        getErrorText("compatibilityError." + VAPP_ASSIGN_PRIVILEGE),
                        getComputeResourceTypeText(vApp)));
         }

         return result;
      } else {
         return checkHasPermissionAssignToPool(vApp, privileges);
      }
   }

   private ComputeResourceCompatibilityResult checkRpPrivileges(ManagedObjectReference resourcePool,
         String[] privileges, boolean isInVapp, VmProvisioningType provisioningType) {

      List<String> grantedPrivileges = Arrays.asList(privileges);
      ComputeResourceCompatibilityResult result = null;
      // When creating from scratch, assign-to-pool is always required, while inventory create is
      // required only inside a vApp. Example: a pool in a vApp with neither privilege yields two
      // messages; outside a vApp, a missing inventory create privilege alone passes.
      if (VmProvisioningType.createVmFromScratch.equals(provisioningType)) {
         boolean hasAssignVmToPool = grantedPrivileges.contains(ASSIGN_VM_TO_POOL_PRIVILEGE);
         boolean hasVirtualMachineCreate =
               grantedPrivileges.contains(VM_INVENTORY_CREATE_PRIVILEGE);

         if (!hasAssignVmToPool || (!hasVirtualMachineCreate && isInVapp)) {
            result = new ComputeResourceCompatibilityResult();
         }

         if (!hasAssignVmToPool) {
            result.addErrorMessage(getErrorText(
                  getNoPermissionText(),
                  getErrorText("compatibilityError." + ASSIGN_VM_TO_POOL_PRIVILEGE),
                  getComputeResourceTypeText(resourcePool)));
         }

         if (!hasVirtualMachineCreate && isInVapp) {
            result.addErrorMessage(
                  getErrorText(getNoPermissionText(),
                        getErrorText("compatibilityError." + VM_INVENTORY_CREATE_PRIVILEGE),
                        getComputeResourceTypeText(resourcePool)));
         }

         return result;
      } else {
         return checkHasPermissionAssignToPool(resourcePool, privileges);
      }
   }

   /**
    * Returns null when System.Read is granted; otherwise it returns an error naming that privilege
    * and the target's type.
    */
   private ComputeResourceCompatibilityResult checkReadPrivileges(ManagedObjectReference target,
         String[] privileges) {
      List<String> grantedPrivileges = Arrays.asList(privileges);
      ComputeResourceCompatibilityResult result = null;
      boolean hasReadPrivileges = grantedPrivileges.contains(SYSTEM_READ_PRIVILEGE);
      if (!hasReadPrivileges) {
         result = new ComputeResourceCompatibilityResult();
         result.addErrorMessage(getErrorText(getNoPermissionText(),
               getErrorText("compatibilityError." + SYSTEM_READ_PRIVILEGE),
               getComputeResourceTypeText(target)));
      }

      return result;
   }

   /**
    * Builds a failure result carrying a single localized message for the given key.
    */
   private ComputeResourceCompatibilityResult error(String key) {
      ComputeResourceCompatibilityResult compatibilityResult =
            new ComputeResourceCompatibilityResult();
      compatibilityResult.addErrorMessage(getErrorText(key));
      return compatibilityResult;
   }

   /**
    * Sets only the fields passed in; a result built here holds no error message.
    */
   private ComputeResourceCompatibilityResult success(VmCloneSpec spec, String parentType,
         ManagedObjectReference resourcePool, ManagedObjectReference networkFilterObject,
         ResourcePool.RuntimeInfo rpRuntime, String vsanFaultDomainName) {
      ComputeResourceCompatibilityResult compatibilityResult =
            new ComputeResourceCompatibilityResult();
      compatibilityResult.vmCloneSpec = spec;
      compatibilityResult.parentType = parentType;
      compatibilityResult.resourcePool = resourcePool;
      compatibilityResult.networkFilterObject = networkFilterObject;
      compatibilityResult.rpRuntime = rpRuntime;
      compatibilityResult.vsanFaultDomainName = vsanFaultDomainName;
      return compatibilityResult;
   }

   /**
    * Resource pool variant: adds the pool name, the vApp flag and the multiple-fault-domain
    * cluster on top of the basic success, and leaves the fault domain name null.
    */
   private ComputeResourceCompatibilityResult success(VmCloneSpec spec, String parentType, ManagedObjectReference resourcePool,
         ManagedObjectReference networkFilterObject, String rpName, ResourcePool.RuntimeInfo rpRuntime, boolean isInVapp, ManagedObjectReference cluster) {
      ComputeResourceCompatibilityResult result = success(spec, parentType, resourcePool, networkFilterObject, rpRuntime, null);
      result.rpName = rpName;
      result.isInVapp = isInVapp;
      result.vsanMultipleFaultDomainConfiguredCluster = cluster;
      return result;
   }

   private String getErrorText(String key, String... parameters) {
      // Looks up the key in the vmservice bundle with this class's loader and fills its
      // placeholders from the parameters in order.
      return ResourceUtil.getString(VM_BUNDLE, key, parameters, this.getClass().getClassLoader());
   }

   private String getNoPermissionText() {
      return ResourceUtil.getString(VM_BUNDLE, "compatibilityError.NoPermission",
            this.getClass().getClassLoader());
   }

   private String getComputeResourceTypeText(ManagedObjectReference computeResource) {
      // The key comes from the reference's type string; for example, a ClusterComputeResource
      // reference reads compatibilityError.ClusterComputeResource.
      return ResourceUtil.getString(VM_BUNDLE, "compatibilityError." + computeResource.getType(),
            this.getClass().getClassLoader());
   }
}
