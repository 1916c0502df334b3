/*
 * Turns Data Layer rows for datastores into the datastore and storage pod items shown when
 * choosing a storage location. fromDatastoreRawData builds one datastore item per row and one pod
 * item per distinct parent pod, and records which datastore refs belong to each pod.
 * populateAggregatedProperties then fills in disk formats, hardware acceleration, multi-host
 * access and thin provisioning: each datastore gets values from its own row, and each pod gets
 * values from all its member rows. Both arrays are then sorted by name, and the compute resource
 * is passed through unchanged.
 */
package com.vmware.vsphere.client.h5.vm.model.storagelocator;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.security.AuthorizationUtil;
import com.vmware.vsphere.client.h5.vm.util.VmStringUtil;
import com.vmware.vsphere.client.vm.api.model.provisioning.VirtualDiskFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates items used in the 'Select a storage location' screen.
 */
public class StorageLocatorItemsFactory {
   private final static String VMFS_TYPE = "VMFS";
   private final static String VVOL_TYPE = "VVOL";
   private final static String NFS41_TYPE = "NFS41";
   private final static String NFS3_TYPE = "NFS";
   private final static String VSAN_TYPE = "vsan";

   /**
    * Privilege that a datastore row's grantedPrivileges must include for hasAllocateSpacePrivilege
    * to be true.
    */
   public static final String PRIVILEGE_ALLOCATESPACE = "Datastore.AllocateSpace";

   /**
    * Creates datastore and storage pod items from the Data Layer content.
    */
   public StorageLocatorItemsData fromDatastoreRawData(
      Collection<StorageLocatorDatastoreRawData> rawData,
      ManagedObjectReference computeResource) {
      final StorageLocatorItemsData result = new StorageLocatorItemsData();
      result.computeResource = computeResource;

      // Null or empty input still gets empty, non-null arrays rather than nulls, and nothing is
      // sorted.
      if (rawData == null || rawData.isEmpty()) {
         result.storagePodItems = new StorageLocatorStoragePodItem[0];
         result.datastoreItems = new StorageLocatorDatastoreItem[0];
      } else {
         final List<StorageLocatorDatastoreItem> datastoreItems =
            new ArrayList<StorageLocatorDatastoreItem>();
         final List<StorageLocatorStoragePodItem> storagePodItems =
            new ArrayList<StorageLocatorStoragePodItem>();

         // Maps each pod ref to the storageRefs of its datastores, in input order. dsProperties
         // keys each row by its provider so that the aggregation step can find the raw data again.
         final Map<Object, List<Object>> dsByPod = new HashMap<Object, List<Object>>();
         final Map<Object, StorageLocatorDatastoreRawData> dsProperties =
            new HashMap<Object, StorageLocatorDatastoreRawData>(rawData.size());

         for (StorageLocatorDatastoreRawData dsData : rawData) {
            dsProperties.put(dsData.provider, dsData);
            StorageLocatorDatastoreItem datastoreItem = newDatastoreItem(dsData);
            datastoreItems.add(datastoreItem);

            // We collect a structure which will show the relationship between pods and their respective datastores
            if (datastoreItem.parentStoragePod != null) {
               // The first datastore seen for a pod creates the pod item from that row's
               // parentPod. Later datastores of the same pod only append their ref, so each pod
               // appears once.
               if (!dsByPod.containsKey(datastoreItem.parentStoragePod)) {
                  StorageLocatorStoragePodItem podItem = newStoragePodItem(dsData.parentPod);
                  storagePodItems.add(podItem);
                  dsByPod.put(datastoreItem.parentStoragePod, new ArrayList<Object>());
               }
               dsByPod.get(datastoreItem.parentStoragePod).add(datastoreItem.storageRef);
            }
         }

         // Must run after the loop, because pod values depend on the complete membership lists in
         // dsByPod.
         populateAggregatedProperties(
            datastoreItems, storagePodItems, dsProperties, dsByPod);

         result.datastoreItems = datastoreItems
            .toArray(new StorageLocatorDatastoreItem[datastoreItems.size()]);
         result.storagePodItems = storagePodItems
            .toArray(new StorageLocatorStoragePodItem[storagePodItems.size()]);

         // Sort each array by name
         Arrays.sort(result.datastoreItems, new Comparator<StorageLocatorDatastoreItem>() {
            @Override
            public int compare(StorageLocatorDatastoreItem o1, StorageLocatorDatastoreItem o2) {
               return o1.name.compareTo(o2.name);
            }
         });

         Arrays.sort(result.storagePodItems, new Comparator<StorageLocatorStoragePodItem>() {
            @Override
            public int compare(StorageLocatorStoragePodItem o1, StorageLocatorStoragePodItem o2) {
               return o1.name.compareTo(o2.name);
            }
         });

      }

      return result;
   }

