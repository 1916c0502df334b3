package com.vmware.vsphere.client.dvs.specs.resmgmt;

import com.vmware.vsphere.client.common.compositecommand.BaseCommandSpec;

/**
 * Data class holding the required information for upgrading the resource control version.
 */
public class ResControlUpgradeVersionCommandSpec extends BaseCommandSpec {
   /**
    * A fixed serial version keeps serialized specs readable across builds; change it only on
    * incompatible field changes.
    */
   private static final long serialVersionUID = 1L;

   // version to ensure the data not changed while we were preparing this
   public String configVersion;

}
