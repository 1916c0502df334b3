/*
 * Decides whether removing one datastore from a cluster's heartbeat set would leave fewer
 * heartbeat datastores than HA requires. The constructor stores the cluster reference, its current
 * heartbeat datastores and its HA config. isHeartbeatAffected reads the das.heartbeatDsPerHost
 * option from that config through getOption and compares it with the count that would remain.
 */
package com.vmware.vsphere.client.h5.storage.data.cluster;

import com.vmware.vim.binding.vim.cluster.DasConfigInfo;
import com.vmware.vim.binding.vim.option.OptionValue;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.List;

public class HeartbeatRequirement {
   public ManagedObjectReference clusterRef;
   public List<ManagedObjectReference> heartbeatDatastores;
   public DasConfigInfo dasConfigInfo;
   public String clusterName;

   private static final int DEFAULT_HEARTBEAT_DATASTORE_THRESHOLD = 2;
   private static final String DAS_HEARTBEAT_DS_PER_HOST = "das.heartbeatDsPerHost";

   public HeartbeatRequirement(ManagedObjectReference clusterRef,
                               List<ManagedObjectReference> heartbeatDatastores, DasConfigInfo dasConfigInfo,
                               String clusterName) {
      this.clusterRef = clusterRef;
      this.heartbeatDatastores = heartbeatDatastores;
      this.dasConfigInfo = dasConfigInfo;
      this.clusterName = clusterName;
   }

   /**
    * Datastores outside the heartbeat list are never affected, and heartbeatDatastores and
    * dasConfigInfo must be non-null. Example: three heartbeat datastores with the default
    * threshold 2 leave 2 after removal, and 2 < 2 is false. With two datastores, 1 < 2 is true.
    */
   public boolean isHeartbeatAffected(ManagedObjectReference dsRef) {
      if (heartbeatDatastores.contains(dsRef)) {
         // Get heartbeat threshold as configured in HA or default value
         Integer heartbeatDatastoreThreshold = DEFAULT_HEARTBEAT_DATASTORE_THRESHOLD;
         String thresholdOption = getOption(dasConfigInfo.getOption(), DAS_HEARTBEAT_DS_PER_HOST);
         if (thresholdOption != null) {
            // return the new value from das config
            heartbeatDatastoreThreshold = Integer.parseInt(thresholdOption);
         }
         int heartbeatDatastoresAfterRemoval = heartbeatDatastores.size() - 1; // Remove
         // one because of the currently affected ds
         // Heartbeat is broken if after removal, the remaining heartbeatDatastores
         // are less than the threshold
         return heartbeatDatastoresAfterRemoval < heartbeatDatastoreThreshold;
      }
      return false;
   }

   /**
    * Returns the value of the first option whose key matches, or null when options is null or no
    * key matches.
    */
   private static <T> T getOption(OptionValue[] options, String key) {
      T value = null;
      if (options == null) {
         return null;
      }

      for (OptionValue option : options) {
         if (key.equals(option.getKey())) {
            value = (T) option.getValue();
            break;
         }
      }
      return value;
   }
}
