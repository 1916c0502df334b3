/*
 * Builds VM models grouped into portgroups, and SR-IOV adapter models from a
 * SwitchDiagramExternalPnicSpec. buildPortgroupVmsModels takes no arguments, so the VMs it works
 * on must be supplied when the factory creates the builder.
 */
package com.vmware.vsphere.client.network.switchdiagram.api;

import com.vmware.vsphere.client.dvs.api.switchdiagram.model.PortGroupModel;
import com.vmware.vsphere.client.dvs.api.switchdiagram.model.SriovAdapterModel;
import com.vmware.vsphere.client.network.switchdiagram.api.spec.SwitchDiagramExternalPnicSpec;

import java.util.List;

public interface OvsDiagramPortgroupVmsBuilder {

   public List<PortGroupModel> buildPortgroupVmsModels();
   public List<SriovAdapterModel> buildExternalSriovPnicModels(SwitchDiagramExternalPnicSpec pnicSpec);

}
