/*
 * Data object holding what a log bundle download needs: a vCenter reference, the bundle's URL and
 * a service UUID.
 */
package com.vmware.vsphere.client.folder;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

@data
public class LogBundleDownloadSpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public ManagedObjectReference vcReference;
   
   public String bundleUrl;
   
   public String serviceUuid;

}
