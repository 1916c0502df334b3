/*
 * Group request extending PrincipalSpec with a group name, GroupDetails, and three principal id
 * arrays: user ids, group ids, and ids to remove.
 */
package com.vmware.vsphere.client.sso.admin.model;

import com.vmware.vim.binding.sso.PrincipalId;
import com.vmware.vim.binding.sso.admin.GroupDetails;
import com.vmware.vise.core.model.data;

@data
public class GroupSpec extends PrincipalSpec {

   private static final long serialVersionUID = 1L;
   
   public String groupname;

   public GroupDetails groupDetails;

   public PrincipalId[] userIds;

   public PrincipalId[] groupIds;

   public PrincipalId[] removePrincipalIds;
}
