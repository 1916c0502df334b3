package com.vmware.vsphere.client.dsclusterui.util;

import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.util.FormatUtil;
import com.vmware.vsphere.client.dsclusterui.model.BaseHostData;
import com.vmware.vsphere.client.dsclusterui.model.DsClusterConnectivityClusterData;
import com.vmware.vsphere.client.dsclusterui.model.DsClusterConnectivityClusterListItemData;
import com.vmware.vsphere.client.dsclusterui.model.DsClusterConnectivityData;
import com.vmware.vsphere.client.dsclusterui.model.DsClusterConnectivityDatastoreData;
import com.vmware.vsphere.client.dsclusterui.model.DsClusterConnectivityHostData;
import com.vmware.vsphere.client.dsclusterui.model.DsClusterDatastoreData;
import com.vmware.vsphere.client.dsclusterui.model.DsClusterDatastoreNameData;
import com.vmware.vsphere.client.dsclusterui.model.HostData;
import com.vmware.vsphere.client.dsclusterui.model.SdrsLoadBalanceInterval;
import com.vmware.vsphere.client.dsclusterui.model.VmDiskListItemData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stateless static helpers for datastore cluster connectivity, space and VM disk views.
 */
public class DsClusterUtil {

   /**
    * Checks whether a host is fully connected to a datastore cluster.<br>
    * 
    * @param hostDatastores
    *           The datastores of the host as an array of {@link ManagedObjectReference}s.<br>
    * @param selectedDatastores
    *           The datastores of the datastore cluster as a set of {@link ManagedObjectReference}s.<br>
    * @return A boolean value describing whether the host is fully connected.<br>
    */
   public static boolean isHostFullyConnectedToDatastoreCluster(
         ManagedObjectReference[] hostDatastores,
         Set<ManagedObjectReference> selectedDatastores) {
      // A null host datastore array is never fully connected. An empty or null datastore cluster
      // set always counts as connected.
      return arrayContainsSet(hostDatastores, selectedDatastores);
   }

   /**
    * Checks whether a cluster is fully connected to a datastore cluster.<br>
    * 
    * @param datastoresByHostRef
    *           the datastores of the hosts contained in a cluster
    * @param selectedDatastoresList
    *           The datastores of the datastore cluster<br>
    *           as a set of {@link ManagedObjectReference}s.<br>
    * @return A boolean value describing whether the cluster is fully connected.<br>
    */
   public static boolean isClusterFullyConnectedToDatastoreCluster(
         Map<Object, ManagedObjectReference[]> datastoresByHostRef,
         Set<ManagedObjectReference> selectedDatastoresList) {
      // A cluster with no hosts, or a null host array (which yields an empty map), counts as not
      // connected.
      if (datastoresByHostRef.isEmpty()) {
         return false;
      }
      for (ManagedObjectReference[] datastores : datastoresByHostRef.values()) {
         if (!arrayContainsSet(datastores, selectedDatastoresList)) {
            return false;
         }
      }
      return true;
   }
   
   /**
    * Returns the smallest capacity among the given datastores.
    * 
    * @param datastoreCapacities array of {@link DsClusterDatastoreData}
    * @return Long the capacity of the smallest datastore, or 0 if there are no datastores.
    */
   public static Long getDatastoreMinCapacity(DsClusterDatastoreData[] datastoreCapacities) {
      if (datastoreCapacities == null || datastoreCapacities.length == 0) 
         return 0L;
      
      // Seeded from the first element, so every capacity must be non-null for the comparison to
      // unbox.
      Long minCapacity = datastoreCapacities[0].capacity;
      for (DsClusterDatastoreData ds : datastoreCapacities) {
         if (ds.capacity < minCapacity) {
            minCapacity = ds.capacity;
         }
      }
      return minCapacity;
   }
   
