/*
 * Builds storage pod summaries for the datastores on a provisioning storage page using two batched
 * property queries. The first asks for each datastore's parent pod. The second asks for the
 * summary, storage DRS entry and child datastores of every distinct pod found. Entries are kept in
 * a map keyed by pod reference, so a pod shared by several datastores appears once. Pods reported
 * with storage DRS disabled are dropped before the map's values are returned.
 */
package com.vmware.vsphere.client.vm.provisioning;

import com.vmware.vim.binding.vim.StoragePod;
import com.vmware.vim.binding.vim.StorageResourceManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vsphere.client.vm.model.DatastoreWithMountInfo;
import com.vmware.vsphere.client.vm.model.ProvisioningStoragePageItems;
import com.vmware.vsphere.client.vm.model.VmProvisioningStoragePodInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;

/**
 *  Retrieves storage pod entities from datastores and nested object data.
 */
public class StoragePodRetriever {

   /**
    * The switch below matches returned values against these same constants, so renaming one
    * changes both the query and the branch that handles its answer.
    */
   static final String STORAGE_POD_PROPERTY = "parentPod";
   static final String SUMMARY_PROPERTY = "summary";
   static final String POD_STORAGE_DRS_PROPERTY = "podStorageDrsEntry";
   static final String CHILD_ENTITY_PROPERTY = "childEntity";

   public static VmProvisioningStoragePodInfo[] fetchStoragePods(
         ProvisioningStoragePageItems storageItems, QueryExecutor queryExecutor) throws Exception {

      // Query pod for each datastore.
      ManagedObjectReference[] dsRefs = new ManagedObjectReference[storageItems.datastoreInfos.length];
      // Builds the datastore reference array in the same order as datastoreInfos.
      for (int i = 0; i < dsRefs.length; i++) {
         DatastoreWithMountInfo dsMountInfo = storageItems.datastoreInfos[i];
         dsRefs[i] = dsMountInfo.datastore.datastore;
      }
      PropertyValue[] associatedStoragePods = queryExecutor.getProperties(
            dsRefs,
            new String[] {STORAGE_POD_PROPERTY});

      // A null or empty answer means no pod came back for any datastore, so the second query is
      // skipped.
      if (ArrayUtils.isEmpty(associatedStoragePods)) {
         return new VmProvisioningStoragePodInfo[0];
      }

      // Link datastores to their storage pods.
      Map<ManagedObjectReference, VmProvisioningStoragePodInfo> podInfoByRef = new HashMap<>();
      for (PropertyValue pv : associatedStoragePods) {
         // Keying by pod reference removes duplicates: two datastores in one pod yield one entry.
         // Each entry starts empty and is filled from the second query.
         podInfoByRef.put((ManagedObjectReference) pv.value, new VmProvisioningStoragePodInfo());
      }

      // Query properties for each storage pod.
      PropertyValue[] podProps = queryExecutor.getProperties(podInfoByRef.keySet().toArray(new ManagedObjectReference[0]),
            new String[] {SUMMARY_PROPERTY, POD_STORAGE_DRS_PROPERTY, CHILD_ENTITY_PROPERTY});

      // Gather pods without storage DRS enabled; those will be removed.
      Set<ManagedObjectReference> notDrsEnabledPods = new HashSet<>();
      for (PropertyValue pv : podProps) {
         // Each PropertyValue carries one property of one pod, so the same entry is found up to
         // three times. Its id is set the first time it is seen.
         VmProvisioningStoragePodInfo storagePodInfo = podInfoByRef.get(pv.resourceObject);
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

               // Disabled pods are only recorded here, not removed. A later property of the same
               // pod would otherwise get null from the map lookup and fail.
               if (storagePodInfo.drsEnabled == false) {
                  notDrsEnabledPods.add((ManagedObjectReference) pv.resourceObject);
               }
               break;
            case CHILD_ENTITY_PROPERTY:
               storagePodInfo.childDatastores = (ManagedObjectReference[]) pv.value;
               break;
         }
      }

      // Remove pods without storage DRS enabled.
      for (ManagedObjectReference ref : notDrsEnabledPods) {
         podInfoByRef.remove(ref);
      }

      // The order follows HashMap iteration, not the order of the datastores.
      return podInfoByRef.values().toArray(new VmProvisioningStoragePodInfo[podInfoByRef.size()]);
   }
}
