/*
 * Carries the inputs of a restore action as a data object: an import info spec, raw configuration
 * bytes and a port group flag.
 */
package com.vmware.vsphere.client.dvs.specs;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;
import com.vmware.vsphere.client.dvs.api.spec.DvsImportInfoSpec;

@data
public class DvsRestoreActionSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;
   public DvsImportInfoSpec infoSpec;

   public byte[] configData;

   /**
    * Primitive, so it reads false unless set.
    */
   public boolean restorePortgroups;
}
