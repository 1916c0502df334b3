package com.vmware.vsphere.client.host.compositecommand.specs;

import com.vmware.vsphere.client.common.compositecommand.api.spec.BaseCommandSpec;

/**
 * Command specification to reconfigure the DAS agent on the host.
 */
public class ReconfigureHostDasCommandSpec extends BaseCommandSpec {
   /**
    * Carries no fields; the spec type alone selects ReconfigureHostDasCommand in the factory.
    */
   private static final long serialVersionUID = 1L;
}
