/*
 * An empty fault tolerance request object that carries no fields of its own.
 */
package com.vmware.vsphere.client.vm.ft;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

@data
public class VmTestFailoverSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;
}
