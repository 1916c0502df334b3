/*
 * Describes one VM network adapter for resource control: VM reference, display names and icon,
 * device key and its resource allocation.
 */
package com.vmware.vsphere.client.dvs.api.spec;

import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class VmResControlSpec {
   public ManagedObjectReference vmRef;
   public String name;
   public String primaryIconId;
   public String labelIds;
   public String networkAdapterName;
   public int deviceKey;
   // Resource reservation info.
   public VirtualEthernetCard.ResourceAllocation resourceAllocation;
}
