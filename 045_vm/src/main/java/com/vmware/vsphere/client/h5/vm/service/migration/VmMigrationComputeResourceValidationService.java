/*
 * Validates the compute resource picked as a migration target. It works out whether the target is
 * a host, cluster, resource pool or vApp, fetches the needed properties through query bindings,
 * and runs a chain of checks that each return a ValidationResult. The first check that sets an
 * error ends the chain, and that result is returned. The checks cover host availability, the
 * privilege to assign VMs to a pool, and DRS rules for batch hot migration. On success the result
 * carries a ComputeResourceValidationData holding the resource pool, cluster and host details the
 * caller needs.
 */
package com.vmware.vsphere.client.h5.vm.service.migration;

import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.cis.data.query.util.QueryBindingServiceFactory;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vim.VirtualApp;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.ValidationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.h5.vm.model.migration.ComputeResourceTreePageSpec;
import com.vmware.vsphere.client.h5.vm.model.migration.ComputeResourceValidationData;
import com.vmware.vsphere.client.h5.vm.util.VmPrivilegeUtil;
import com.vmware.vsphere.client.h5.vm.util.VmStringUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Validates the compute resource chosen as a migration target.
 */
public class VmMigrationComputeResourceValidationService implements MutationProvider {

   private final QueryServiceFactory _queryServiceFactory;
   private final QueryBindingServiceFactory _queryBindingServiceFactory;
   private final VmPrivilegeUtil _vmPrivilegeUtil;

   /**
    * These type tags form the middle of message keys, so "pool" with ".emptyCluster" gives
    * "MigrationValidator.error.pool.emptyCluster"; changing a tag changes which localized string
    * is looked up.
    */
   private static final String TYPE_RESOURCE_POOL = "pool";
   private static final String TYPE_VAPP = "vapp";
   private static final String TYPE_HOST = "host";
   private static final String VALIDATION_ERROR_DOMAIN =
                                       "MigrationValidator.error.";

   private static final String TYPE_CLUSTER = "cluster";
   
   /**
    * Host method names looked for in a host's disabledMethod list; when both appear, the host
    * counts as switching maintenance state.
    */
   private static final String ENTER_MAINTENANCE_MODE_TASK = "EnterMaintenanceMode_Task";
   private static final String EXIT_MAINTENANCE_MODE_TASK = "ExitMaintenanceMode_Task";
   
   public VmMigrationComputeResourceValidationService(QueryServiceFactory queryServiceFactory,
                                      QueryBindingServiceFactory queryBindingServiceFactory,
                                                         VmPrivilegeUtil vmPrivilegeUtil) {
      _queryServiceFactory = queryServiceFactory;
      _queryBindingServiceFactory = queryBindingServiceFactory;
      _vmPrivilegeUtil = vmPrivilegeUtil;
   }

   /**
    * The moRef argument is not read; the target always comes from spec.computeResource.
    */
   public ValidationResult validate(ManagedObjectReference moRef, ComputeResourceTreePageSpec spec) {
      return validate(spec);
   }

   /**
    * Picks the check by the target's managed object type, testing host, cluster, resource pool and
    * vApp in that order. Any other type gets an empty ValidationResult, with no error and no
    * result data.
    */
   public ValidationResult validate(ComputeResourceTreePageSpec spec) {
      if (ManagedObjectUtil.isOfType(spec.computeResource, HostSystem.class)) {
         return runHostCheck(spec);
      }
      if (ManagedObjectUtil.isOfType(spec.computeResource, ClusterComputeResource.class)) {
         return runClusterCheck(spec);
      }
      if (ManagedObjectUtil.isOfType(spec.computeResource, ResourcePool.class)) {
         return runResourcePoolCheck(spec);
      }
      if (ManagedObjectUtil.isOfType(spec.computeResource, VirtualApp.class)) {
         return runVappCheck(spec);
      }
      return new ValidationResult();
   }

