package com.vmware.vsphere.client.h5.network.host.virtualswitch.model;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

/**
 * Model class that represents a single host switch item presented in the UI
 */
@Dto
public class HostSwitchItem {
   /**
    * Kind of switch; the boolean flags below default to false.
    */
   public HostSwitchType type;
   public String name;
   public String key;
   public boolean isGhost = false;
   public boolean isDvsDetached = false;
   public boolean isNsxSwitch = false;
   public HostSwitchIssueType issueType;
   public String issueText;
   /**
    * Boxed, unlike the flags, so it can stay null when unset.
    */
   public Integer mtu;
   public ManagedObjectReference dvsRef;
   public String dvsUuid;
}
