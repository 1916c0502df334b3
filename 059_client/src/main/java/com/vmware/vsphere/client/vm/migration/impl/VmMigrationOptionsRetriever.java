package com.vmware.vsphere.client.vm.migration.impl;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.RuntimeInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.vim.security.AuthorizationUtil;
import com.vmware.vsphere.client.vm.migration.MigrationReasonCode;
import com.vmware.vsphere.client.vm.migration.MigrationType;
import com.vmware.vsphere.client.vm.migration.VmMigrationOptions;
import com.vmware.vsphere.client.vm.util.Util;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Facilitates the retrieval of the VmMigrationOptionsProperty of a VirtualMachine, see VmMigrationOptions.
 * 
 */
class VmMigrationOptionsRetriever {

   private static final String PROPERTY_VM_RUNTIME = "runtime";

   private static final String PROPERTY_VM_FT_ROLE = "ftRole";

   private static final String PROPERTY_VM_FT_TYPE = "config.flags.faultToleranceType";

   private static final String PROPERTY_HOST_IN_MM = "runtime.inMaintenanceMode";

   private static final String[] PRIVILEGES_RESOURCE_HOTMIGRATE = new String[] {"Resource.HotMigrate"};
   private static final String[] PRIVILEGES_RESOURCE_COLDMIGRATE = new String[] {"Resource.ColdMigrate"};

   private static final Log _logger = LogFactory.getLog(VmMigrationOptionsRetriever.class);

   private final QueryExecutor _queryExecutor;
   private final ManagedObjectReference[] _vms;
   private PropertyTable _propertyTable;

   public VmMigrationOptionsRetriever(QueryExecutor queryExecutor, ManagedObjectReference[] vms) {
      _queryExecutor = queryExecutor;
      _vms = vms;
   }

   /**
    * The returned array parallels _vms: index i holds the options for _vms[i]. Each constraint
    * step reads only the table filled by retrieveProperties, so that call must come first.
    */
   public VmMigrationOptions[] getVmMigrationOptions() throws Exception {
      retrieveProperties();

      VmMigrationOptions[] allVmMigrationOptions = new VmMigrationOptions[_vms.length];

      for (int i = 0; i < _vms.length; i++) {

         ManagedObjectReference vm = _vms[i];
         VmMigrationOptionsBuilder optionsBuilder = new VmMigrationOptionsBuilder(vm);

         applyPowerStateConstraints(vm, optionsBuilder);

         applyFtConstraints(vm, optionsBuilder);

         applyPrivilegeConstraints(vm, optionsBuilder);

         allVmMigrationOptions[i] = optionsBuilder.build();
      }

      return allVmMigrationOptions;
   }

   /**
    * Retrieve all the properties that are required. Do this exactly once so individual
    * methods that evaluate specific constraints do not need to retrieve the properties themselves.
    * 
    * @throws Exception
    */
   private void retrieveProperties() throws Exception {
      _propertyTable = new PropertyTable();
      // A single bulk query for all VMs. grantedPrivileges is fetched here too, so the privilege
      // check needs no extra round trip.
      PropertyValue[] vmProps = _queryExecutor.getProperties(_vms, new String[] { PROPERTY_VM_RUNTIME,
            PROPERTY_VM_FT_ROLE, PROPERTY_VM_FT_TYPE, "grantedPrivileges" });

      for (PropertyValue p : vmProps) {
         // The assert runs only when assertions are enabled. Otherwise a non-reference
         // resourceObject fails at the cast with ClassCastException.
         assert p.resourceObject instanceof ManagedObjectReference;
         _propertyTable.put((ManagedObjectReference) p.resourceObject, p.propertyName, p.value);
      }

      // Fetch the maintenance mode state of the hosts of all non-powered on VMs at once.
      Set<ManagedObjectReference> hostSet = new HashSet<ManagedObjectReference>();
      // Every VM must have a runtime value in the table; a missing one gives a null RuntimeInfo
      // here.
      for (ManagedObjectReference vm : _vms) {
         RuntimeInfo vmRuntimeInfo = (RuntimeInfo) _propertyTable.get(vm, PROPERTY_VM_RUNTIME);
         // Suspended and powered-off VMs both count as not powered on.
         if (vmRuntimeInfo.powerState != VirtualMachine.PowerState.poweredOn) {
            // The set removes duplicates, so each host is queried once. For example, three
            // powered-off VMs on two hosts lead to a query for two hosts.
            hostSet.add(vmRuntimeInfo.host);
         }
      }

      // When every VM is powered on, the second query is skipped entirely.
      if (!hostSet.isEmpty()) {
         ManagedObjectReference[] hostsForNonPoweredOnVms = hostSet.toArray(new ManagedObjectReference[hostSet.size()]);
         PropertyValue[] hostProps = _queryExecutor.getProperty(hostsForNonPoweredOnVms, PROPERTY_HOST_IN_MM);

         for (PropertyValue p : hostProps) {
            assert p.resourceObject instanceof ManagedObjectReference;
            // Host rows go into the same table, keyed by host reference, under a column name the
            // VM rows do not use.
            _propertyTable.put((ManagedObjectReference) p.resourceObject, p.propertyName, p.value);
         }
      }
   }