   /**
    * The resource pool is the root pool of the host's parent compute resource, fetched by
    * HostCheckExtendedData. The cluster name is queried only when spec.fetchClusterName is set,
    * and it becomes an empty string when the query returns no rows.
    */
   private ComputeResourceValidationData fetchAdditionalHostData(
         ComputeResourceTreePageSpec spec, HostCheckExtendedData hostData) {
      ComputeResourceValidationData data = new ComputeResourceValidationData();
      data.resourcePoolRef = hostData.resourcePool;

      if (spec.fetchClusterName) {
         QueryService qs = _queryServiceFactory.getQueryService();
         ResultSet rs = qs.select("hostClusterName")
            .from(HostSystem.class.getSimpleName())
            .where(new PropertyPredicate("@modelKey", PropertyPredicate.ComparisonOperator.EQUAL,
                  spec.computeResource))
            .fetch();
         data.clusterName = rs.getItems().size() > 0 ? (String)rs.getItems().get(0).get("hostClusterName") : "";
      }

      return data;
   }
   
   /**
    * Host target: first check that the single host is usable, then check the pool privilege unless
    * the VMs stay in their pool, then attach the extra data.
    */
   private ValidationResult runHostCheck(ComputeResourceTreePageSpec spec) {
      QueryBindingService qbs = _queryBindingServiceFactory.getQueryBindingService();
      HostCheckExtendedData data = qbs.prepare(HostCheckExtendedData.class)
         .fetch(spec.computeResource);
      // The host is wrapped in a one-element array. With one host and type "host",
      // checkAtLeastOneHostAvailable keeps the specific reason, such as hostInMaintenance, instead
      // of the generic noValidHostsFound.
      ValidationResult result = checkAtLeastOneHostAvailable(new HostCheckExtendedData[] {data},
            TYPE_HOST, spec.isXvcMigration);

      if (result.error != null) {
         return result;
      }

      Collection<VmCheckData> vmCheckData =
              qbs.prepare(VmCheckData.class).fetch(Arrays.asList(spec.vms));
      if (data != null) {
         // If every selected VM already sits in the host's parent compute resource, the current
         // pool is kept, so the AssignVMToPool check is skipped. Example: VMs in cluster C moved
         // to a host whose parent is C skip it; one VM from elsewhere forces it.
         boolean checkRpPermissions = !shouldKeepResourcePool(vmCheckData, data);
         if (checkRpPermissions) {
            result = checkPermissionAssignToPool(data.resourcePool, TYPE_HOST);
         }
         // The extra data is attached whether or not the permission check set an error.
         result.result = fetchAdditionalHostData(spec, data);
      }
      return result;
   }

   /**
    * For a hot migration, only the root pool is returned. Otherwise a host name is filled in only
    * when DRS is on and the cluster has exactly one host, and the cluster's name is looked up on
    * request, defaulting to "".
    */
   private ComputeResourceValidationData fetchAdditionalClusterData(
         ComputeResourceTreePageSpec spec, ClusterCheckData clusterCheckData) {

      ComputeResourceValidationData data = new ComputeResourceValidationData();
      data.resourcePoolRef = clusterCheckData.resourcePool;

      if (spec.isHotMigration) {
         return data;
      }

      if (clusterCheckData.drsEnabled && clusterCheckData.hostsData.length == 1) {
         data.hostName = clusterCheckData.hostsData[0].name;
      }

      if (spec.fetchClusterName) {
         QueryService qs = _queryServiceFactory.getQueryService();
         ResultSet rs = qs.select("name")
            .from(ClusterComputeResource.class.getSimpleName())
            .where(new PropertyPredicate("@modelKey", PropertyPredicate.ComparisonOperator.EQUAL,
                  spec.computeResource))
            .fetch();
         data.clusterName = rs.getItems().size() > 0 ? (String)rs.getItems().get(0).get("name") : "";
      }

      return data;
   }

