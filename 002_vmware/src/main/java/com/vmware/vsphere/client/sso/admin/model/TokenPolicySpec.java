/*
 * Token policy settings: clock tolerance and two token lifetimes as longs, renewal and delegation
 * count limits as ints; each reads zero when never set.
 */
package com.vmware.vsphere.client.sso.admin.model;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

@data
public class TokenPolicySpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public long clockTolerance;

   public int maxTokenRenewalCount;

   public int maxTokenDelegationCount;

   public long maxBearerTokenLifetime;

   public long maxHoKTokenLifetime;

}
