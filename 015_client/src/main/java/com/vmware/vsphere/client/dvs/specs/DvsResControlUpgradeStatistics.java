package com.vmware.vsphere.client.dvs.specs;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * Specification that contains the statistics for the upgrade/downgrade of the
 * resource control model. Contains the modified items count.
 */
@data
public class DvsResControlUpgradeStatistics extends DataObjectImpl {
   
   /**
    * The modified user defined NRP count.
    */
   public int userDefinedNrpCount;

   /**
    * The modified system defined NRP count.
    */
   public int modifiedSystemNrpCount;

   /**
    * The modified portgroup count
    */
   public int modifiedPortGroupCount;

   /**
    * The modified Virtual Machines count
    */
   public int modifiedVmCount;
   
   /**
    * Default serial ID.
    */
   private static final long serialVersionUID = 1L;
}
