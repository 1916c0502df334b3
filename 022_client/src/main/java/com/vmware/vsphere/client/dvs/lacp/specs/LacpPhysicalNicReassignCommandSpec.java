/*
 * Command spec that carries only two public strings, a switch UUID and a LAG name.
 */
package com.vmware.vsphere.client.dvs.lacp.specs;

import com.vmware.vsphere.client.common.compositecommand.api.spec.BaseCommandSpec;

public class LacpPhysicalNicReassignCommandSpec extends BaseCommandSpec {

   public String dvsUuid;
   public String lagName;

}
