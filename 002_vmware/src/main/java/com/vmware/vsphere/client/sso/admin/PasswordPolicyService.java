/*
 * Service contract that reads the SSO password policy and replaces it with an updated one.
 */
package com.vmware.vsphere.client.sso.admin;

import com.vmware.vim.binding.sso.admin.PasswordPolicy;
import com.vmware.vise.core.model.service;

@service
public interface PasswordPolicyService {
   PasswordPolicy getPasswordPolicy() throws Exception;
   void updatePasswordPolicy(PasswordPolicy policy) throws Exception;
}