   /**
    * Evaluates constraints based on the current power state of the VM.
    * - Disable datastore and hostAndDatastore migration for non-powered on VMs if the host is in Maintenance Mode.
    * @param vm
    * @param optionsBuilder
    */
   private void applyPowerStateConstraints(ManagedObjectReference vm, VmMigrationOptionsBuilder optionsBuilder) {
      RuntimeInfo vmRuntimeInfo = (RuntimeInfo) _propertyTable.get(vm, PROPERTY_VM_RUNTIME);

      if (vmRuntimeInfo.powerState != VirtualMachine.PowerState.poweredOn) {
         // A host with no entry and a host with a null value both read as null here, and both are
         // treated as not in maintenance mode.
         Boolean vmHostInMaintenanceMode = (Boolean) _propertyTable.get(vmRuntimeInfo.host, PROPERTY_HOST_IN_MM);
         if (vmHostInMaintenanceMode != null && vmHostInMaintenanceMode) {
            // Disable migration of powered off VM if host is in Maintenance Mode
            optionsBuilder.disableOption(MigrationType.datastore, MigrationReasonCode.hostInMaintenance);
            optionsBuilder.disableOption(MigrationType.hostAndDatastore, MigrationReasonCode.hostInMaintenance);
         }
      }
   }

   /**
    * Evaluates constraints related to the privileges the user has over the VM.
    * - Disable all migration options for this VM if the user does not have the
    *   required privilege (hot migrate for powered on VMs, cold migrate otherwise).
    * @param vm
    * @param optionsBuilder
    */
   private void applyPrivilegeConstraints(ManagedObjectReference vm, VmMigrationOptionsBuilder optionsBuilder) {

      // Powered on VMs require the hot migrate privilege, all others the cold migrate privilege.
      RuntimeInfo runtimeInfo = (RuntimeInfo) _propertyTable.get(vm, PROPERTY_VM_RUNTIME);
      // Suspended VMs are not poweredOn, so they need the cold migrate privilege.
      String[] requiredPrivileges =
            runtimeInfo.powerState == VirtualMachine.PowerState.poweredOn ? PRIVILEGES_RESOURCE_HOTMIGRATE
                  : PRIVILEGES_RESOURCE_COLDMIGRATE;

      String[] grantedPrivileges = (String[]) _propertyTable.get(vm, "grantedPrivileges");
      boolean hasResourceMigratePrivilege = AuthorizationUtil.isPrivilegeGranted(requiredPrivileges, grantedPrivileges);
      // Without the privilege, all three types are disabled, whatever the earlier steps already
      // disabled.
      if (!hasResourceMigratePrivilege) {

         // Disable all options
         optionsBuilder.disableOption(MigrationType.host, MigrationReasonCode.noPrivilege);
         optionsBuilder.disableOption(MigrationType.datastore, MigrationReasonCode.noPrivilege);
         optionsBuilder.disableOption(MigrationType.hostAndDatastore, MigrationReasonCode.noPrivilege);
      }
   }

