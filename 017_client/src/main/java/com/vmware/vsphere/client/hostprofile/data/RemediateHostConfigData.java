/*
 * Carries per-host remediation data: icon id, host name, apply config data, cluster DRS state,
 * default DRS behavior and maintenance mode. Each Boolean field may stay null when it is unset.
 */
package com.vmware.vsphere.client.hostprofile.data;

import com.vmware.vim.binding.vim.cluster.DrsConfigInfo;

public class RemediateHostConfigData {
   public String hostPrimaryIconId;
   public String hostName;
   public HostApplyConfigData hostApplyConfigData;
   public Boolean clusterDrsEnabled;
   public DrsConfigInfo.DrsBehavior defaultDrsBehavior;
   public Boolean inMaintenanceMode;
}
