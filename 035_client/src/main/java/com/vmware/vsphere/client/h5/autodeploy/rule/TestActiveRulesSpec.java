package com.vmware.vsphere.client.h5.autodeploy.rule;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class TestActiveRulesSpec {
   // Specify VC by GUID - it is needed by some API calls.
   public String vcServerGuid;
   
   /**
    * Rules whose outcome is tested against testHost below.
    */
   public ManagedObjectReference[] rulesToActivate;

   /** The host to test apply the input rule against. Must be connected. */
   public ManagedObjectReference testHost;
}
