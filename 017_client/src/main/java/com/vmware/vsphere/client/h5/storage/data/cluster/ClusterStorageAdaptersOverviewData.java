/*
 * Holds per-host storage counts for a cluster-level overview, with one HostAdapterData entry per
 * host in hostStorageAdaptersData. Each entry pairs a host reference and display data with
 * adapter, target, datastore, device and path totals. It also breaks devices and paths down by
 * status through StatusCountData name-count pairs.
 */
package com.vmware.vsphere.client.h5.storage.data.cluster;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class ClusterStorageAdaptersOverviewData {
   public HostAdapterData[] hostStorageAdaptersData;

   public static class HostAdapterData {
      public ManagedObjectReference hostRef;
      public String name;
      // the tag ids used for visualizing the overview info
      public String labelIds;
      public String iconId;
      // storage data
      public int numberOfStorageAdapters;
      // storage targets data
      public int numberOfTargets;
      // storage devices data
      public int numberOfDatastores;
      public int totalNumberOfDevices;
      public int numberOfAttachedDevices;
      public StatusCountData[] devicesCountByStatus;
      // storage devices paths data
      public int totalNumberOfPaths;
      public int numberOfActivePaths;
      public StatusCountData[] pathsCountByStatus;
   }

   public static class StatusCountData {
      public String statusName;
      public int count;

      /**
       * Builds a name-count pair in one call so that status arrays can be filled inline.
       */
      public static StatusCountData newInstance(String statusName, int count) {
         StatusCountData instance = new StatusCountData();
         instance.statusName = statusName;
         instance.count = count;
         return instance;
      }
   }
}
