package com.vmware.vsphere.client.network.switchdiagram.api.spec;

import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.dvs.api.switchdiagram.model.PortModel;
import com.vmware.vsphere.client.dvs.api.switchdiagram.model.SriovAdapterModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This is a data transfer object for passing binding data
 * between client and server side for rendering diagram of vm section
 */
@Dto
public class VirtualMachineSectionsModel {
   public Map<String, List<PortModel>> portModelsByPortgroup;
   public Map<String, List<SriovAdapterModel>> externalAdaptersBySwitch;

   /**
    * Both maps start empty rather than null, so entries can be put directly. Being HashMaps, they
    * keep no key order, so anything rendered from them should not rely on iteration order.
    */
   public VirtualMachineSectionsModel() {
      this.portModelsByPortgroup = new HashMap<String, List<PortModel>>();
      this.externalAdaptersBySwitch = new HashMap<String, List<SriovAdapterModel>>();
   }
}
