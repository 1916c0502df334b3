package com.vmware.vsphere.client.dvs.lacp.specs;

import com.vmware.vsphere.client.common.compositecommand.api.spec.BaseCommandSpec;

/**
 * The command spec for removing the legacy LACP configuration. It carries no
 * fields of its own.
 */
public class LacpLegacyConfigRemoveCommandSpec extends BaseCommandSpec {

}
