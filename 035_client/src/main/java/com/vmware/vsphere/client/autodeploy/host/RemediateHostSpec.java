package com.vmware.vsphere.client.autodeploy.host;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * Use this class as a data object for sending information to the server
 * about a host to be remediated.
 */
@data
public class RemediateHostSpec extends DataObjectImpl {

   /**
    * Default serial UID.
    */
   private static final long serialVersionUID = 1L;

}
