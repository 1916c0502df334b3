/*
 * Builds display data for resource reservation views. It turns the virtual disks of storage VMs
 * into list items that carry datastore names and share percentages. It also sets each VM's and
 * each resource pool's share percentage of the combined CPU or memory share total. The disk path
 * first builds a datastore lookup keyed by provider reference, then walks every VM's disks. The
 * share methods sum shares across both the VM and pool arrays first, so a VM and a pool are
 * measured against the same denominator. They change the passed objects in place and return the
 * same arrays.
 */
package com.vmware.vsphere.client.clusterui.util;

import com.vmware.vim.binding.vim.SharesInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.clusterui.model.monitor.reservation.DatastoreStorageVmData;
import com.vmware.vsphere.client.clusterui.model.monitor.reservation.ResourcePoolCpuReservationUsersData;
import com.vmware.vsphere.client.clusterui.model.monitor.reservation.ResourcePoolMemoryReservationUsersData;
import com.vmware.vsphere.client.clusterui.model.monitor.reservation.VirtualDiskListItemData;
import com.vmware.vsphere.client.clusterui.model.monitor.reservation.VmCpuReservationUsersData;
import com.vmware.vsphere.client.clusterui.model.monitor.reservation.VmMemoryReservationUsersData;
import com.vmware.vsphere.client.clusterui.model.monitor.reservation.VmStorageReservationUsersData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResourceReservationUtil {

   /**
    * Used in the CPU total when a resource pool's shares are 0: 4 * 1000 = 4000 is counted
    * instead.
    */
   private static final int RP_NUMBER_OF_CPUS = 4;
   /**
    * Per-CPU fallback for VMs with 0 CPU shares, so a 2-CPU VM adds 2 * 1000 = 2000 to the total.
    */
   private static final int CPU_FACTOR = 1000;

   public static VirtualDiskListItemData[] getVirtualDiskListItemDatas(
         DatastoreStorageVmData[] datastores,
         VmStorageReservationUsersData[] vms) {
      // The map is null when datastores is null, and then getStorageVmVirtualDisks adds no disk at
      // all.
      Map<ManagedObjectReference, DatastoreStorageVmData> datastoresByUid =
            getDatastoresByUid(datastores);
      return getStorageVmVirtualDisks(vms, datastoresByUid);
   }

   /**
    * Example: one VM with 2000 shares and one pool with 0 shares gives a total of 2000 + 4000 =
    * 6000, so the VM gets 33.33. Elements must be non-null because sharesInfo is read directly,
    * and a VM without sharesInfo keeps its old percentage.
    */
   public static VmCpuReservationUsersData[] getVmsCpuSharesValuePercentages(
         final VmCpuReservationUsersData[] vms,
         final ResourcePoolCpuReservationUsersData[] resourcePools) {

      // The total includes pool shares, so VM percentages alone need not sum to 100.
      long cpuOverallSharesInfoValues = getCpuOverallSharesInfoValues(vms, resourcePools);
      if (vms != null) {
         for (VmCpuReservationUsersData vm : vms) {
            if (vm.sharesInfo != null) {
               int currentCpuAllocationSharesValue = vm.sharesInfo.getShares();
               double currentPercentage = getSharesValuePercent(currentCpuAllocationSharesValue,
                     cpuOverallSharesInfoValues);
               vm.setSharesInfoValuePercent(currentPercentage);
            }
         }
      }
      return vms;
   }

   /**
    * The total is computed the same way as for VMs, so pool and VM percentages from one input pair
    * add up against one denominator.
    */
   public static ResourcePoolCpuReservationUsersData[] getRpsCpuSharesValuePercentages(
         final VmCpuReservationUsersData[] vms,
         final ResourcePoolCpuReservationUsersData[] resourcePools) {

      long cpuOverallSharesInfoValues = getCpuOverallSharesInfoValues(vms, resourcePools);
      if (resourcePools != null) {
         for (ResourcePoolCpuReservationUsersData rp : resourcePools) {
            if (rp.sharesInfo != null) {
               int currentSharesValue = rp.sharesInfo.getShares();
               double currentPercentage = getSharesValuePercent(currentSharesValue,
                     cpuOverallSharesInfoValues);
               rp.setSharesInfoValuePercent(currentPercentage);
            }
         }
      }
      return resourcePools;
   }

   /**
    * Memory totals have no zero-share fallback, so zero-share entries add nothing. Example: a VM
    * with 1280 and a pool with 3840 give a total of 5120, so the VM gets 25.0.
    */
   public static VmMemoryReservationUsersData[] getVmsMemorySharesValuePercentages(
         final VmMemoryReservationUsersData[] vms,
         final ResourcePoolMemoryReservationUsersData[] resourcePools) {

      long cpuOverallSharesInfoValues = getMemoryOverallSharesInfoValues(vms, resourcePools);
      if (vms != null) {
         for (VmMemoryReservationUsersData vm : vms) {
            if (vm.sharesInfo != null) {
               int currentCpuAllocationSharesValue = vm.sharesInfo.getShares();
               double currentPercentage = getSharesValuePercent(currentCpuAllocationSharesValue,
                     cpuOverallSharesInfoValues);
               vm.setSharesInfoValuePercent(currentPercentage);
            }
         }
      }
      return vms;
   }

   /**
    * Pools are measured against the same VM-plus-pool memory total. With the example above, the
    * pool gets 3840 / 5120 = 75.0.
    */
   public static ResourcePoolMemoryReservationUsersData[] getRpsMemorySharesValuePercentages(
         final VmMemoryReservationUsersData[] vms,
         final ResourcePoolMemoryReservationUsersData[] resourcePools) {

      long cpuOverallSharesInfoValues = getMemoryOverallSharesInfoValues(vms, resourcePools);
      if (resourcePools != null) {
         for (ResourcePoolMemoryReservationUsersData rp : resourcePools) {
            if (rp.sharesInfo != null) {
               int currentSharesValue = rp.sharesInfo.getShares();
               double currentPercentage = getSharesValuePercent(currentSharesValue,
                     cpuOverallSharesInfoValues);
               rp.setSharesInfoValuePercent(currentPercentage);
            }
         }
      }
      return resourcePools;
   }

   /**
    * Returns an empty array when vmData is null. Null VMs, null disk arrays and null disks are
    * skipped, and with a null datastore map every disk is skipped. Items keep VM order, then disk
    * order within each VM.
    */
   private static VirtualDiskListItemData[] getStorageVmVirtualDisks(
         VmStorageReservationUsersData[] vmData,
         Map<ManagedObjectReference, DatastoreStorageVmData> datastores) {

      if (vmData == null) {
         return new VirtualDiskListItemData[0];
      }

      List<VirtualDiskListItemData> result = new ArrayList<VirtualDiskListItemData>();

      for (VmStorageReservationUsersData vm : vmData) {

         if (vm != null && vm.virtualDisks != null) {

            for (VirtualDisk virtualDisk : vm.virtualDisks) {

               if (virtualDisk != null && datastores != null) {
                  VirtualDiskListItemData vd = getVirtualDiskInfoData(datastores, vm, virtualDisk);
                  result.add(vd);
               }
            }
         }
      }

      return result.toArray(new VirtualDiskListItemData[0]);
   }

   /**
    * Fills one list item from the VM and disk, leaving a field at its default when its source is
    * null.
    */
   private static VirtualDiskListItemData getVirtualDiskInfoData(
         Map<ManagedObjectReference, DatastoreStorageVmData> datastores,
         VmStorageReservationUsersData vm, VirtualDisk virtualDisk) {

      VirtualDiskListItemData vd = new VirtualDiskListItemData();

      VirtualDevice.FileBackingInfo backing = null;
      // Only file-backed disks yield a datastore reference. Otherwise datastoreMor stays null, no
      // map entry matches, and the name falls back to the not-available text below.
      if (virtualDisk.getBacking() instanceof VirtualDevice.FileBackingInfo) {
         backing = (VirtualDevice.FileBackingInfo) virtualDisk.getBacking();
      }
      SharesInfo shares = virtualDisk.shares;

      vd.vm = vm.getPrimaryVmRef();
      vd.vmName = vm.name;
      vd.vmPrimaryIcon = vm.primaryIconId;

      if (virtualDisk.getDeviceInfo() != null) {
         vd.label = virtualDisk.getDeviceInfo().getLabel();
      }

      if (virtualDisk.getStorageIOAllocation() != null) {
         vd.limit = virtualDisk.getStorageIOAllocation().getLimit();
      }

      if (backing != null) {
         vd.datastoreMor = backing.getDatastore();
      }

      if (shares != null) {
         vd.shares = shares.getShares();
         // The key ends with the enum constant name, so level high reads
         // "resourceReservation.shareLevel.high". The level must be non-null here.
         vd.shareLevel = Util.getLocalizedString("resourceReservation.shareLevel."
               + shares.getLevel().name());
         if (datastores.get(vd.datastoreMor) != null) {
            // Whole-number percent of the datastore's total shares: 500 of 2000 gives round(25.0)
            // = 25.
            vd.datastoreSharesPercentage =
                  Math.round((double)vd.shares / datastores.get(vd.datastoreMor).getTotalShares()
                        * 100);
         }
      }

      if (datastores.get(vd.datastoreMor) != null) {
         vd.datastoreName = datastores.get(vd.datastoreMor).name;
      }

      // Covers disks with no file backing and datastores that were filtered out of, or absent
      // from, the map.
      if (vd.datastoreName == null) {
         vd.datastoreName = Util.getLocalizedString("storage.notAvailable");
      }

      return vd;
   }

   /**
    * Only datastores with a non-null vms array and a ManagedObjectReference provider are indexed.
    * A later datastore with an equal provider replaces the earlier one. Returns null for null
    * input.
    */
   private static Map<ManagedObjectReference, DatastoreStorageVmData> getDatastoresByUid(
         DatastoreStorageVmData[] datastores) {
      if (datastores == null) {
         return null;
      }

      Map<ManagedObjectReference, DatastoreStorageVmData> datastoresByUid
         = new HashMap<ManagedObjectReference, DatastoreStorageVmData>();

      for (DatastoreStorageVmData datastore : datastores) {
         if (datastore != null
               && datastore.vms != null
               && datastore.getProvider() instanceof ManagedObjectReference) {

            datastoresByUid.put((ManagedObjectReference) datastore.getProvider(), datastore);
         }
      }

      return datastoresByUid;
   }

   /**
    * Memory share total across both arrays, counting only nonzero shares.
    */
   private static long getMemoryOverallSharesInfoValues(
         final VmMemoryReservationUsersData[] vms,
         final ResourcePoolMemoryReservationUsersData[] resourcePools) {
      long cpuOverallSharesInfoValues = getVmMemoryAllocationSharesInfoValueSum(vms)
            + getResourcePoolMemoryAllocationSharesInfoValueSum(resourcePools);
      return cpuOverallSharesInfoValues;
   }

   /**
    * CPU share total across both arrays, where zero shares are replaced by the fallback values.
    */
   private static long getCpuOverallSharesInfoValues(
         final VmCpuReservationUsersData[] vms,
         final ResourcePoolCpuReservationUsersData[] resourcePools) {
      long cpuOverallSharesInfoValues = getVmCpuAllocationSharesInfoValueSum(vms)
            + getResourcePoolCpuAllocationSharesInfoValueSum(resourcePools);
      return cpuOverallSharesInfoValues;
   }

   private static long getVmCpuAllocationSharesInfoValueSum(
         final VmCpuReservationUsersData[] vms) {
      long vmCpuOverallSharesInfoValues = 0;
      if (vms != null) {
         for (VmCpuReservationUsersData vm : vms) {
            if (vm.sharesInfo != null) {
               int currentVmCpuAllocationSharesValue = vm.sharesInfo.getShares();
               // Zero shares count as numOfCpu * CPU_FACTOR. A VM's own percentage is still
               // computed from its raw shares value.
               vmCpuOverallSharesInfoValues += (currentVmCpuAllocationSharesValue == 0) ?
                     (vm.numOfCpu * CPU_FACTOR) : currentVmCpuAllocationSharesValue;
            }
         }
      }
      return vmCpuOverallSharesInfoValues;
   }

   private static long getResourcePoolCpuAllocationSharesInfoValueSum(
         final ResourcePoolCpuReservationUsersData[] resourcePools) {
      long rpCpuOverallSharesInfoValues = 0;
      if (resourcePools != null) {
         for (ResourcePoolCpuReservationUsersData rp : resourcePools) {
            if (rp.sharesInfo != null) {
               int currentRpCpuAllocationSharesValue = rp.sharesInfo.getShares();
               // A pool has no CPU count here, so a fixed 4 CPUs stands in: 0 shares count as
               // 4000.
               rpCpuOverallSharesInfoValues += (currentRpCpuAllocationSharesValue == 0) ?
                     (RP_NUMBER_OF_CPUS * CPU_FACTOR) : currentRpCpuAllocationSharesValue;
            }
         }
      }
      return rpCpuOverallSharesInfoValues;
   }

   private static long getVmMemoryAllocationSharesInfoValueSum(
         final VmMemoryReservationUsersData[] vms) {
      long vmMemoryOverallSharesInfoValues = 0;
      if (vms != null) {
         for (VmMemoryReservationUsersData vm : vms) {
            if (vm.sharesInfo != null && vm.sharesInfo.getShares() != 0) {
               vmMemoryOverallSharesInfoValues += vm.sharesInfo.getShares();
            }
         }
      }
      return vmMemoryOverallSharesInfoValues;
   }

   private static long getResourcePoolMemoryAllocationSharesInfoValueSum(
         final ResourcePoolMemoryReservationUsersData[] resourcePools) {
      long rpMemoryOverallSharesInfoValues = 0;
      if (resourcePools != null) {
         for (ResourcePoolMemoryReservationUsersData rp : resourcePools) {
            if (rp.sharesInfo != null && rp.sharesInfo.getShares() != 0) {
               rpMemoryOverallSharesInfoValues += rp.sharesInfo.getShares();
            }
         }
      }
      return rpMemoryOverallSharesInfoValues;
   }

   /**
    * Rounds to two decimals: 1 of 3 gives 33.333..., then round(3333.33) = 3333, then 33.33. A
    * zero total yields 0.0 through Util.getPercentageValue.
    */
   private static double getSharesValuePercent(final int sharesValue,
         final long overallSharesInfoValues) {
      double percentage = com.vmware.vsphere.client.clusterui.util.Util.getPercentageValue(
            sharesValue, overallSharesInfoValues);
      return (Math.round(percentage * 100)) / 100d;
   }

}
