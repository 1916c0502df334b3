package com.vmware.vsphere.client.h5.network.dvportgroup.model;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * Representation of a Distributed Virtual Portgroup trunk VLAN configuration
 */
@data
public class DvPortgroupTrunkVlanSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;
   /**
    * Trunk VLAN ranges are held as raw text here, not as NumericRange objects.
    */
   public String numericRanges;
}
