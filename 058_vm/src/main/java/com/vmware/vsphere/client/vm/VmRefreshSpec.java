/*
 * Declares no fields of its own beyond its serial version.
 */
package com.vmware.vsphere.client.vm;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

@data
public class VmRefreshSpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

}