   /**
    * Converts the load balance interval into minutes, hours or days.
    * Whole days are shown as days, whole hours as hours, anything else as minutes.
    * 
    * @param value
    *           the interval value
    * @param valueUnit
    *           the size of one unit of the value in milliseconds
    * @return the converted interval, or null if the value or unit is unknown
    */
   public static SdrsLoadBalanceInterval getLoadBalanceInterval(Number value, long valueUnit) {
      // -1 marks an unknown unit.
      if (value == null || valueUnit == -1) {
         return null;
      }
      // Example: value 90 with a unit of 60000 ms gives 5400000 ms, 5400 s and 90 total minutes.
      long timeInMs = value.longValue() * valueUnit;
      long timeInSec = timeInMs / 1000;
      long totalMinutes = timeInSec / 60;
      // A negative product maps to an unknown interval rather than a negative count.
      if (timeInSec < 0) {
         return new SdrsLoadBalanceInterval(0L, "TIME_UNKNOWN");
      } else {
         // Remove seconds
         long seconds = timeInSec % 60;
         // Leftover seconds are dropped in every branch: 3630 s reports as 1 hour.
         timeInSec -= seconds;
         timeInSec /= 60;
         // Remove minutes
         long minutes = timeInSec % 60;
         timeInSec -= minutes;
         timeInSec /= 60;
         // Remove hours
         long hours = timeInSec % 24;
         timeInSec -= hours;
         timeInSec /= 24;

         long days = timeInSec; // Only days remain
         // Examples: 172800 s gives 2 TIME_DAY. 129600 s (1 day 12 hours) gives 36 TIME_HOUR. 5400
         // s has 30 leftover minutes and gives 90 TIME_MINUTE.
         if (minutes == 0) {
            if (hours == 0 && days > 0) {
               // only whole days
               return new SdrsLoadBalanceInterval(days, "TIME_DAY");
            } else if (hours > 0) {
               // Some hours are left -> days should be shown as hours. 
               if (days > 0) {
                  // Convert days to hours
                  hours += days*24;
               }
               return new SdrsLoadBalanceInterval(hours, "TIME_HOUR");
            }
         }
         // Also reached when every part is zero: 0 s and 30 s both give 0 TIME_MINUTE.
         return new SdrsLoadBalanceInterval(totalMinutes, "TIME_MINUTE");
      }
   }
      
   /**
    * Checks whether an array of objects contains all from a set of<br> 
    * objects. Note that the elements do not need to be in the same order.<br>
    * When the array is null, returns false; when the set is empty or null, returns true.<br>
    * 
    * @param array
    *           array with elements and some (or all) of the elements from the set.<br>
    * @param set
    *           set with elements and some (or all) of the elements from the array.<br>
    * @return A boolean value describing whether the array contains the set elements.<br>
    */
   public static boolean arrayContainsSet(ManagedObjectReference[] array,
         Set<ManagedObjectReference> set) {
      // Checked before the empty-set shortcut, so a null array with an empty set still returns
      // false.
      if (array == null) {
         return false;
      }
      if (set == null || set.isEmpty()) {
         return true;
      }
      // Counts array entries found in the set and compares the count with the set size. The order
      // in the array does not matter.
      int i = 0;
      for (ManagedObjectReference obj : array) {
         if (set.contains(obj)) {
            i++;
         }
      }
      return i == set.size();
   }

   /**
    * Builds all items, which represent connectivity data for Datastore Cluster.<br>
    * 
    * @param dsClusters
    *           the datastore cluster data; the first element is used
    * @param clusters
    *           the clusters to build items for
    * @param datastores
    *           the datastores of the datastore cluster
    * @return one item per cluster
    */
   public static DsClusterConnectivityClusterListItemData[] buildDsClusterConnectivityDataItems(
         Collection<DsClusterConnectivityData> dsClusters,
         Collection<DsClusterConnectivityClusterData> clusters,
         Collection<DsClusterConnectivityDatastoreData> datastores) {

      // Create items, which represent data for Connectivity.
      DsClusterConnectivityClusterListItemData[] clusterConnectivityData = 
         new DsClusterConnectivityClusterListItemData[clusters.size()];
      
      // Iterate through all clusters and build the whole list of Clusters. The 
      // complete list is needed, because we have to check all the datastores, 
      // which are shared between hosts of a cluster, against the datastore 
      // cluster list of datastores.
      Iterator<DsClusterConnectivityClusterData> iter = clusters.iterator();
      // The index and the iterator advance together, so clusters must not change size during the
      // loop.
      for (int i = 0; i < clusters.size(); i++) {
         DsClusterConnectivityClusterData resultItem = iter.next();
         DsClusterConnectivityClusterListItemData listItem = new DsClusterConnectivityClusterListItemData();
         listItem.icon = resultItem.icon;
         listItem.name = resultItem.name;
         listItem.hosts = resultItem.hosts;
         
         // Every host of the cluster must have all datastores of the ds cluster
         Map<Object, ManagedObjectReference[]> hostsDatastores = 
            getDatastoresForHosts(listItem.hosts);
         
         // Only the first datastore cluster is used. dsClusters must be non-empty whenever
         // clusters is, or next() throws NoSuchElementException.
         Set<ManagedObjectReference> dsClusterDatastores = 
            new HashSet<ManagedObjectReference>(Arrays.asList(dsClusters.iterator().next().childEntity));
         // Uses the hosts as they came in, before their connection details are filled.
         listItem.isConnected = isClusterFullyConnectedToDatastoreCluster(hostsDatastores, dsClusterDatastores);
         
         // Add details for hosts (missing datastores from cluster)
         if (listItem.hosts != null) {
            // Host details and space totals need a non-null host array. Without it the item keeps
            // null hosts and the space setters are not called.
            listItem.hosts = 
               getHostDatastoreConnectionDetails(listItem.hosts, datastores);
            // Add properties: allocated space and used space  for Clusters
            listItem.setAllocatedSpace(calculateClusterAllocatedSpace(resultItem.hosts));
            // resultItem.hosts is the same array that was just updated, because
            // getHostDatastoreConnectionDetails returns its input.
            listItem.setUsedSpace(calculateClusterUsedSpace(resultItem.hosts));
         }
      
         // Add cluster data to the list
         clusterConnectivityData[i] = listItem;
      }
      return clusterConnectivityData;
   }
   
