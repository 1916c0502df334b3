/*
 * Service contract that reads the SSO lockout policy and replaces it with an updated one.
 */
package com.vmware.vsphere.client.sso.admin;

import com.vmware.vim.binding.sso.admin.LockoutPolicy;
import com.vmware.vise.core.model.service;

@service
public interface LockoutPolicyService {
   LockoutPolicy getLockoutPolicy() throws Exception;
   void updateLockoutPolicy(LockoutPolicy policy) throws Exception;
}
