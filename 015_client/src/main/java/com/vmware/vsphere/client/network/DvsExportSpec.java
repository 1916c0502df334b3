package com.vmware.vsphere.client.network;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;
import com.vmware.vise.data.Constraint;

/**
 * Data object representing the required information of the 'dvPortGroupExportCommand' class.
 */
@data
public class DvsExportSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;
   // Constraint used for querying selected distributed port groups.
   public Constraint portgroupConstraint;
   /**
    * description has no default and stays null unless the caller sets it.
    */
   public String description;
}
