package com.vmware.vsphere.client.dvs.specs;

import com.vmware.vise.core.model.data;
import com.vmware.vsphere.client.common.compositecommand.BaseCommandSpec;

/**
 * Changes the resource management status(enabled/disabled) of the DVS.
 */
@data
public class DvsChangeResMgmtCommandSpec extends BaseCommandSpec {

   /**
    * Default serial Id.
    */
   private static final long serialVersionUID = 1L;

   /**
    * Defines whether the resource management is enabled.
    */
   public boolean isResMgmtEnabled;

}
