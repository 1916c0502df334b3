/*
 * Plain data holder for the cluster creation dialog: the EVC modes on offer, nullable
 * feature-support flags and a unique name.
 */
package com.vmware.vsphere.client.clusterui.model.create;

/**
 * Configuration for the cluster creation dialog.
 */
public class CreateClusterConfig {
   public EvcData[] evcModes;
   public Boolean vsanMaxSupported;
   public Boolean hciWorkflowSupported;
   public Boolean lifecycleManagementSupported;
   public Boolean hostSeedingSupported;
   public Boolean configManagerSupported;
   public String uniqueName;
}