   /**
    * Populates properties which are calculated over a set of datastores.
    * For example, the storage pod's hw acceleration depends on all
    * its datastores.
    * @param datastoresByPod - The structure which maps datastores to their parents pods.
    */
   private static void populateAggregatedProperties(
      List<StorageLocatorDatastoreItem> datastoreItems,
      List<StorageLocatorStoragePodItem> storagePodItems,
      Map<Object, StorageLocatorDatastoreRawData> datastoreInfos,
      Map<Object, List<Object>> datastoresByPod) {
      // Each datastore is aggregated as a one-element list, so the same helpers give its own
      // values. Its raw data is looked up by storageRef in the map keyed by provider.
      for (StorageLocatorDatastoreItem item : datastoreItems) {
         StorageLocatorDatastoreRawData dsInfo = datastoreInfos.get(item.storageRef);
         List<StorageLocatorDatastoreRawData> dsList =
            Arrays.asList(new StorageLocatorDatastoreRawData[] { dsInfo });

         item.diskFormatsAvailable = getSupportedFormats(dsList);
         item.hardwareAcceleration = getHardwareAcceleration(dsList);
         item.multipleHostAccess = getMultipleHostAccess(dsList);
         item.thinProvisioningSupported = getThinProvisioningSupported(dsList);
      }

      for (StorageLocatorStoragePodItem item : storagePodItems) {
         List<StorageLocatorDatastoreRawData> dsInfos = new ArrayList<StorageLocatorDatastoreRawData>();
         // Collects the raw data of every member datastore. A pod therefore supports thin
         // provisioning or hardware acceleration only if all members do, and has multi-host access
         // if any member does.
         for (Object ds : datastoresByPod.get(item.storageRef)) {
            dsInfos.add(datastoreInfos.get(ds));
         }

         item.diskFormatsAvailable = getSupportedFormats(dsInfos);
         item.hardwareAcceleration = getHardwareAcceleration(dsInfos);
         item.multipleHostAccess = getMultipleHostAccess(dsInfos);
         item.thinProvisioningSupported = getThinProvisioningSupported(dsInfos);
      }

   }

   /**
    * Returns true if any of the datastores is accessible by multiple hosts.
    */
   private static boolean getMultipleHostAccess(
      List<StorageLocatorDatastoreRawData> dsData) {
      // Stops at the first datastore whose multipleHostAccess is TRUE. A null or FALSE value
      // counts as no access, and an empty list gives false.
      boolean result = false;
      for (StorageLocatorDatastoreRawData dsInfo : dsData) {
         if (Boolean.TRUE.equals(dsInfo.summary.multipleHostAccess)) {
            result = true;
            break;
         }
      }
      return result;
   }

   /**
    * Returns true if every datastore supports per-file thin provisioning.
    */
   private static boolean getThinProvisioningSupported(
      List<StorageLocatorDatastoreRawData> dsData) {
      // Starts true and drops to false at the first datastore without per-file thin provisioning,
      // so an empty list stays true.
      boolean result = true;
      for (StorageLocatorDatastoreRawData dsInfo : dsData) {
         if (!dsInfo.capability.perFileThinProvisioningSupported) {
            result = false;
            break;
         }
      }
      return result;
   }

   // TODO: decide what to do in case of multiple datastores
   // where one supports hw acceleration, but others don't
   private static String getHardwareAcceleration(
      List<StorageLocatorDatastoreRawData> dsData) {
      // Returns the localized 'not supported' text as soon as one datastore's vStorageSupported is
      // not TRUE, null included. An empty list therefore yields 'supported'.
      for (StorageLocatorDatastoreRawData dsInfo : dsData) {
         if (!Boolean.TRUE.equals(dsInfo.vStorageSupported)) {
            return VmStringUtil.getString("hwAcceleration.notSupported");
         }
      }

      return VmStringUtil.getString("hwAcceleration.supported");
   }

   /**
    * Picks formats from the first datastore's type only; other members of a pod matter solely for
    * the NFS acceleration check. A null type or an empty list becomes an empty string and gets the
    * default four formats. VVOL and vsan must match exactly, while both NFS types ignore case.
    * Example: an NFS pod whose members all report vStorageSupported TRUE falls through to
    * sameAsSource, flat, thick and thin. If one member does not, only thin is offered.
    */
   private static List<VirtualDiskFormat> getSupportedFormats(
      List<StorageLocatorDatastoreRawData> dsData) {
      List<VirtualDiskFormat> result = new ArrayList<VirtualDiskFormat>();
      String firstDatastoreType = dsData.isEmpty() ? null : dsData.get(0).summary.type;
      firstDatastoreType = firstDatastoreType == null ? "" : firstDatastoreType;

      if (VVOL_TYPE.equals(firstDatastoreType)) {
         result.add(VirtualDiskFormat.thin);
         result.add(VirtualDiskFormat.nativeThick);
         return result;
      } else if (VSAN_TYPE.equals(firstDatastoreType)) {
         result.add(VirtualDiskFormat.asDefinedInProfile);
         return result;
      } else if (NFS3_TYPE.equalsIgnoreCase(firstDatastoreType)
         || NFS41_TYPE.equalsIgnoreCase(firstDatastoreType)) {
         // Acceleration check applies for NFS* datastore types.
         boolean acceleration = hasAcceleration(dsData);
         if (!acceleration) {
            result.add(VirtualDiskFormat.thin);
            return result;
         }
      }
      result.add(VirtualDiskFormat.sameAsSource);
      result.add(VirtualDiskFormat.flat);
      result.add(VirtualDiskFormat.thick);
      result.add(VirtualDiskFormat.thin);
      return result;
   }

