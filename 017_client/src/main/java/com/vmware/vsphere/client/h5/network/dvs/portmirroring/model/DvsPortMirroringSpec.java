/*
 * Carries only a session key, which names the mirroring session a request refers to.
 */
package com.vmware.vsphere.client.h5.network.dvs.portmirroring.model;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class DvsPortMirroringSpec {

   public String sessionKey;
   
}
