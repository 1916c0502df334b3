/*
 * Maps a cluster's power management settings: the enabled flag, the default behavior and the
 * per-host configuration array, each read from its property path.
 */
package com.vmware.vsphere.client.clusterui.model.services;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.cluster.DpmConfigInfo;
import com.vmware.vim.binding.vim.cluster.DpmHostConfigInfo;

/**
 * Data class with needed values for DPM automation level and thresholds.
 */
@QueryBinding("ClusterComputeResource")
public class ClusterDpmConfigData {

   /**
    * Boxed Boolean, so an absent value stays null instead of defaulting to false.
    */
   @Property("ClusterComputeResource/configurationEx/dpmConfigInfo/enabled")
   public Boolean dpmEnabled;

   @Property("ClusterComputeResource/configurationEx/dpmConfigInfo/defaultDpmBehavior")
   public DpmConfigInfo.DpmBehavior dpmBehavior;

   @Property(value = "ClusterComputeResource/configurationEx/dpmHostConfig")
   public DpmHostConfigInfo[] dpmHostConfig;
}
