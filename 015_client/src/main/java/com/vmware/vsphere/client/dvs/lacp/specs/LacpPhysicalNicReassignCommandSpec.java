/*
 * Command spec that carries two public strings, dvsUuid and lagName, on top of BaseCommandSpec,
 * with a fixed serialization version number.
 */
package com.vmware.vsphere.client.dvs.lacp.specs;

import com.vmware.vsphere.client.common.compositecommand.BaseCommandSpec;

public class LacpPhysicalNicReassignCommandSpec extends BaseCommandSpec {

   public String dvsUuid;
   public String lagName;

   private static final long serialVersionUID = 1L;
}
