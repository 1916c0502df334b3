/*
 * Pairs whether IPFIX is supported with whether it is enabled; both default to false.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.common.model;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class DvpgMonitoringPolicyModel {
   public boolean ipfixSupported;
   public boolean ipfixEnabled;
}
