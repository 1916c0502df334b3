/*
 * Data object for an inflate-disk request: the target file path, its source datacenter, and
 * whether to wait for the task, which is false by default.
 */
package com.vmware.vsphere.client.storage;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

@data
public class InflateDiskSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;

   public ManagedObjectReference sourceDatacenter;

   public String targetFile;

   public boolean waitTaskToComplete = false;
}
