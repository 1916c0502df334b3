/*
 * Data object for one directory search hit: the principal name, its display text, and whether the
 * principal is a group.
 */
package com.vmware.vsphere.client.sso.admin.impl;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.data;

@data
public class UserSearchResult extends DataObjectImpl {
   private static final long serialVersionUID = 8888186940649102794L;

   public String principal;
   public String fullName;
   public boolean group;
}
