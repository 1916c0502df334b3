// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.cluster;

import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Holds a VM reference plus source and destination references.
 */
public class DrsMigration extends DynamicData {
   public ManagedObjectReference vm;
   public ManagedObjectReference source;
   public ManagedObjectReference destination;

   public ManagedObjectReference getVm() {
      return vm;
   }

   public ManagedObjectReference getSource() {
      return source;
   }

   public ManagedObjectReference getDestination() {
      return destination;
   }
}
