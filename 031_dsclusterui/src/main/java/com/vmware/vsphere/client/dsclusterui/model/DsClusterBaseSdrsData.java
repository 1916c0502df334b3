/*
 * Holds the Storage DRS settings of a datastore cluster (StoragePod) that several views share, as
 * fields the data query fills from the pod's configuration paths. Subclasses add their own bound
 * fields. The getters read the raw space and I/O settings and substitute fixed defaults when a
 * value was not returned, so callers always get a usable value.
 */
package com.vmware.vsphere.client.dsclusterui.model;

import com.vmware.cis.data.model.Property;
import com.vmware.vim.binding.vim.storageDrs.AutomationConfig;
import com.vmware.vim.binding.vim.storageDrs.SpaceLoadBalanceConfig;
import com.vmware.vsphere.client.dsclusterui.util.SdrsConstants;

/**
 * Represents the basic SDRS properties needed by other classes and views in
 * Datastore Cluster UI plugin. Extend this base class and add specific
 * queried properties when needed.
 */
public abstract class DsClusterBaseSdrsData {
   /**
    * May be null when the query returns no space balance settings. All four space getters check it
    * and its nested field before reading.
    */
   @Property("StoragePod/podStorageDrsEntry/storageDrsConfig/podConfig/spaceLoadBalanceConfig")
   protected SpaceLoadBalanceConfig spaceLoadBalanceConfig;

   @Property("StoragePod/podStorageDrsEntry/storageDrsConfig/podConfig/enabled")
   public boolean enabled;

   @Property("StoragePod/podStorageDrsEntry/storageDrsConfig/podConfig/defaultVmBehavior")
   public String defaultVmBehavior;

   @Property("StoragePod/podStorageDrsEntry/storageDrsConfig/podConfig/automationOverrides")
   public AutomationConfig automationOverrides;

   @Property("StoragePod/podStorageDrsEntry/storageDrsConfig/podConfig/ioLoadBalanceConfig/ioLoadImbalanceThreshold")
   public int ioLoadImbalanceThreshold;

   @Property("StoragePod/podStorageDrsEntry/storageDrsConfig/podConfig/ioLoadBalanceConfig/ioLatencyThreshold")
   protected int ioLatencyThreshold;

   /**
    * Returns the configured mode, or SdrsConstants.SPACE_THRESHOLD_MODE_DEFAULT when the config or
    * its mode is null.
    */
   public String getSpaceThresholdMode() {
      if ((spaceLoadBalanceConfig != null)
            && (spaceLoadBalanceConfig.spaceThresholdMode != null)) {
         return spaceLoadBalanceConfig.spaceThresholdMode;
      } else {
         return SdrsConstants.SPACE_THRESHOLD_MODE_DEFAULT;
      }
   }

   /**
    * The nested value is boxed, so a missing setting is null rather than 0. In that case 80 is
    * returned.
    */
   public int getSpaceUtilizationThreshold() {
      if ((spaceLoadBalanceConfig != null)
            && (spaceLoadBalanceConfig.spaceUtilizationThreshold != null)) {
         return spaceLoadBalanceConfig.spaceUtilizationThreshold;
      } else {
         return 80;
      }
   }

   /**
    * Falls back to 1 when the config or its freeSpaceThresholdGB is null.
    */
   public int getFreeSpaceThresholdGB() {
      if ((spaceLoadBalanceConfig != null)
            && (spaceLoadBalanceConfig.freeSpaceThresholdGB != null)) {
         return spaceLoadBalanceConfig.freeSpaceThresholdGB;
      } else {
         return 1;
      }
   }

   /**
    * Falls back to 5 when the config or its minSpaceUtilizationDifference is null.
    */
   public int getMinSpaceUtilizationDifference() {
      if ((spaceLoadBalanceConfig != null)
            && (spaceLoadBalanceConfig.minSpaceUtilizationDifference != null)) {
         return spaceLoadBalanceConfig.minSpaceUtilizationDifference;
      } else {
         return 5;
      }
   }

   /**
    * A primitive int cannot show "not returned", so 0 is read as unset.
    */
   public int getIoLatencyThreshold() {
      if (ioLatencyThreshold == 0) {
         // Writes 15 back into the field, so later direct reads of ioLatencyThreshold also see 15
         // and a stored 0 is never reported.
         ioLatencyThreshold = 15;
      }
      return ioLatencyThreshold;
   }
}