   /**
    * Cluster target, in this order: AssignVMToPool on the cluster's root pool, DRS enabled, at
    * least one usable host, and the batch hot migration rule if requested.
    */
   private ValidationResult runClusterCheck(ComputeResourceTreePageSpec spec) {
      ValidationResult result = new ValidationResult();
      QueryBindingService qbs = _queryBindingServiceFactory.getQueryBindingService();
      ClusterCheckData data = qbs.prepare(ClusterCheckData.class).fetch(spec.computeResource);

      result = checkPermissionAssignToPool(data.resourcePool, TYPE_CLUSTER);
      if (result.error != null) {
         return result;
      }

      // Clusters without DRS are rejected before any host is looked at.
      if (!data.drsEnabled) {
         result.error = new Exception(VmStringUtil.getString("MigrationWizard.resourceTreePage.error.non_drs_cluster"));
         return result;
      }

      result = checkAtLeastOneHostAvailable(data.hostsData, TYPE_CLUSTER, spec.isXvcMigration);
      if (result.error != null) {
         return result;
      }

      if (spec.runXdrsCheck) {
         // data.drsEnabled is true by this point, because non-DRS clusters returned above, so the
         // outcome depends only on the hot and batch flags.
         result = checkInvalidXdrsMigration(
               spec.isHotMigration, spec.isBatchMigration, data.drsEnabled);
         if (result.error != null) {
            return result;
         }
      }

      result.result = fetchAdditionalClusterData(spec, data);
      return result;
   }

   /**
    * Resource pool target, in this order: host availability (when allowed), the batch hot
    * migration rule using the owner's DRS flag, then AssignVMToPool on the pool itself.
    */
   private ValidationResult runResourcePoolCheck(ComputeResourceTreePageSpec spec) {
      QueryBindingService qbs = _queryBindingServiceFactory.getQueryBindingService();
      ResourcePoolCheckData data = qbs.prepare(ResourcePoolCheckData.class).fetch(spec.computeResource);
      final boolean isInCluster = ManagedObjectUtil.isOfType(data.getOwnerRef(), ClusterComputeResource.class);

      // Hosts are checked when the pool's owner is not a cluster, or when the user holds
      // System.Read on the owning cluster. Otherwise the host check is skipped entirely.
      boolean doCheckForAvailableHosts =
            !isInCluster || _vmPrivilegeUtil.hasPrivileges(
                  data.ownerRef, "System.Read");

      if (doCheckForAvailableHosts) {
         ValidationResult result =
               checkAtLeastOneHostAvailable(data.hostsData, TYPE_RESOURCE_POOL, spec.isXvcMigration);
         if (result.error != null) {
            return result;
         }
      }

      if (spec.runXdrsCheck) {
         ValidationResult result =
                 checkInvalidXdrsMigration(spec.isHotMigration, spec.isBatchMigration, data.
                         isInDrsEnabledCluster);
         if (result.error != null) {
            return result;
         }
      }

      ValidationResult result = checkPermissionAssignToPool(spec.computeResource, TYPE_RESOURCE_POOL);
      if (result.error != null) {
         return result;
      }

      result.result = fetchAdditionalResourcePoolData(spec, data);
      return result;
   }

   /**
    * Shared by pools and vApps. The target itself is reported as the pool. A cluster owner
    * supplies the cluster name and reference. A standalone ComputeResource owner supplies the host
    * name (the owner's name) and the first entry of its host list as hostRef, or null if the list
    * is empty. An owner of neither type adds nothing.
    */
   private ComputeResourceValidationData fetchAdditionalResourcePoolData(
         ComputeResourceTreePageSpec spec, IRpCheckData validationData) {

      ComputeResourceValidationData data = new ComputeResourceValidationData();
      data.resourcePoolRef = spec.computeResource;

      // The cluster branch returns before the ComputeResource test, so a cluster owner is never
      // handled as a standalone resource.
      if (ManagedObjectUtil.isOfType(validationData.getOwnerRef(), ClusterComputeResource.class)) {
         data.clusterName = validationData.getOwnerName();
         data.clusterRef = validationData.getOwnerRef();
         return data;
      }

      if (ManagedObjectUtil.isOfType(validationData.getOwnerRef(), ComputeResource.class)) {
         // Owner is a standalone compute resource: look up its host
         QueryService qs = _queryServiceFactory.getQueryService();
         ResultSet rs = qs.select("host")
               .from(ComputeResource.class.getSimpleName())
               .where(new PropertyPredicate("@modelKey", PropertyPredicate.ComparisonOperator.EQUAL,
                     validationData.getOwnerRef()))
               .fetch();

         data.hostName = validationData.getOwnerName();
         ManagedObjectReference[] hosts = rs.getItems().size() > 0 ? (ManagedObjectReference[])rs.getItems().get(0).
               get("host") : new ManagedObjectReference[] {};
         data.hostRef = hosts.length > 0 ? hosts[0] : null;
      }
      return data;
   }

