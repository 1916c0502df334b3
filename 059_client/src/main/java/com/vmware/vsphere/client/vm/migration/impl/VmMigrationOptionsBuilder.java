package com.vmware.vsphere.client.vm.migration.impl;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.vm.migration.MigrationReasonCode;
import com.vmware.vsphere.client.vm.migration.MigrationType;
import com.vmware.vsphere.client.vm.migration.VmMigrationAvailabililityOptions;
import com.vmware.vsphere.client.vm.migration.VmMigrationOptions;

import java.util.ArrayList;

/**
 * Class for building {@link VmMigrationOptions}. All migration types start out
 * available and can be disabled with a reason.
 */
class VmMigrationOptionsBuilder {
   private final VmMigrationOptions _options = new VmMigrationOptions();

   /**
    * Always exactly three slots, in the order host, datastore, hostAndDatastore. Only these types
    * can be found later.
    */
   VmMigrationOptionsBuilder(ManagedObjectReference vm) {
      _options.vm = vm;

      // Create the container for all the possible migration option objects
      _options.migrationAvailabilityOptions = new VmMigrationAvailabililityOptions[3];

      // Initialize the existing options
      _options.migrationAvailabilityOptions[0] =
         newOption(MigrationType.host);
      _options.migrationAvailabilityOptions[1] =
         newOption(MigrationType.datastore);
      _options.migrationAvailabilityOptions[2] =
         newOption(MigrationType.hostAndDatastore);
   }

   /**
    * Marks the type unavailable and appends the reason. Disabling the same type again adds another
    * reason, duplicates included. Nothing here sets an option back to available.
    */
   public void disableOption(MigrationType type, MigrationReasonCode reason) {
      VmMigrationAvailabililityOptions option = getOptionFor(type);

      option.available = false;

      ArrayList<MigrationReasonCode> reasons = new ArrayList<>();
      if (option.reasons != null && option.reasons.length > 0) {
         for (MigrationReasonCode existingReason : option.reasons) {
            reasons.add(existingReason);
         }
      }
      reasons.add(reason);


      // A fresh array replaces option.reasons on every call. The previous array is never changed
      // in place.
      option.reasons = reasons.toArray(new MigrationReasonCode[0]);
   }

   /**
    * Returns the {@link VmMigrationOptions} held by this builder. Every call
    * returns the same instance.
    */
   public VmMigrationOptions build() {
      return _options;
   }

   private static VmMigrationAvailabililityOptions newOption(MigrationType type) {
      VmMigrationAvailabililityOptions option = new VmMigrationAvailabililityOptions();

      option.type = type;
      // Available until disabled via disableOption
      option.available = true;

      return option;
   }

   /**
    * Linear scan over the three slots. Returns null for a type the constructor did not create.
    */
   private VmMigrationAvailabililityOptions getOptionFor(MigrationType type) {
      for (VmMigrationAvailabililityOptions availabilityOption :
            _options.migrationAvailabilityOptions) {
         if (availabilityOption.type == type) {
            return availabilityOption;
         }
      }

      return null;
   }
}
