/*
 * Holds one cluster flag as a Boolean, so null stays distinct from false.
 */
package com.vmware.vsphere.client.vm.config;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class VmConfigClusterData {
   public Boolean vsanPMemEnabled;
}
