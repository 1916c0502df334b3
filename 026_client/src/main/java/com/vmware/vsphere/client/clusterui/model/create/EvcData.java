package com.vmware.vsphere.client.clusterui.model.create;

/**
 * An EVC mode offered by the cluster creation dialog, with the CPU vendor's category.
 */
public class EvcData {
   public String key;
   public String label;
   public String description;
   public String category;
}
