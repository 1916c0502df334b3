/*
 * Screenshot height and width requested by callers; the provider ignores them unless both are
 * positive.
 */
package com.vmware.vsphere.client.vm.screenshot;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

@data
public class VmScreenshotSize extends DataObjectImpl {
   private final static long  serialVersionUID  = 1L;
   public int height;
   public int width;
}
