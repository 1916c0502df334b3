/*
 * VirtualMachine query model that finds, for a virtual disk key, the disk's label and the
 * datastore that backs its file. On first use, the bound disks and datastores are indexed into two
 * maps. getVmdkDatastoreData and getVmdkName then look disks up by key in those maps. The
 * datastore map is keyed by each datastore's provider reference, and the disk's file-backing
 * datastore reference is matched against it.
 */
package com.vmware.vsphere.client.dscluster.model;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.drs.model.DatastoreNameData;
import com.vmware.vsphere.client.drs.model.IdentifiableModelImpl;
import com.vmware.vsphere.client.drs.model.TargetNameData;

import java.util.HashMap;
import java.util.Map;

@QueryBinding("VirtualMachine")
public class SdrsFaultVmData extends IdentifiableModelImpl
      implements TargetNameData {
   @Property("VirtualMachine/name")
   private String name;

   // Disk related data.
   @Property("VirtualMachine/virtualDisks")
   private VirtualDisk[] virtualDisks;

   @NestedQueryBinding
   @Relationship("VirtualMachine/datastore")
   private DatastoreNameData[] datastores;

   /**
    * Built once on the first lookup and never rebuilt, so later changes to virtualDisks are not
    * seen.
    */
   private Map<Integer, VirtualDisk> virtualDisksById;

   private Map<ManagedObjectReference, DatastoreNameData> datastoresByUid;

   @Override
   public String getName() {
      return name;
   }

   private Map<Integer, VirtualDisk> getVirtualDisksById() {
      // Requires virtualDisks to be set before the first lookup; if two disks share a key, the
      // later one wins.
      if (virtualDisksById == null) {
         virtualDisksById = new HashMap<Integer, VirtualDisk>();
         for (VirtualDisk virtualDisk : virtualDisks) {
            virtualDisksById.put(virtualDisk.getKey(), virtualDisk);
         }
      }
      return virtualDisksById;
   }

   private Map<ManagedObjectReference, DatastoreNameData> getDatastoresByUid() {
      if (datastoresByUid == null) {
         datastoresByUid =
               new HashMap<ManagedObjectReference, DatastoreNameData>();
         for (DatastoreNameData datastore : datastores) {
            // Datastores whose provider is not a ManagedObjectReference are left out, so no disk
            // can ever resolve to them.
            if (datastore.getProvider() instanceof ManagedObjectReference) {
               datastoresByUid.put(
                     (ManagedObjectReference) datastore.getProvider(),
                     datastore);
            }
         }
      }
      return datastoresByUid;
   }

   public DatastoreNameData getVmdkDatastoreData(int diskId) {
      VirtualDisk vDisk = getVirtualDisksById().get(diskId);
      // Only file-backed disks carry a datastore reference; the cast to Object lets the instanceof
      // test compile across the backing type. The result is null for an unknown key, a backing
      // that is not file-backed, a missing datastore, or a datastore absent from this VM's list.
      if (vDisk != null && vDisk.getBacking() != null
            && ((Object) vDisk.getBacking() instanceof VirtualDevice.FileBackingInfo)) {
         VirtualDevice.FileBackingInfo vDiskFileBack =
               (VirtualDevice.FileBackingInfo) (Object) vDisk.getBacking();
         if (vDiskFileBack != null && vDiskFileBack.getDatastore() != null) {
            ManagedObjectReference dsRef = vDiskFileBack.getDatastore();
            return getDatastoresByUid().get(dsRef);
         }
      }
      return null;
   }
   
   /**
    * Returns the disk's device label, or null when the key is unknown or the disk has no device
    * info or label.
    */
   public String getVmdkName(int diskId) {
      String vmdkName = null;
      VirtualDisk vDisk = getVirtualDisksById().get(diskId);
      if (vDisk != null && vDisk.getDeviceInfo() != null
            && vDisk.getDeviceInfo().getLabel() != null) {
         vmdkName = vDisk.getDeviceInfo().getLabel();
      }
      return vmdkName;
   }
}