   /**
    * vApps go through the same path as pools by way of the IRpCheckData view.
    */
   private ComputeResourceValidationData fetchAdditionalVAppData(
         ComputeResourceTreePageSpec spec, VAppCheckData data) {
      return fetchAdditionalResourcePoolData(spec, data);
   }

   /**
    * Fails only when all three flags are true: a batch hot migration into a DRS cluster must name
    * a specific host. For example, hot=true, batch=true, drs=true gives
    * batch_xvmotion_host_required, and any single false gives no error.
    */
   private static ValidationResult checkInvalidXdrsMigration(boolean isHotMigration,
                                     boolean isBatchMigration, boolean isInDrsEnabledCluster) {
      ValidationResult result = new ValidationResult();

      if (isInDrsEnabledCluster && isHotMigration && isBatchMigration) {
         result.error =
               new Exception(VmStringUtil.getString("MigrationValidator.error.batch_xvmotion_host_required"));
         return result;
      }

      return result;
   }

   /**
    * vApp target, in this order: at least one usable host, the batch hot migration rule, then
    * AssignVMToPool on the vApp itself.
    */
   private ValidationResult runVappCheck(ComputeResourceTreePageSpec spec) {
      QueryBindingService qbs = _queryBindingServiceFactory.getQueryBindingService();
      VAppCheckData data = qbs.prepare(VAppCheckData.class).fetch(spec.computeResource);
      ValidationResult result = checkAtLeastOneHostAvailable(data.hostsData, TYPE_VAPP, spec.isXvcMigration);

      if (result.error != null) {
         return result;
      }

      if (spec.runXdrsCheck) {
         result = checkInvalidXdrsMigration(
               spec.isHotMigration, spec.isBatchMigration, data.isInDrsEnabledCluster);
         if (result.error != null) {
            return result;
         }
      }

      result = checkPermissionAssignToPool(spec.computeResource, TYPE_VAPP);
      if (result.error != null) {
         return result;
      }

      result.result = fetchAdditionalVAppData(spec, data);
      return result;
   }

   /**
    * A null or empty host list fails at once with the type's emptyCluster key. Otherwise hosts are
    * tried in order until one passes; if none pass, the result holds the last host's error.
    */
   private ValidationResult checkAtLeastOneHostAvailable(HostCheckData[] hostsData, String type, boolean isXvcMigration) {
      ValidationResult result = new ValidationResult();

      if (ArrayUtils.isEmpty(hostsData)) {
         result.error = new Exception(VmStringUtil.getString(VALIDATION_ERROR_DOMAIN + type + ".emptyCluster"));
         return result;
      }

      for (HostCheckData singleHostData : ArrayUtils.nullToEmpty(hostsData, HostCheckData[].class)) {
         result = checkSingleHostAvailable(singleHostData, type, isXvcMigration);

         if (result.error == null) {
            break;
         }
      }

      // With more than one host, or any cluster, a failure is replaced by the generic
      // noValidHostsFound. Example: a pool with one disconnected host reports
      // "pool.hostNotConnected", while two hosts both in maintenance report
      // "pool.noValidHostsFound".
      if (hostsData.length > 1 || TYPE_CLUSTER.equals(type)) {
         if (result.error != null) {
            result.error = new Exception(VmStringUtil.getString(VALIDATION_ERROR_DOMAIN + type + ".noValidHostsFound"));
         }
      }

      return result;
   }

   /**
    * Keep the current resource pool if and only if all of the VMs are in the same
    * compute resource as the target host.
    *
    * @param sourceVmData VMs information.
    * @param targetHostData Target host being checked.
    * @return true if and only if all of the VMs are in the target host's compute resource,
    * and false otherwise.
    */
   private static boolean shouldKeepResourcePool(Collection<VmCheckData> sourceVmData,
                                                 HostCheckExtendedData targetHostData) {
      // A missing host, a host with no parent, or an empty VM list means the pool is not kept, so
      // the privilege check runs.
      if (targetHostData == null || targetHostData.computeResource == null || sourceVmData.isEmpty()) {
         return false;
      }
      for (VmCheckData vmData : sourceVmData) {
         // A VM whose cluster is null also forces the privilege check.
         if (vmData.cluster == null || !vmData.cluster.equals(targetHostData.computeResource)) {
            return false;
         }
      }

      return true;
   }

