/*
 * Display record for one graphics device: default and configured types, name, vendor and PCI id,
 * memory in bytes, assigned VMs, and the host-wide shared passthrough policy.
 */
package com.vmware.vsphere.client.h5.host.model;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class GraphicInfo {
   public String defaultType;
   public String configuredType;
   public String deviceName;
   public String vendor;
   public String pciId;
   public long memory;
   public ManagedObjectReference[] vms;
   public String sharedPassthruAssignmentPolicy;
}
