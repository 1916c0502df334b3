package com.vmware.vsphere.client.networkselector;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;
import com.vmware.vise.core.model.optional;

/**
 * Represents the data model for all filter criteria of the
 * NetworkSelector command.
 */
@data
public class NetworkSelectorFilterSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;
   /**
    * The include flags are primitives, so any flag left unset reads as false.
    */
   public boolean includeStandardNetworks;

   public boolean includeOpaqueNetworks;

   public boolean includeDistributedPortGroups;

   public boolean includeUplinkPortGroups;

   public boolean includeAdvancedData;

   // object references of the networks
   @optional
   public ManagedObjectReference networks[];

   /**
    * This is a primitive int, so when omitted it reads as 0, never null.
    */
   @optional
   public int networksCount;

}
