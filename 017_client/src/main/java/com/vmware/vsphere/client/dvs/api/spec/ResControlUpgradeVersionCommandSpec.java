package com.vmware.vsphere.client.dvs.api.spec;

import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.common.compositecommand.api.spec.BaseCommandSpec;

/**
 * Representation of the resource control upgrade version command.
 */
@Dto
public class ResControlUpgradeVersionCommandSpec extends BaseCommandSpec {
   /**
    * Config version as text, passed to the command.
    */
   public String configVersion;
}