   /**
    * Returns true only when every datastore reports vStorageSupported as TRUE; a null flag counts
    * as unsupported.
    */
   private static boolean hasAcceleration(List<StorageLocatorDatastoreRawData> dsData) {
      // Since the list of datastore attributes might be empty we treat this as acceleration not being supported
      if (dsData.isEmpty()) {
         return false;
      }

      for (StorageLocatorDatastoreRawData dsInfo : dsData) {
         if (!Boolean.TRUE.equals(dsInfo.vStorageSupported)) {
            return false;
         }
      }
      return true;
   }

   private StorageLocatorDatastoreItem newDatastoreItem(StorageLocatorDatastoreRawData data) {
      final StorageLocatorDatastoreItem datastoreItem = new StorageLocatorDatastoreItem();

      datastoreItem.name = data.summary.name;
      datastoreItem.storageRef = data.summary.datastore;

      datastoreItem.capacity = data.summary.capacity;
      datastoreItem.freeSpace = data.summary.freeSpace;
      // Provisioned space is used space plus uncommitted space. With capacity 100, free 40 and
      // uncommitted 30, the result is 60 + 30 = 90; a null uncommitted leaves 60.
      datastoreItem.provisionedSpace = data.summary.capacity - data.summary.freeSpace;
      if (data.summary.uncommitted != null) {
         datastoreItem.provisionedSpace += data.summary.uncommitted;
      }

      if (data.parentPod != null) {
         // The pod's provider, cast to a ManagedObjectReference, becomes the key that groups
         // datastores into pods.
         datastoreItem.parentStoragePod = (ManagedObjectReference) data.parentPod.provider;
      }

      datastoreItem.type = data.summary.type;
      // Only recognised types get a localized label. VMFS includes the major version when it is
      // known, and any other type string is shown as is.
      datastoreItem.formattedType =
         formatDatastoreType(data.summary.type, data.vmfsMajorVersion);

      // A null vStorageSupported is stored as false.
      datastoreItem.vStorageSupported = Boolean.TRUE.equals(data.vStorageSupported);

      // Checks the fixed AllocateSpace privilege against the privileges granted on this datastore.
      boolean privilegeGranted =
         AuthorizationUtil.isPrivilegeGranted(
            new String[] { PRIVILEGE_ALLOCATESPACE }, data.grantedPrivileges);
      datastoreItem.hasAllocateSpacePrivilege = privilegeGranted;

      // A datastore whose 'aliasOf' differs from its 'containerId' is a logical datastore/alias.
      datastoreItem.isLogicalDatastore =
         data.aliasOf != null
            && data.containerId != null
            && !data.aliasOf.equals(data.containerId);

      return datastoreItem;
   }

   private String formatDatastoreType(String dsType, Integer vmfsMajorVersion) {
      // VMFS, NFS, NFS41, vsan and VVOL are all matched ignoring case here.
      if (VMFS_TYPE.equalsIgnoreCase(dsType)) {
         if (vmfsMajorVersion != null) {
            return VmStringUtil.getString("dsType.vmfsWithVersion", vmfsMajorVersion.toString());
         }
         return VmStringUtil.getString("dsType.vmfs");
      } else if (NFS3_TYPE.equalsIgnoreCase(dsType)) {
         return VmStringUtil.getString("dsType.nfs3");
      } else if (NFS41_TYPE.equalsIgnoreCase(dsType)) {
         return VmStringUtil.getString("dsType.nfs41");
      } else if (VSAN_TYPE.equalsIgnoreCase(dsType)) {
         return VmStringUtil.getString("dsType.vsan");
      } else if (VVOL_TYPE.equalsIgnoreCase(dsType)) {
         return VmStringUtil.getString("dsType.vvol");
      }

      return dsType;
   }

   private StorageLocatorStoragePodItem newStoragePodItem(StoragePodQueryBinding storagePodInfo) {
      final StorageLocatorStoragePodItem podItem = new StorageLocatorStoragePodItem();

      podItem.storageRef = (ManagedObjectReference) storagePodInfo.provider;
      podItem.name = storagePodInfo.summary.name;

      podItem.capacity = storagePodInfo.summary.capacity;
      podItem.freeSpace = storagePodInfo.summary.freeSpace;
      // Pod provisioned space is capacity minus free space only. Unlike datastore items, no
      // uncommitted space is added.
      podItem.provisionedSpace = storagePodInfo.summary.capacity - storagePodInfo.summary.freeSpace;

      // A null DRS flag counts as disabled.
      podItem.drsEnabled = Boolean.TRUE.equals(storagePodInfo.drsEnabled);

      return podItem;
   }
}
