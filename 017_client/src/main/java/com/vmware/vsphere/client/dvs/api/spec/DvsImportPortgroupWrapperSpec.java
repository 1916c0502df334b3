/*
 * Pairs port group import data with a VLAN label string.
 */
package com.vmware.vsphere.client.dvs.api.spec;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class DvsImportPortgroupWrapperSpec {
   public DvsImportPortgroupSpec dvsImportPortgroupSpec;
   public String vlanLabel;
}
