/*
 * Base data object holding one PrincipalId; AppUserSpec, GroupSpec, UserSpec and the other request
 * specs here extend it.
 */
package com.vmware.vsphere.client.sso.admin.model;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.sso.PrincipalId;
import com.vmware.vise.core.model.data;

@data
public class PrincipalSpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public PrincipalId principalId;
}