   /**
    * Evaluates constraints placed by Fault Tolerance.
    * 
    * - FT not configured:
    *    Disable no migration option
    * 
    * - For CPT:
    *    Disable only datastore and hostAndDatastore migration
    * 
    * - For FT VMs other than CPT (i.e. RR_FT):
    *    - If secondary VM:
    *       Disable only datastore and hostAndDatastore migration
    *    - If primary VM and VM is powered on with FT not disabled:
    *       Disable only datastore and hostAndDatastore migration
    *    - Otherwise:
    *       Disable no migration option
    * @param vm
    * @param optionsBuilder
    */
   private void applyFtConstraints(ManagedObjectReference vm, VmMigrationOptionsBuilder optionsBuilder) {

      // FT not configured, no FT constraints apply
      RuntimeInfo runtimeInfo = (RuntimeInfo) _propertyTable.get(vm, PROPERTY_VM_RUNTIME);
      // VMs without FT configured skip every FT rule, including the ftRole lookup.
      if (runtimeInfo.faultToleranceState == VirtualMachine.FaultToleranceState.notConfigured) {
         return;
      }

      // Since FT appears to be enabled, check if it is CPT
      String ftTypeValue = (String) _propertyTable.get(vm, PROPERTY_VM_FT_TYPE);
      // A null FT type counts as not checkpointing, so the VM falls through to the ftRole checks
      // below.
      if (isCptFt(ftTypeValue)) {
         // FT is on and type = CPT
         optionsBuilder.disableOption(MigrationType.datastore, MigrationReasonCode.smpFt);
         optionsBuilder.disableOption(MigrationType.hostAndDatastore, MigrationReasonCode.smpFt);
         return;
      }

      // This is not CPT

      Integer ftRoleBoxed = (Integer) _propertyTable.get(vm, PROPERTY_VM_FT_ROLE);
      // A VM with no role gets no FT constraint; the only effect is the log entry.
      if (ftRoleBoxed == null) {
         _logger.error("VM " + vm + " is marked as RR-FT, but has no ftRole");
         return;
      }

      // Unboxing is safe only after the null check above.
      int ftRole = ftRoleBoxed;

      // If the fault tolerance role is secondary then this is a secondary VM
      boolean isSecondaryVM = Util.isSecondaryVm(ftRole);
      if (isSecondaryVM) {
         // FT is on and the VM is a secondary VM
         // Disable all migration options except host
         optionsBuilder.disableOption(MigrationType.datastore, MigrationReasonCode.ftSecondary);
         optionsBuilder.disableOption(MigrationType.hostAndDatastore, MigrationReasonCode.ftSecondary);
         return;
      }

      // Primary VM that is powered on with FT not disabled allows only host migration
      boolean isPrimaryVMPoweredOnAndFTNotDisabled = Util.isPrimaryVmPoweredOnAndFTNotDisabled(runtimeInfo, ftRole);
      // Each FT branch disables the same two types but gives its own reason code, so callers can
      // tell the cause apart.
      if (isPrimaryVMPoweredOnAndFTNotDisabled) {
         optionsBuilder.disableOption(MigrationType.datastore, MigrationReasonCode.ftPrimaryNotInCorrectState);
         optionsBuilder.disableOption(MigrationType.hostAndDatastore, MigrationReasonCode.ftPrimaryNotInCorrectState);
      }
   }

   /**
    * Checks whether the given fault tolerance type is checkpointing.
    * @param ftTypeValue
    * @return
    */
   private static final boolean isCptFt(String ftTypeValue) {
      if (ftTypeValue == null) {
         _logger.warn("Null VM fault tolerance type provided!");
         return false;
      }

      VirtualMachine.FaultToleranceType ftType = VirtualMachine.FaultToleranceType.valueOf(ftTypeValue);

      return VirtualMachine.FaultToleranceType.checkpointing.equals(ftType);
   }

   /**
    * Per-request cache keyed by (managed object, property name). A later put for the same cell
    * replaces the earlier value.
    */
   private static final class PropertyTable {
      /**
       * Nested-map-based storage for bulk fetch properties.
       */
      private final Object SENTINEL = new Object();
      private final Table<ManagedObjectReference, String, Object> _properties =
            HashBasedTable.create();

      @SuppressWarnings("unchecked")
      <C> C get(ManagedObjectReference owner, String propertyName) {
         Object result = _properties.get(owner, propertyName);
         // An absent cell and a stored null both come back as null; callers cannot tell them
         // apart.
         return (result != SENTINEL) ? (C) result : null;
      }

      void put(ManagedObjectReference owner, String propertyName, Object value) {
         // The table does not accept null values, so null is stored as the sentinel and mapped back to null in get.
         Object valueToPut = (value != null) ? value : SENTINEL;
         _properties.put(owner, propertyName, valueToPut);
      }
   }
}
