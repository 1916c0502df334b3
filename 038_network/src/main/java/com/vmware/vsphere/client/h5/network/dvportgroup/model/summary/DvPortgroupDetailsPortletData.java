/*
 * Plain data holder filled by the portgroup details property provider: switch and resource pool
 * names and references, VM and host counts, and flags telling the view which sections to show.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.model.summary;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * View model for the DvPG Summary Portlet
 */
public class DvPortgroupDetailsPortletData {

   public String switchName;

   public String switchIconId;

   public ManagedObjectReference switchMor;

   public String nrpName;

   public ManagedObjectReference nrpMor;

   public String ipPoolName;

   public boolean isUplink;

   public int numVms;

   public int numHosts;

   public boolean showNrp;

   public boolean showDvsData;
}
