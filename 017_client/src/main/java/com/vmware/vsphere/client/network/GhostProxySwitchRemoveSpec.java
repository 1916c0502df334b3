/*
 * Carries only the distributed switch uuid that identifies the target.
 */
package com.vmware.vsphere.client.network;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class GhostProxySwitchRemoveSpec {
   public String dvsUuid;
}
