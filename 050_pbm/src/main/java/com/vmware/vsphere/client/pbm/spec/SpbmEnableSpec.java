package com.vmware.vsphere.client.pbm.spec;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * Spec used by spbmServiceEnable actions.
 */
@data
public class SpbmEnableSpec extends DataObjectImpl {

   /**
    * Serialization version. enable defaults to false, so an unset spec asks for SPBM disabled.
    */
   private static final long serialVersionUID = 1L;

   // The desired state of SPBM in vCenter server.
   public boolean enable;
}
