/*
 * Result of loading VM sections: port models grouped under a port group string key, plus SR-IOV
 * adapters kept outside any group.
 */
package com.vmware.vsphere.client.dvs.api.switchdiagram.model;

import com.vmware.vise.core.model.annotation.Dto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Dto
public class VirtualMachineSectionsModel {
   public Map<String, List<PortModel>> portModelsByPortgroup = new HashMap<String, List<PortModel>>();
   public List<SriovAdapterModel> externalSriovAdapters = new ArrayList<SriovAdapterModel>();
}
