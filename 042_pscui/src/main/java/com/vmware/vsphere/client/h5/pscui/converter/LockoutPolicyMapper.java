/*
 * Converts account lockout settings between the admin binding LockoutPolicy and the UI
 * LockoutSpec, copying the same four fields each way.
 */
package com.vmware.vsphere.client.h5.pscui.converter;

import com.vmware.vim.binding.sso.admin.LockoutPolicy;
import com.vmware.vsphere.client.h5.pscui.model.LockoutSpec;
import com.vmware.vsphere.client.h5.pscui.model.TenantConfigSpec;

public class LockoutPolicyMapper {

   /*
   *  Mapper to map lockoutPolicy to Lockout Spec
   */
   public static TenantConfigSpec map(LockoutPolicy lockoutPolicy) {
      // The result is a new TenantConfigSpec whose only part set here is the lockout policy.
      LockoutSpec lockoutSpec = new LockoutSpec();
      lockoutSpec.setAutoUnlockIntervalSec(lockoutPolicy.getAutoUnlockIntervalSec());
      lockoutSpec.setDescription(lockoutPolicy.getDescription());
      lockoutSpec.setFailedAttemptIntervalSec(lockoutPolicy.getFailedAttemptIntervalSec());
      lockoutSpec.setMaxFailedAttempts(lockoutPolicy.getMaxFailedAttempts());
      TenantConfigSpec tenantConfigSpec = new TenantConfigSpec();
      tenantConfigSpec.setLockoutPolicy(lockoutSpec);
      return tenantConfigSpec;
   }

   /*
   * Mapper to map Lockout Spec  to lockoutPolicy
   */
   public static LockoutPolicy map(LockoutSpec lockoutSpec) {
      // Builds a fresh LockoutPolicy instead of updating an existing one; no tenant wrapper is
      // involved in this direction.
      LockoutPolicy lockoutPolicy = new LockoutPolicy();
      lockoutPolicy.setAutoUnlockIntervalSec(lockoutSpec.getAutoUnlockIntervalSec());
      lockoutPolicy.setDescription(lockoutSpec.getDescription());
      lockoutPolicy.setFailedAttemptIntervalSec(lockoutSpec.getFailedAttemptIntervalSec());
      lockoutPolicy.setMaxFailedAttempts(lockoutSpec.getMaxFailedAttempts());
      return lockoutPolicy;
   }
}
