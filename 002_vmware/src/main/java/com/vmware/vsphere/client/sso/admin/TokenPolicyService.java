/*
 * Declares the service contract for reading and replacing the token policy, both in the same
 * TokenPolicySpec form the mutation provider forwards.
 */
package com.vmware.vsphere.client.sso.admin;

import com.vmware.vise.core.model.service;
import com.vmware.vsphere.client.sso.admin.model.TokenPolicySpec;

@service
public interface TokenPolicyService {
   TokenPolicySpec getTokenPolicy() throws Exception;

   void updateTokenPolicy(TokenPolicySpec tokenPolicy) throws IllegalArgumentException, Exception;

}