   /**
    * Gets all hosts connected to the datastores from the input list.
    */
   public static Set<Object> getHostsForDatastores(Collection<DsClusterConnectivityDatastoreData> datastores) {
      // The set keeps each host once, even when several datastores report it.
      Set<Object> allHostsPerDatastores = new HashSet<Object>();
      
      for (DsClusterConnectivityDatastoreData datastore : datastores) {
         List<ManagedObjectReference> hostObjects = datastore.getHostKeys();
         allHostsPerDatastores.addAll(hostObjects);
      }
      return allHostsPerDatastores;
   }
   
   /**
    * Returns a Map with all hosts and the datastores associated with them.
    * The Map holds as a key a instance of {@link HostData} and as a value an array of 
    * {@link ManagedObjectReference} of datastores.<br>
    * 
    * @param hosts 
    *           array of {@link HostData} which provide access to the datastores
    */
   private static Map<Object, ManagedObjectReference[]> getDatastoresForHosts(HostData[] hosts) {
      // Null hosts and hosts without datastores map to an empty array, so they fail any non-empty
      // datastore set instead of being skipped.
      Map<Object, ManagedObjectReference[]> result = new HashMap<Object, ManagedObjectReference[]>();
      if (hosts != null) {
         for (HostData host : hosts) {
            if (host != null && host.datastores != null) {
               result.put(host, host.datastores);
            } else {
               result.put(host, new ManagedObjectReference[0]);
            }
         }
      }
      return result;
   }
   
   private static long calculateClusterAllocatedSpace(
         DsClusterConnectivityHostData[] hosts) {
      // Sums the capacity of accessible datastores on every host. Null hosts and inaccessible
      // datastores are skipped. The array itself must be non-null.
      long capacityResult = 0;
      for (DsClusterConnectivityHostData host : hosts) {
         if (host != null && host.datastores != null) {
            for (DsClusterConnectivityDatastoreData datastore : host.datastores) {
               if (datastore.accessible) {
                  capacityResult += datastore.capacity;  
               }
            }
         }
      }
      return capacityResult;
   }

   private static long calculateClusterUsedSpace(
         DsClusterConnectivityHostData[] hosts) {
      long usedSpaceResult = 0;
      for (DsClusterConnectivityHostData host : hosts) {
         if (host != null && host.datastores != null) {
            for (DsClusterConnectivityDatastoreData datastore : host.datastores) {              
               if (datastore.accessible) {
                  // Adds capacity minus free space plus uncommitted, with a missing uncommitted
                  // value as 0. Capacity 100, free 40 and uncommitted 10 add 70.
                  Long uncommitted = datastore.uncommitted;
                  if (datastore.uncommitted == null) {
                     uncommitted = 0L;
                  }
                  usedSpaceResult += (datastore.capacity - datastore.freeSpace) + uncommitted;
               }
            }
         }
      }
      return usedSpaceResult;
   }

