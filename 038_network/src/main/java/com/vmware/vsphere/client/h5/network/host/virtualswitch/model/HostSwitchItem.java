/*
 * One host switch entry: name, MTU, type and key, ghost and detached flags that default to false,
 * an optional issue with its text, and the distributed switch reference and uuid.
 */
package com.vmware.vsphere.client.h5.network.host.virtualswitch.model;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.h5.network.host.virtualswitch.HostSwitchType;

public class HostSwitchItem {

   public String name;
   public Integer mtu;
   public HostSwitchType type;
   public boolean isGhost = false;
   public boolean isDvsDetached = false;
   public String key;

   public HostSwitchIssueType issueType;
   public String issueText;
   public ManagedObjectReference dvsRef;
   public String dvsUuid;
}