   /**
    * A null connectionState is read as no read access to the host, and the host passes with no
    * error. Otherwise the checks run in order: connected, not in maintenance, not changing
    * maintenance state, and for cross-vCenter moves a 6.x or later version. The first failure
    * returns its type-specific key.
    */
   private static ValidationResult checkSingleHostAvailable(HostCheckData singleHostData, String type, boolean isXvcMigration) {
      ValidationResult result = new ValidationResult();

      boolean isReadPermissionOnHost = (singleHostData.connectionState != null);
      if (!isReadPermissionOnHost) {
         return result;
      }

      boolean isHostConnected = HostSystem.ConnectionState.connected.equals(singleHostData.connectionState);
      if (!isHostConnected) {
         result.error = new Exception(VmStringUtil.getString(VALIDATION_ERROR_DOMAIN + type + ".hostNotConnected"));
         return result;
      }

      boolean isHostInMaintenanceMode = singleHostData.inMaintenanceMode;
      if (isHostInMaintenanceMode) {
         result.error =
            new Exception(VmStringUtil.getString(VALIDATION_ERROR_DOMAIN + type + ".hostInMaintenance"));
         return result;
      }
      
      List<String> disabledMethods = Arrays.asList(singleHostData.disabledMethods);
      // A host is treated as in transition only when both maintenance tasks are disabled, not just
      // one.
      boolean isHostInTransition = disabledMethods.contains(ENTER_MAINTENANCE_MODE_TASK)
               && disabledMethods.contains(EXIT_MAINTENANCE_MODE_TASK);
      if (isHostInTransition) {
         result.error =
            new Exception(VmStringUtil.getString(VALIDATION_ERROR_DOMAIN + type + ".hostInTransition"));
         return result;
      }

      // The version test applies only to cross-vCenter migrations; local moves accept any version.
      if (isXvcMigration) {
         boolean isHostXcvCapable = isEsx6OrLater(singleHostData);
         if (!isHostXcvCapable) {
            result.error = new Exception(VmStringUtil.getString(VALIDATION_ERROR_DOMAIN + type + ".hostNotXvcCapable"));
            return result;
         }
      }

      return result;
   }

   /**
    * Reads the major number before the first dot: "6.7.0" gives 6 > 5, so true, and "5.5.0" gives
    * false. A null version is false and the literal "e.x.p" is accepted. A major part that is not
    * a number throws NumberFormatException, which is not caught here.
    */
   private static boolean isEsx6OrLater(HostCheckData singleHostData) {
      String version = singleHostData.version;
      if (version == null) {
         return false;
      }
      // Explicit check for ESX version "e.x.p"
      if ("e.x.p".equals(version)) {
         return true;
      }
      String[] digits = version.split("\\.");
      return digits.length > 0 && (Integer.parseInt(digits[0]) > 5);
   }

   /**
    * Requires Resource.AssignVMToPool on the given pool or vApp. If it is missing, the error is
    * the type's noPermissionOnRP message. If the privilege lookup throws, that exception itself
    * becomes the result's error instead of propagating.
    */
   private ValidationResult checkPermissionAssignToPool(
         ManagedObjectReference resourcePool, String type) {
      ValidationResult result = new ValidationResult();

      try {
         boolean hasPrivileges = _vmPrivilegeUtil.hasPrivileges(
               resourcePool, "Resource.AssignVMToPool");
         if (!hasPrivileges) {
            result.error = new Exception(
                  VmStringUtil.getString(
                     VALIDATION_ERROR_DOMAIN + type + ".noPermissionOnRP"));
         }
      } catch (Exception ex) {
         result.error = ex;
      }
      return result;
   }

   /**
    * Per-host properties fetched from HostSystem and used by the availability checks.
    * connectionState doubles as a probe for read access.
    */
   @QueryBinding("HostSystem")
   static class HostCheckData {
      @Property("HostSystem/config/product/version")
      public String version;

