/*
 * Bundles two row arrays for VM migration: single VM adapters and adapters grouped across all VMs.
 */
package com.vmware.vsphere.client.h5.network.dvs.addhost.data;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class DvsAddManageHostMigrateVmData {
   public DvsAddManageHostVmVnicData[] vmVnics;
   public DvsAddManageHostVnicOnAllVmsData[] vnicOnAllVms;
}
