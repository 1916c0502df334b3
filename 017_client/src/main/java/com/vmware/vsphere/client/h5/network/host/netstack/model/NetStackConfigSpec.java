/*
 * Names one network stack instance by key for a request.
 */
package com.vmware.vsphere.client.h5.network.host.netstack.model;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class NetStackConfigSpec {
   public String netStackInstanceKey;
}