      @Property("HostSystem/disabledMethod")
      public String[] disabledMethods;

      @Property("HostSystem/runtime/connectionState")
      public HostSystem.ConnectionState connectionState;

      @Property("HostSystem/runtime/inMaintenanceMode")
      public boolean inMaintenanceMode;
      
      @Property("HostSystem/name")
      public String name;
   }

   /**
    * Adds the host's parent compute resource and, through the parent relationship, that resource's
    * root resource pool.
    */
   @QueryBinding("HostSystem")
   static class HostCheckExtendedData extends HostCheckData {
      @Relationship("HostSystem/parent")
      @Property("AnyComputeResource/resourcePool")
      public ManagedObjectReference resourcePool;

      @Property("HostSystem/parent")
      public ManagedObjectReference computeResource;
   }

   /**
    * Each VM's cluster, compared with the target host's parent to decide whether the pool is kept.
    */
   @QueryBinding("VirtualMachine")
   public static class VmCheckData {
      @Property("VirtualMachine/cluster")
      public ManagedObjectReference cluster;
   }

   /**
    * The cluster's DRS flag, its root pool, and nested host data for every host in the cluster.
    */
   @QueryBinding("ClusterComputeResource")
   static class ClusterCheckData {
      @Property("ClusterComputeResource/configurationEx/drsConfig/enabled")
      public boolean drsEnabled;

      @Property("ClusterComputeResource/resourcePool")
      public ManagedObjectReference resourcePool;

      @Relationship("ClusterComputeResource/host")
      @NestedQueryBinding
      public HostCheckData[] hostsData;
   }

   /**
    * The owner's DRS flag and name are read through the owner relationship, and the hosts come
    * from allHosts, so nested pools report the owner's hosts.
    */
   @QueryBinding("ResourcePool")
   static class ResourcePoolCheckData implements IRpCheckData {
      @Relationship("ResourcePool/owner")
      @Property("AnyComputeResource/configurationEx/drsConfig/enabled")
      public boolean isInDrsEnabledCluster;

      @Relationship("ResourcePool/owner")
      @Property("AnyComputeResource/name")
      public String ownerName;

      @Property("ResourcePool/owner")
      public ManagedObjectReference ownerRef;

      @Relationship("ResourcePool/allHosts")
      @NestedQueryBinding
      public HostCheckData[] hostsData;

      @Override
      public boolean getIsInDrsEnabledCluster() {
         return isInDrsEnabledCluster;
      }

      @Override
      public String getOwnerName() {
         return ownerName;
      }

      @Override
      public ManagedObjectReference getOwnerRef() {
         return ownerRef;
      }

      @Override
      public HostCheckData[] getHostCheckData() {
         return hostsData;
      }
   }

   /**
    * Same shape as ResourcePoolCheckData, bound to VirtualApp, so vApps can reuse the pool logic.
    */
   @QueryBinding("VirtualApp")
   static class VAppCheckData implements IRpCheckData {
      @Relationship("VirtualApp/owner")
      @Property("AnyComputeResource/configurationEx/drsConfig/enabled")
      public boolean isInDrsEnabledCluster;
      
      @Relationship("VirtualApp/owner")
      @Property("AnyComputeResource/name")
      public String ownerName;
      
      @Property("VirtualApp/owner")
      public ManagedObjectReference ownerRef;

      @Override
      public boolean getIsInDrsEnabledCluster() {
         return isInDrsEnabledCluster;
      }
      
      @Relationship("VirtualApp/allHosts")
      @NestedQueryBinding
      public HostCheckData[] hostsData;

      @Override
      public String getOwnerName() {
         return ownerName;
      }

      @Override
      public ManagedObjectReference getOwnerRef() {
         return ownerRef;
      }

      @Override
      public HostCheckData[] getHostCheckData() {
         return hostsData;
      }
   }

   /**
    * A common read view over pool and vApp data, used by fetchAdditionalResourcePoolData.
    */
   interface IRpCheckData {
      public boolean getIsInDrsEnabledCluster();
      public ManagedObjectReference getOwnerRef();
      public String getOwnerName();
      public HostCheckData[] getHostCheckData();
   }
}
