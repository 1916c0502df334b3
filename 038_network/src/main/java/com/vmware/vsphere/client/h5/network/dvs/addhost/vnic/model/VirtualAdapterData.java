package com.vmware.vsphere.client.h5.network.dvs.addhost.vnic.model;

import com.vmware.vim.binding.vim.host.VirtualNic;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 *
 * Value Object which holds extra data of a virtual adapter.
 *
 */
public class VirtualAdapterData {

   public VirtualNic virtualNic;

   /**
    * Typed as Object, so callers must check the runtime switch type before using it.
    */
   public Object vswitch;

   public ManagedObjectReference portgroupRef;

   public String portgroup;

   public String dvPortgroupKey;

   public String dvsUuid;

   public String vnicName;

}
