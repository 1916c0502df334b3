package com.vmware.vsphere.client.h5.network.host.proxyswitch.spec;

import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.h5.network.host.proxyswitch.model.UplinkPortMapping;

import java.util.List;

/**
 * UpdateProxySwitchUplinkMappingSpec is used to update an existing proxy switch, adding/removing/remapping
 * new pnics in the wizard.
 */
@Dto
public class UpdateProxySwitchUplinkMappingSpec {
   public String proxySwitchKey;
   /**
    * Mappings for pnics added, removed or remapped on the switch named by proxySwitchKey.
    */
   public List<UplinkPortMapping> uplinkPortMappings;
}
