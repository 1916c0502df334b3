package com.vmware.vsphere.client.dvs.api.spec;

import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.common.compositecommand.api.spec.BaseCommandSpec;

/**
 * Representation of the LACP upgrade version command.
 */
@Dto
public class LacpUpgradeVersionCommandSpec extends BaseCommandSpec {
   /**
    * Both versions are passed as text, not parsed here.
    */
   public String configVersion;
   public String apiVersion;
}
