package com.vmware.vsphere.client.autodeploy.host;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

/**
 * Use this class as a data object for sending information to the server
 * about multiple hosts to be compliance-checked.
 */
@data
public class CheckMultiHostComplianceSpec extends DataObjectImpl {

   public ManagedObjectReference[] hosts;
   /**
    * A primitive flag, so it is false when never set, unlike the Boolean fields in other specs.
    */
   public boolean isLiveRuleset;
   public ManagedObjectReference[] rulesToActivate;
}
