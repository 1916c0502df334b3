package com.vmware.vsphere.client.autodeploy.host;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

/**
 * Use this class as a data object for sending information to the server
 * about a host to be compliance-checked.
 */
@data
public class CheckHostComplianceSpec extends DataObjectImpl {

   /**
    * Default serial UID.
    */
   private static final long serialVersionUID = 1L;

   /**
    * Exactly one host to check; CheckMultiHostComplianceSpec carries several hosts plus ruleset
    * options.
    */
   public ManagedObjectReference host;

}
