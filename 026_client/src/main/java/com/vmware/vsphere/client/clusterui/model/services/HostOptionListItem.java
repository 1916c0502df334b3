package com.vmware.vsphere.client.clusterui.model.services;

/**
 * A host of a cluster as the DPM checks see it: its name, whether its last exit from standby
 * succeeded and whether DPM applies to it.
 */
public class HostOptionListItem {
   public String name;
   public boolean standbyExitSuccessfull;
   public boolean dpmEnabled;
}
