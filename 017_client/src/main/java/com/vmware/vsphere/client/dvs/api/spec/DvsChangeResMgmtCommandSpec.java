/*
 * Command input holding a single flag for turning resource management on or off.
 */
package com.vmware.vsphere.client.dvs.api.spec;

import com.vmware.vsphere.client.common.compositecommand.api.spec.BaseCommandSpec;

/**
 * Fields for the DvsChangeResMgmtCommand.
 */
public class DvsChangeResMgmtCommandSpec extends BaseCommandSpec {
   public boolean isResMgmtEnabled;
}
