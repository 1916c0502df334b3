/*
 * Data object that carries a single value, the key of a virtual machine hardware version.
 */
package com.vmware.vsphere.client.mixed;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

@data
public class DefaultHwVersionSpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   /**
    * Virtual machine hardware version key
    */
   public String hwVersionKey;
}
