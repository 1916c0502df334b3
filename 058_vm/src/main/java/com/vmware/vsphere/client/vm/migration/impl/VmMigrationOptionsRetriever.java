/*
 * Works out, for each VM in a given array, which migration types stay allowed and which are
 * disabled, with a reason code for each disabled one. getVmMigrationOptions first loads every
 * needed property in batched queries into a PropertyTable. It then runs the power-state,
 * fault-tolerance and privilege checks against one VmMigrationOptionsBuilder per VM. The checks
 * read only from that table, so retrieveProperties must run first; the table is rebuilt on every
 * call. The returned array keeps the order of the input VMs.
 */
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class VmMigrationOptionsRetriever {

   private static final String PROPERTY_VM_RUNTIME = "runtime";
   private static final String PROPERTY_VM_FT_ROLE = "ftRole";
   private static final String PROPERTY_VM_FT_TYPE = "config.flags.faultToleranceType";
   private static final String PROPERTY_HOST_IN_MM = "runtime.inMaintenanceMode";
   /**
    * The privilege set is chosen by power state: a powered-on VM needs hot migrate and any other
    * state needs cold migrate.
    */
   private static final String[] PRIVILEGES_RESOURCE_HOTMIGRATE = new String[] {"Resource.HotMigrate"};
   private static final String[] PRIVILEGES_RESOURCE_COLDMIGRATE = new String[] {"Resource.ColdMigrate"};
   private static final Log _logger = LogFactory.getLog(VmMigrationOptionsRetriever.class);

   private final QueryExecutor _queryExecutor;
   private final ManagedObjectReference[] _vms;
   /**
    * Null until getVmMigrationOptions runs; it is replaced with a fresh table on each call, so
    * results from an earlier call never leak into a later one.
    */
   private PropertyTable _propertyTable;

   public VmMigrationOptionsRetriever(
         QueryExecutor queryExecutor,
         ManagedObjectReference[] vms) {
      _queryExecutor = queryExecutor;
      _vms = vms;
   }

   public VmMigrationOptions[] getVmMigrationOptions() throws Exception {
      retrieveProperties();

      // Slot i holds the options for _vms[i], so callers can match results to input by index.
      VmMigrationOptions[] allVmMigrationOptions = new VmMigrationOptions[_vms.length];
      for (int i = 0; i < _vms.length; i++) {
         ManagedObjectReference vm = _vms[i];
         VmMigrationOptionsBuilder optionsBuilder = new VmMigrationOptionsBuilder(vm);

         // All three checks disable options on the same builder, so one migration type can collect
         // reasons from more than one check.
         applyPowerStateConstraints(vm, optionsBuilder);
         applyFtConstraints(vm, optionsBuilder);
         applyPrivilegeConstraints(vm, optionsBuilder);

         allVmMigrationOptions[i] = optionsBuilder.build();
      }

      return allVmMigrationOptions;
   }

   private void retrieveProperties() throws Exception {
      _propertyTable = new PropertyTable();

      // One batched query covers all VMs and four properties; grantedPrivileges is read later by
      // applyPrivilegeConstraints.
      PropertyValue[] vmProps = _queryExecutor.getProperties(_vms, new String[] {
            PROPERTY_VM_RUNTIME,
            PROPERTY_VM_FT_ROLE,
            PROPERTY_VM_FT_TYPE,
            "grantedPrivileges"});

      for (PropertyValue p : vmProps) {
         assert p.resourceObject instanceof ManagedObjectReference;
         // Null values go in as well; PropertyTable swaps them for a sentinel, because Guava
         // tables reject null values.
         _propertyTable.put((ManagedObjectReference) p.resourceObject, p.propertyName, p.value);
      }

      // The maintenance mode of the host is needed only for VMs that are not powered on
      HashSet<ManagedObjectReference> hostSet = new HashSet<ManagedObjectReference>();
      for (ManagedObjectReference vm : _vms) {
         RuntimeInfo vmRuntimeInfo = _propertyTable.get(vm, PROPERTY_VM_RUNTIME);
         if (vmRuntimeInfo.powerState != VirtualMachine.PowerState.poweredOn) {
            hostSet.add(vmRuntimeInfo.host);
         }
      }

      // When every VM is powered on there is no host to ask about, and the second query is
      // skipped.
      if (!hostSet.isEmpty()) {
         ManagedObjectReference[] hostsForNonPoweredOnVms = hostSet.toArray(
               new ManagedObjectReference[hostSet.size()]);
         PropertyValue[] hostProps = _queryExecutor.getProperty(
               hostsForNonPoweredOnVms,
               PROPERTY_HOST_IN_MM);
         for (PropertyValue p : hostProps) {
            assert p.resourceObject instanceof ManagedObjectReference;
            _propertyTable.put((ManagedObjectReference) p.resourceObject, p.propertyName, p.value);
         }
      }
   }

   private void applyPowerStateConstraints(ManagedObjectReference vm,
         VmMigrationOptionsBuilder optionsBuilder) {
      RuntimeInfo vmRuntimeInfo = _propertyTable.get(vm, PROPERTY_VM_RUNTIME);
      if (vmRuntimeInfo.powerState != VirtualMachine.PowerState.poweredOn) {
         // Only non-powered-on VMs reach this lookup, which matches the hosts gathered in
         // retrieveProperties; a missing host value would fail when the null is unboxed.
         boolean vmHostInMaintenanceMode = (Boolean) _propertyTable.get(vmRuntimeInfo.host,
               PROPERTY_HOST_IN_MM);
         if (vmHostInMaintenanceMode) {
            // A host in maintenance mode blocks only datastore and hostAndDatastore moves; the
            // host-only migration option is left as it is.
            optionsBuilder.disableOption(MigrationType.datastore,
                  MigrationReasonCode.hostInMaintenance);
            optionsBuilder.disableOption(MigrationType.hostAndDatastore,
                  MigrationReasonCode.hostInMaintenance);
         }
      }
   }

   private void applyPrivilegeConstraints(ManagedObjectReference vm,
         VmMigrationOptionsBuilder optionsBuilder) {
      RuntimeInfo runtimeInfo = _propertyTable.get(vm, PROPERTY_VM_RUNTIME);
      // For example, a powered-off VM is checked against Resource.ColdMigrate, and a powered-on
      // one against Resource.HotMigrate.
      String[] requiredPrivileges =
            runtimeInfo.powerState == VirtualMachine.PowerState.poweredOn ?
                  PRIVILEGES_RESOURCE_HOTMIGRATE : PRIVILEGES_RESOURCE_COLDMIGRATE;
      String[] grantedPrivileges = _propertyTable.get(vm, "grantedPrivileges");

      boolean hasResourceMigratePrivilege =
            AuthorizationUtil.isPrivilegeGranted(requiredPrivileges, grantedPrivileges);
      // Without the required privilege, all three migration types are disabled with the
      // noPrivilege reason.
      if (!hasResourceMigratePrivilege) {
         optionsBuilder.disableOption(MigrationType.host, MigrationReasonCode.noPrivilege);
         optionsBuilder.disableOption(MigrationType.datastore, MigrationReasonCode.noPrivilege);
         optionsBuilder.disableOption(MigrationType.hostAndDatastore, MigrationReasonCode.noPrivilege);
      }
   }

   private void applyFtConstraints(ManagedObjectReference vm,
         VmMigrationOptionsBuilder optionsBuilder) {
      RuntimeInfo runtimeInfo = _propertyTable.get(vm, PROPERTY_VM_RUNTIME);
      // The checks run in a fixed order, and each one that applies returns early: not configured,
      // checkpointing FT, missing role, secondary VM, and last the primary's state.
      if (runtimeInfo.faultToleranceState == VirtualMachine.FaultToleranceState.notConfigured) {
         return;
      }

      String ftTypeValue = _propertyTable.get(vm, PROPERTY_VM_FT_TYPE);
      boolean isCptFt = isCptFt(ftTypeValue);
      if (isCptFt) {
         optionsBuilder.disableOption(MigrationType.datastore, MigrationReasonCode.smpFt);
         optionsBuilder.disableOption(MigrationType.hostAndDatastore, MigrationReasonCode.smpFt);
         return;
      }

      Integer ftRoleBoxed = _propertyTable.get(vm, PROPERTY_VM_FT_ROLE);
      // A configured VM that is not checkpointing FT is expected to have a role; without one the
      // error is logged and its options are left unchanged.
      if (ftRoleBoxed == null) {
         _logger.error("VM " + vm + " is marked as RR-FT, but has no ftRole");
         return;
      }

      int ftRole = ftRoleBoxed.intValue();
      boolean isSecondaryVM = Util.isSecondaryVm(ftRole);
      if (isSecondaryVM) {
         optionsBuilder.disableOption(MigrationType.datastore, MigrationReasonCode.ftSecondary);
         optionsBuilder.disableOption(MigrationType.hostAndDatastore, MigrationReasonCode.ftSecondary);
         return;
      }

      boolean isPrimaryVMPoweredOnAndFTNotDisabled =
            Util.isPrimaryVmPoweredOnAndFTNotDisabled(runtimeInfo, ftRole);
      if (isPrimaryVMPoweredOnAndFTNotDisabled) {
         optionsBuilder.disableOption(MigrationType.datastore,
               MigrationReasonCode.ftPrimaryNotInCorrectState);
         optionsBuilder.disableOption(MigrationType.hostAndDatastore,
               MigrationReasonCode.ftPrimaryNotInCorrectState);
      }
   }

   /**
    * Null logs a warning and counts as not checkpointing; any other value is turned into the enum
    * by name and compared with checkpointing.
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
    * Maps an owner (VM or host) and a property name to a value. Stored nulls and absent entries
    * both come back from get as null. Because get uses an unchecked generic cast, the type the
    * caller assigns to must match the stored value's real class, or the assignment throws a
    * ClassCastException.
    */
   private static final class PropertyTable {
      private final Object SENTINEL = new Object();
      private final Table<ManagedObjectReference, String, Object> _properties =
            HashBasedTable.create();

      @SuppressWarnings("unchecked")
      <C> C get(ManagedObjectReference owner, String propertyName) {
         Object result = _properties.get(owner, propertyName);
         return result != SENTINEL ? (C) result : null;
      }

      void put(ManagedObjectReference owner, String propertyName, Object value) {
         Object valueToPut = value != null ? value : SENTINEL;
         _properties.put(owner, propertyName, valueToPut);
      }
   }
}
