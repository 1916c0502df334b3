/*
 * Carries one uplink name offered as a mirroring session destination.
 */
package com.vmware.vsphere.client.h5.network.dvs.portmirroring.model.wizard;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class DvsSpanSessionDestinationUplinksData {

   public String uplinkName;

}
