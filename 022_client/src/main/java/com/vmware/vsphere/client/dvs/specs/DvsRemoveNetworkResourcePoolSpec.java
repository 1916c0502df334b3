/*
 * Carries an array of string keys for a command, extending the base command spec.
 */
package com.vmware.vsphere.client.dvs.specs;

import com.vmware.vsphere.client.common.compositecommand.api.spec.BaseCommandSpec;

public class DvsRemoveNetworkResourcePoolSpec extends BaseCommandSpec {
   public String[] keys;
}
