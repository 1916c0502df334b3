/*
 * Dto carrying port models grouped by portgroup and external SR-IOV adapter models grouped by
 * switch, both keyed by string.
 */
package com.vmware.vsphere.client.network.switchdiagram.api.spec;

import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.dvs.api.switchdiagram.model.PortModel;
import com.vmware.vsphere.client.dvs.api.switchdiagram.model.SriovAdapterModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Dto
public class VswitchDiagramVmsModel {
   /**
    * Both maps start as empty HashMaps rather than null, so callers can put entries without a null
    * check.
    */
   public Map<String, List<PortModel>> portModelsByPortgroup = new HashMap<String, List<PortModel>>();
   public Map<String, List<SriovAdapterModel>> externalAdaptersBySwitch =
         new HashMap<String, List<SriovAdapterModel>>();
}
