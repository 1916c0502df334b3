/*
 * Carries an array of port ids as a single request object.
 */
package com.vmware.vsphere.client.h5.network.dvs.portmirroring.model.portlist;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class DvsSpanSessionPortListSpec {

   public String[] portIds;

}
