package com.vmware.vsphere.client.vm.migration;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

/**
 * Pairs an entity with its LocationSpec
 */
@Dto
public class LocationSpecPair {
   public ManagedObjectReference entity;

   /**
    * Target location and settings to apply when migrating the paired entity.
    */
   public LocationSpec spec;
}
