/*
 * Carries one anti-affinity group request as a vmodl data object: the group's URI and name, its
 * member machines, and a server identifier.
 */
package com.vmware.vsphere.client.antiaffinity;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

import java.net.URI;
import java.util.List;

@data
public class AntiAffinityPolicy extends DataObjectImpl {
   public static final long serialVersionUID = 1L;

   public URI groupUri;
   public String groupName;
   public List<VmData> vms;
   public String serverGuid;
 }
