/*
 * Builds the parts of a diagram that are loaded per port group: port group models holding VM
 * ports, and SR-IOV physical adapter models kept as external.
 */
package com.vmware.vsphere.client.dvs.api.switchdiagram;

import com.vmware.vsphere.client.dvs.api.switchdiagram.model.PortGroupModel;
import com.vmware.vsphere.client.dvs.api.switchdiagram.model.SriovAdapterModel;

import java.util.List;

public interface SwitchDiagramPortgroupVmsBuilder {
   List<PortGroupModel> buildPortgroupVmsModels();
   List<SriovAdapterModel> buildExternalSriovPnicModels();
}
