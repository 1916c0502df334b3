/*
 * Wraps an array of mirroring session rows in a single transfer object.
 */
package com.vmware.vsphere.client.h5.network.dvs.portmirroring.model;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class DvsPortMirroringData {

   public DvsPortMirroringSessionData[] portMirroringSessionsData;
   
}
