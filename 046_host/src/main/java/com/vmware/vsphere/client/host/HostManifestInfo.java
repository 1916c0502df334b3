/*
 * Data object holding a host manifest as text in its single public field, manifest.
 */
package com.vmware.vsphere.client.host;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

@data
public class HostManifestInfo extends DataObjectImpl {
   private static final long serialVersionUID = 1L;

   /**
    * Text representing the host manifest.
    */
   public String manifest;
}
