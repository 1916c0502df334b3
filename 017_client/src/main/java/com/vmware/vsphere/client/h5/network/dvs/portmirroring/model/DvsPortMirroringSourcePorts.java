/*
 * Wraps the source port rows of a mirroring session in one transfer object.
 */
package com.vmware.vsphere.client.h5.network.dvs.portmirroring.model;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class DvsPortMirroringSourcePorts {

   public DvsPortMirroringPortData[] sourcePortData;
   
}
