/*
 * Data object describing one host in a distributed switch host list: its reference and names,
 * connection and switch state with label and icons, and any compatibility errors.
 */
package com.vmware.vsphere.client.h5.network.dvs.addhost.model;

import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

import java.util.ArrayList;
import java.util.List;

/**
 * Data holder for a single host list item.
 * 
 */
@Dto
public class HostListItemData {
   public ManagedObjectReference hostRef;

   public String                 hostName;

   public String                 clusterName;

   public HostSystem.ConnectionState connectionState;

   public String                 connectionStateLabel;

   public String                 vdsState;

   public String                 vdsStateIcon;

   public String                 hostIconId;
   
   /**
    * Starts as an empty mutable list, so errors can be appended without a null check.
    */
   public List<String>           compatibilityErrors = new ArrayList<String>();
}
