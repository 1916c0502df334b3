/*
 * Command spec that adds no data to BaseCommandSpec beyond a fixed serialization version number.
 */
package com.vmware.vsphere.client.dvs.lacp.specs;

import com.vmware.vsphere.client.common.compositecommand.BaseCommandSpec;

public class LacpLegacyConfigRemoveCommandSpec extends BaseCommandSpec {
   private static final long serialVersionUID = 1L;
}
