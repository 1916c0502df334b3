package com.vmware.vsphere.client.h5.network.dvportgroup.model;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * Representation of a Distributed Virtual Portgroup name configuration
 */
@data
public class DvPortgroupNameSpec extends DataObjectImpl {
   /**
    * Kept fixed so serialized instances stay compatible while the fields stay the same.
    */
   private static final long serialVersionUID = 1L;
   public String name;
}
