/*
 * Plain data holder for a linked domain's display name, link string and vCenter entries.
 */
package com.vmware.vsphere.client.admin.sddc.link.model;

import com.vmware.vise.vim.lookup.LookupService;

public class LinkedDomainData {
   public String displayName;
   public String link;
   public LookupService.VcenterInfo[] vcenterInfos;
}
