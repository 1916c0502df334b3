/*
 * Carries a single mirroring session name as a request object.
 */
package com.vmware.vsphere.client.h5.network.dvs.portmirroring.model.wizard;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class DvsSpanSessionNameSpec {

   public String name;

}
