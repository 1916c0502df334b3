/*
 * Plain holder for one virtual disk row: label, limit, owning VM name, icon and reference,
 * datastore, and share level, count and percentage.
 */
package com.vmware.vsphere.client.clusterui.model.monitor.reservation;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class VirtualDiskListItemData {
   public String label;
   public Long limit;
   public String vmName;
   public String vmPrimaryIcon;
   public Object vm;
   public ManagedObjectReference datastoreMor;
   public String datastoreName;
   public String shareLevel;
   public int shares;
   public double datastoreSharesPercentage;
}
