package com.vmware.vsphere.client.h5.vm.model;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

import java.util.ArrayList;
import java.util.List;

/**
 * Used for precaching data before showing the move and migrate wizards.
 */
@Dto
public class MigrateOrMoveValidationData {
   /**
    * VMs for which move is performed
    */
   public List<ManagedObjectReference> moveVms;

   /**
    * Selected target for the move wizard. Can be target host, compute resource, vApp, folder, data
    * center or resource pool
    */
   public ManagedObjectReference moveTarget;

   /**
    * VMs for which migration is performed
    */
   public List<ManagedObjectReference> migrateVms;

   /**
    * Selected target for the migration wizard. Can be target host, compute resource or vApp
    */
   public ManagedObjectReference migrateTarget;

   /**
    * Both VM lists start empty rather than null, so callers can add VMs without a null check. The
    * two target references stay null until assigned.
    */
   public MigrateOrMoveValidationData() {
      moveVms = new ArrayList<ManagedObjectReference>();
      migrateVms = new ArrayList<ManagedObjectReference>();
   }
}
