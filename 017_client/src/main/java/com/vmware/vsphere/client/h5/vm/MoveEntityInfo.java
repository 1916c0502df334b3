package com.vmware.vsphere.client.h5.vm;

import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vim.VirtualApp;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.h5.vm.model.VmMoveEntityData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Pairs a VM being moved with where it currently sits and the move target. The constructor leaves
 * the four privilege arrays null.
 */
public class MoveEntityInfo {
   public ManagedObjectReference moveEntity;

   public ManagedObjectReference hostedObject;

   public ManagedObjectReference hostedVmFolder;

   public ManagedObjectReference destinationObject;

   public String[] moveEntityPrivileges;
   public String[] hostedObjectPrivileges;
   public String[] hostedVmFolderPrivileges;
   public String[] destinationObjectPrivileges;

   public MoveEntityInfo(ManagedObjectReference moveEntity, ManagedObjectReference hostedObject,
         ManagedObjectReference hostedVmFolder, ManagedObjectReference destinationObject) {
      this.moveEntity = moveEntity;
      this.hostedObject = hostedObject;
      this.hostedVmFolder = hostedVmFolder;
      this.destinationObject = destinationObject;
   }

   /**
    * True only when both the entity and the destination are set, and the destination is not the
    * entity itself, its hosted VM folder or its hosted object. This rejects moving a VM to where
    * it already is. A null folder or hosted object skips that comparison.
    */
   public boolean isValid() {
      if (moveEntity != null && destinationObject != null) {
         return moveEntity.equals(destinationObject) == false
               && (hostedVmFolder == null || hostedVmFolder.equals(destinationObject) == false)
               && (hostedObject == null || hostedObject.equals(destinationObject) == false);
      } else {
         return false;
      }
   }

   // Builds a MoveEntityInfo for each VM in the selection and keeps only the valid ones.
   public static List<MoveEntityInfo> buildMoveEntityInfo(Collection<VmMoveEntityData> moveEntitiesData,
         ManagedObjectReference target) {
      List<MoveEntityInfo> moveEntities = new ArrayList<MoveEntityInfo>();
      // A null collection throws. Entries failing isValid are dropped, so the result may be
      // shorter than the input or empty.
      for (VmMoveEntityData moveEntityData : moveEntitiesData) {
         ManagedObjectReference hostedVmFolder = getHostedVmFolder(moveEntityData.vmFolders,
               moveEntityData.datacenter);
         ManagedObjectReference hostedObject = getVmHostedObject(moveEntityData);
         MoveEntityInfo moveEntity = new MoveEntityInfo(moveEntityData.vmRef, hostedObject, hostedVmFolder, target);
         if (moveEntity.isValid()) {
            moveEntities.add(moveEntity);
         }
      }

      return moveEntities;
   }

   private static ManagedObjectReference getHostedVmFolder(ManagedObjectReference[] vmFolders,
         ManagedObjectReference datacenter) {
      // Without VM folders there is no hosted VM folder.
      if (vmFolders == null) {
         return null;
      }

      // If the VM is hosted in a datacenter's VM folder, the vmHosted folder
      // will be the datacenter, otherwise it's a folder who's parent is a folder.
      if (1 == vmFolders.length) {
         return datacenter;
      } else {
         return vmFolders[0];
      }
   }

   private static ManagedObjectReference getVmHostedObject(VmMoveEntityData moveEntityData) {
      // If the VM resides in a vApp, the vmHosted object will be that vApp.
      if (ManagedObjectUtil.isOfType(moveEntityData.resourcePool, VirtualApp.class)) {
         return moveEntityData.resourcePool;
      }

      // If the VM is in the root resource pool of a cluster, the vmHostedObject will
      // be that cluster.
      if (ManagedObjectUtil.isOfType(moveEntityData.rpParent, ClusterComputeResource.class)) {
         return moveEntityData.rpParent;
      }

      // If the VM is in a nested resource pool or an standalone vApp, then the vmHostedObject
      // will be the parent RP or VApp respectively.
      else if (ManagedObjectUtil.isOfType(moveEntityData.rpParent, ResourcePool.class)
            || ManagedObjectUtil.isOfType(moveEntityData.rpParent, VirtualApp.class)) {
         return moveEntityData.resourcePool;
      }

      // If the VM is in the root resource pool of a standalone host, then the vmHostedObject
      // will be the Host.
      else if (ManagedObjectUtil.isOfType(moveEntityData.rpParent, ComputeResource.class)) {
         return moveEntityData.parentHost;
      } else {
         return moveEntityData.resourcePool;
      }
   }
}
