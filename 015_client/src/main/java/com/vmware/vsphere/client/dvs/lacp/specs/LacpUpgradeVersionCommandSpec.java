/*
 * Command spec that carries two public strings, apiVersion and configVersion, on top of
 * BaseCommandSpec, with a fixed serialization version number.
 */
package com.vmware.vsphere.client.dvs.lacp.specs;

import com.vmware.vsphere.client.common.compositecommand.BaseCommandSpec;

public class LacpUpgradeVersionCommandSpec extends BaseCommandSpec {

   public String apiVersion;
   public String configVersion;

   private static final long serialVersionUID = 1L;
}
