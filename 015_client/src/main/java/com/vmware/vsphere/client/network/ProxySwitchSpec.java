package com.vmware.vsphere.client.network;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

/**
 * Contains the properties for mutating the dvuplinks on a proxy switch.
 */
@data
public class ProxySwitchSpec extends DataObjectImpl {

   /**
    * Changing this value breaks deserialization of older specs. isGhostProxySwitch starts false,
    * so a spec that never sets it describes a switch already part of the dvs.
    */
   private static final long serialVersionUID = 1L;

   /**
    * The distributed virtual switch managed object reference.
    */
   public ManagedObjectReference dvsRef;
   /**
    * Specifies the DVS UUID of the Proxy Switch
    */
   public String dvsUuid;
   /**
    * Used in mutation of proxy switch, specifies if
    * a proxy switch is already part of dvs
    * ghost switch (not yet mapped to dvs)
    */
   public boolean isGhostProxySwitch = false;
}
