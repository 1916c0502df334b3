package com.vmware.vsphere.client.dvs.specs;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * Dvs up/down grade specification object.
 */
@data
public class DvsResControlUpgradeSpec extends DataObjectImpl  {
   
   /**
    * Migrate port shares on upgrade.
    */
   public boolean migrateShares;
   
   /**
    * Default serial ID.
    */
   private static final long serialVersionUID = 1L;
}
