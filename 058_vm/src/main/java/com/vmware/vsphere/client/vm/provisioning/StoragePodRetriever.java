/*
 * Builds summaries of the storage pods that own the given datastores, using two property queries.
 * The first query gets each datastore's parent pod. The second gets each distinct pod's summary,
 * storage DRS entry and child datastores. Results fill one info object per pod in a map keyed by
 * pod reference. Pods whose storage DRS config reports disabled are dropped, and the rest are
 * returned in map order.
 */
package com.vmware.vsphere.client.vm.provisioning;

import com.vmware.vim.binding.vim.StoragePod;
import com.vmware.vim.binding.vim.StorageResourceManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vsphere.client.vm.model.DatastoreWithMountInfo;
import com.vmware.vsphere.client.vm.model.ProvisioningStoragePageItems;
import com.vmware.vsphere.client.vm.model.VmProvisioningStoragePodInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Retrieves the storage pods that contain the given datastores, leaving out
 * the pods that have storage DRS disabled.
*/

public class StoragePodRetriever {

   /**
    * Property names passed to the query executor; the three pod property names are also matched
    * against each returned property name in the switch below.
    */
   static final String STORAGE_POD_PROPERTY = "parentPod";
   static final String  SUMMARY_PROPERTY = "summary";
   static final String POD_STORAGE_DRS_PROPERTY = "podStorageDrsEntry";
   static final String CHILD_ENTITY_PROPERTY = "childEntity";

   public static VmProvisioningStoragePodInfo[] fetchStoragePods(
         ProvisioningStoragePageItems storageItems, QueryExecutor queryExecutor)
         throws Exception {
      // get storage pods that contain datatores that are part of the compute resource
      ManagedObjectReference[] dsRefs = new ManagedObjectReference[storageItems.datastoreInfos.length];
      for (int i = 0; i < dsRefs.length; i++) {
         DatastoreWithMountInfo dsMountInfo = storageItems.datastoreInfos[i];
         // Only the datastore reference is needed from the mount info to ask for its parent pod.
         dsRefs[i] = dsMountInfo.datastore.datastore;
      }

      PropertyValue[] associatedStoragePods = queryExecutor
            .getProperties(dsRefs, new String[] { STORAGE_POD_PROPERTY });

      // When no datastore reports a parent pod, the result is an empty array, not null.
      if (ArrayUtil.isNullOrEmpty(associatedStoragePods)) {
         return new VmProvisioningStoragePodInfo[0];
      }

      Map<ManagedObjectReference, VmProvisioningStoragePodInfo> podInfoByRef = new HashMap<ManagedObjectReference, VmProvisioningStoragePodInfo>();

      // The map collapses duplicates: two datastores in the same pod give one entry, so the second
      // query asks for each pod only once.
      for (PropertyValue pv : associatedStoragePods) {
         // key the map by the parent pods of the datastores
         podInfoByRef.put((ManagedObjectReference) pv.value,
               new VmProvisioningStoragePodInfo());
      }

      PropertyValue[] podProps = queryExecutor
            .getProperties(
                  podInfoByRef.keySet().toArray(new ManagedObjectReference[0]),
                  new String[] { SUMMARY_PROPERTY, POD_STORAGE_DRS_PROPERTY,
                        CHILD_ENTITY_PROPERTY });

      Set<ManagedObjectReference> notDrsEnabledPods = new HashSet<ManagedObjectReference>();
      // Each returned value is one property of one pod, so the same info object is filled over up
      // to three iterations, found by the pod reference the value belongs to.
      for (PropertyValue pv : podProps) {
         VmProvisioningStoragePodInfo storagePodInfo = podInfoByRef
               .get(pv.resourceObject);

         // The id is set from whichever property of the pod arrives first.
         if (storagePodInfo.storagePodId == null) {
            storagePodInfo.storagePodId = (ManagedObjectReference) pv.resourceObject;
         }

         switch (pv.propertyName) {
         case SUMMARY_PROPERTY:
            storagePodInfo.capacity = ((StoragePod.Summary) pv.value).capacity;
            storagePodInfo.freeSpace = ((StoragePod.Summary) pv.value).freeSpace;
            storagePodInfo.name = ((StoragePod.Summary) pv.value).name;
            break;
         case POD_STORAGE_DRS_PROPERTY:
            storagePodInfo.drsEnabled = ((StorageResourceManager.PodStorageDrsEntry) pv.value).storageDrsConfig.podConfig.enabled;
            // Disabled pods are only recorded here, not removed, because later properties of the
            // same pod still look up their info object in the map.
            if (!storagePodInfo.drsEnabled) {
               notDrsEnabledPods.add((ManagedObjectReference) pv.resourceObject);
            }
            break;
         case CHILD_ENTITY_PROPERTY:
            storagePodInfo.childDatastores = (ManagedObjectReference[]) pv.value;
            break;
         default:
         }
      }

      // remove the pods with sdrs disabled
      for (ManagedObjectReference ref : notDrsEnabledPods) {
         podInfoByRef.remove(ref);
      }

      return podInfoByRef.values().toArray(
            new VmProvisioningStoragePodInfo[podInfoByRef.size()]);
   }

}
