/*
 * Describes one host row in a distributed switch host list: identity, cluster, connection state
 * with its label and icons, compatibility errors, and switch state.
 */
package com.vmware.vsphere.client.dvs.api.host;

import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

import java.util.ArrayList;
import java.util.List;

/**
 * Dto for DVS host representation
 */
@Dto
public class HostListItemData {
   public String hostName;

   public String clusterName;

   public HostSystem.ConnectionState connectionState;

   public String connectionStateLabel;

   public String hostIconId;

   /**
    * Starts as an empty list, so errors can be added without a null check.
    */
   public List<String> compatibilityErrors = new ArrayList<String>();

   public String vdsState;
   public String vdsStateIcon;

   public ManagedObjectReference hostRef;
}
