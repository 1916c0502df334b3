package com.vmware.vsphere.client.dvs.specs.resmgmt;

import com.vmware.vsphere.client.common.compositecommand.api.spec.BaseCommandSpec;

/**
 * Class representing the spec for the DvPortgroup NRP unassign operation.
 */
public class DvPortgroupNrpUnassignCommandSpec extends BaseCommandSpec {
   /**
    * Config version string passed along with the port group unassign operation.
    */
   public String configVersion;
}