   /**
    * Builds additional connectivity details for host. Missing datastore connections
    * are calculated against the list of all datastores in the ds cluster.
    * 
    * Any datastore in the ds cluster, which is missing in the list of datastores for Host
    * is a missing connection. The count of connected datastores and a localized
    * connection status listing the missing datastores are set on each host.
    */
   public static DsClusterConnectivityHostData[] getHostDatastoreConnectionDetails(
         DsClusterConnectivityHostData[] hosts,
         Collection<DsClusterConnectivityDatastoreData> datastores) {
      // Updates each host in place and returns the same array. hosts must be non-null; null
      // entries are left untouched.
      for (DsClusterConnectivityHostData host : hosts) {
         if (host != null) {
            List<DsClusterConnectivityDatastoreData> missingDatastores = 
               new ArrayList<DsClusterConnectivityDatastoreData>();
            int connectedDatastoresCount = 0;

            if (host.datastores != null) {
               List<ManagedObjectReference> hostDatastores = 
                  new ArrayList<ManagedObjectReference>(Arrays.asList(((BaseHostData) host).datastores));
               for (DsClusterConnectivityDatastoreData datastore : datastores) {
                  // A datastore matches when its provider reference is in the host's datastore
                  // list.
                  if (hostDatastores.contains(datastore.provider)) {
                     connectedDatastoresCount++;
                  } else {
                     missingDatastores.add(datastore);
                  }
               }
            } else {
               // A host without datastore data misses every datastore and keeps a connected count
               // of 0.
               missingDatastores.addAll(datastores);
            }
            
            host.connectedDatastoresCount = connectedDatastoresCount;
            host.datastoresConnectionStatus = getHostDatastoresConnectionStatus(missingDatastores);
         }
      }
      return hosts;
   }

   private static String getHostDatastoresConnectionStatus(
         List<DsClusterConnectivityDatastoreData> missingDatastores){
      
      String connStatus;
      // Zero missing gives the all-connected text. Otherwise the first name fills
      // missingConnection and each later one appends additionalMissingConnection, in the input
      // collection's order.
      switch (missingDatastores.size()) {
      case 0:
         connStatus = LocalizationUtil.getLocalizedString("dsClusterComputeResourceDetailsView.allDatastoresConnected");
         break;
      case 1:
         connStatus = LocalizationUtil.getLocalizedString("dsClusterComputeResourceDetailsView.missingConnection", 
               missingDatastores.get(0).name);
         break;
      default:
         connStatus = LocalizationUtil.getLocalizedString("dsClusterComputeResourceDetailsView.missingConnection", 
               missingDatastores.get(0).name);
         for (int i = 1; i < missingDatastores.size(); i++) {
            connStatus = connStatus.concat(
                  LocalizationUtil.getLocalizedString("dsClusterComputeResourceDetailsView.additionalMissingConnection", 
                        missingDatastores.get(i).name));
         }
         break;
      }

      return connStatus;
   }
   
   /**
    * Retrieves basic information about a Vmdk disk. The information includes
    * Device Name, Datastore Name, File Name, Capacity (Virtual Disk Size).
    * 
    * @param virtualDisks
    *           the virtual disks for a given VM.
    * @param datastores
    *           the list of datastores.
    * @return a list of {@link VmDiskListItemData}s; one for every virtual disk
    *         within the <code>virtualDisks</code> array.
    */
   public static VmDiskListItemData[] getVmDiskListItemData(
         VirtualDisk[] virtualDisks, DsClusterDatastoreNameData[] datastores) {
      
      // Null input returns null rather than an empty array. Null disks are skipped, so the result
      // can be shorter than the input.
      if (virtualDisks == null) {
         return null;
      }
      
      List<VmDiskListItemData> virtualDisksList = new ArrayList<VmDiskListItemData>();
      
      // Null when datastores is null; datastoreName then stays unset for every disk.
      Map<ManagedObjectReference, DsClusterDatastoreNameData> datastoresByUid = 
         getDatastoresByUid(datastores);
      
      for (VirtualDisk vd : virtualDisks) {
         if (vd != null) {
             virtualDisksList.add(buildVirtualDiskItemInfo(vd, datastoresByUid));
         }
      }
      
      return virtualDisksList.toArray(new VmDiskListItemData[0]);
   }

