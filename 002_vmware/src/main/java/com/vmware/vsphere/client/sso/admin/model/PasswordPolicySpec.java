/*
 * Wraps an SSO admin PasswordPolicy binding object in a single-field data object for transfer.
 */
package com.vmware.vsphere.client.sso.admin.model;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.sso.admin.PasswordPolicy;
import com.vmware.vise.core.model.data;

@data
public class PasswordPolicySpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public PasswordPolicy passwordPolicy;
}