   /**
    * Builds vm disk data.
    * 
    * @param vd
    *           the virtual disk.
    * @param datastoresByUid
    *           datastores by MoRef; may be null.
    * @return the list item for the disk.
    */
   private static VmDiskListItemData buildVirtualDiskItemInfo(VirtualDisk vd, 
         Map<ManagedObjectReference, DsClusterDatastoreNameData> datastoresByUid) {
      
      VmDiskListItemData virtualDisksItem = new VmDiskListItemData();

      virtualDisksItem.capacityValue = FormatUtil.getStorageFormatted(
            vd.capacityInKB, 1024L, -1L);
      
      // Get device info
      if (vd.getDeviceInfo() != null) {
         virtualDisksItem.deviceName = vd.getDeviceInfo().getLabel();
      }
      
      // Get backing info
      if (vd.getBacking() instanceof VirtualDevice.FileBackingInfo) {
         // File-backed disks get a datastore name as well as file name and type. Device-backed
         // disks get only file name and type.
         VirtualDevice.FileBackingInfo backing = (VirtualDevice.FileBackingInfo)vd
               .getBacking();
         if (backing != null) {
            // datastoreName stays null when the backing datastore is not in the supplied list.
            if (datastoresByUid != null && datastoresByUid.get(backing.getDatastore()) != null) {
               virtualDisksItem.datastoreName = datastoresByUid.get(backing
                     .getDatastore()).name;
            }

            String fileName = backing.getFileName();
            setFileAndDeviceName(virtualDisksItem, fileName);
         }
      } else if (vd.getBacking() instanceof VirtualDevice.DeviceBackingInfo) {
         VirtualDevice.DeviceBackingInfo backing = (VirtualDevice.DeviceBackingInfo) vd
               .getBacking();

         if (backing != null) {
            // For device-backed disks the device name stands in as the file name.
            String fileName = backing.getDeviceName();
            setFileAndDeviceName(virtualDisksItem, fileName);
         }
      }
      
      return virtualDisksItem;
   }

   private static void setFileAndDeviceName(
         VmDiskListItemData virtualDisksItem, String fileName) {
      if (fileName != null) {
         
         virtualDisksItem.fileName = getFileName(fileName);

         // The disk type is the text after the last dot, uppercased: "disk.vmdk" gives "VMDK".
         // With no dot, diskType is left unset.
         int separatorIndex = fileName.lastIndexOf('.');
         if (separatorIndex != -1) {
            virtualDisksItem.diskType = fileName.substring(
                  separatorIndex + 1).toUpperCase();
         } 
      }
   }

   /**
    * Retrieves the file name without extension from the given file path.
    * 
    * @param path
    *           file path.
    * 
    * @return the file name, or an empty string if it has no extension.
    */
   private static String getFileName(String path) {
      String name = "";
      // Examples: "[ds1] vm/disk.vmdk" gives "disk". "[ds1] disk.vmdk" has no slash, so the cut
      // falls after ']' and trim removes the leading space.
      int fileNameIndex = path.lastIndexOf('/');
      if (fileNameIndex == -1) {
         fileNameIndex = path.lastIndexOf(']');
      }

      // A path with neither '/' nor ']' also yields an empty string.
      if (fileNameIndex != -1) {
         String fileName = path.substring(fileNameIndex + 1);
         int extensionIndex = fileName.lastIndexOf('.');
         if (extensionIndex != -1) {
            name = fileName.substring(0, extensionIndex);
         }
      }

      return name.trim();
   }

   /**
    * Maps the given datastores to their MoRefs
    * 
    * @param datastores
    *           list of datastores.
    * @return map of datastores by ID, or null if no datastores are given.
    */
   private static Map<ManagedObjectReference, DsClusterDatastoreNameData> getDatastoresByUid(
         DsClusterDatastoreNameData[] datastores) {
      if (datastores == null) {
         return null;
      }

      Map<ManagedObjectReference, DsClusterDatastoreNameData> datastoresByUid = 
         new HashMap<ManagedObjectReference, DsClusterDatastoreNameData>();
      for (DsClusterDatastoreNameData datastore : datastores) {
         // Entries without a reference as provider are skipped. A repeated reference keeps the
         // last entry.
         if (datastore != null && datastore.provider instanceof ManagedObjectReference) {
            datastoresByUid.put((ManagedObjectReference) datastore.provider, datastore);
         }
      }
      return datastoresByUid;
   }
}
