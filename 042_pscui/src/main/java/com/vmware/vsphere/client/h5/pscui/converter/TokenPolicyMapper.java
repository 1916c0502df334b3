package com.vmware.vsphere.client.h5.pscui.converter;

import com.vmware.vsphere.client.h5.pscui.model.TenantConfigSpec;
import com.vmware.vsphere.client.h5.pscui.model.TokenSpec;
import com.vmware.vsphere.client.sso.admin.model.TokenPolicySpec;

/**
 * Provides conversion to and from TokenPolicySpec and TenantConfigSpec types
 */
public class TokenPolicyMapper {

   /**
    * Converts a TokenPolicySpec into rest api TenantConfigSpec
    * @param tokenPolicy TokenPolicySpec
    * @return {@link TenantConfigSpec}
    */
   public static TenantConfigSpec map(TokenPolicySpec tokenPolicy) {
      // Fields are read directly, so tokenPolicy must be non-null.
      TokenSpec tokenSpec = new TokenSpec();
      tokenSpec.setClockToleranceMillis(tokenPolicy.clockTolerance);
      tokenSpec.setDelegationCount(tokenPolicy.maxTokenDelegationCount);
      tokenSpec.setRenewCount(tokenPolicy.maxTokenRenewalCount);
      // Convert from seconds stored in SSO service back into ms
      tokenSpec.setMaxBearerTokenLifeTimeMillis(tokenPolicy.maxBearerTokenLifetime * 1000L);
      // The 1000L keeps the product in long arithmetic, e.g. 600 s becomes 600000 ms.
      tokenSpec.setMaxHOKTokenLifeTimeMillis(tokenPolicy.maxHoKTokenLifetime * 1000L);

      // Only the token part is set; the other parts keep their default instances.
      TenantConfigSpec tenantConfigSpec = new TenantConfigSpec();
      tenantConfigSpec.setTokenPolicy(tokenSpec);
      return tenantConfigSpec;
   }
   
   /**
    * Converts rest api TokenSpec into TokenPolicySpec
    * @param tokenSpec TokenSpec
    * @return {@link TokenPolicySpec}
    */
   public static TokenPolicySpec map(TokenSpec tokenSpec) {
      TokenPolicySpec tokenPolicySpec = new TokenPolicySpec();
      // Clock tolerance passes through unchanged, unlike the lifetimes below.
      tokenPolicySpec.clockTolerance = tokenSpec.getClockToleranceMillis();
      // Integer division drops sub-second parts: 1500 ms becomes 1 s, which reads back as 1000 ms.
      tokenPolicySpec.maxBearerTokenLifetime = tokenSpec.getMaxBearerTokenLifeTimeMillis() / 1000L;
      tokenPolicySpec.maxHoKTokenLifetime = tokenSpec.getMaxHOKTokenLifeTimeMillis() / 1000L;
      tokenPolicySpec.maxTokenDelegationCount = tokenSpec.getDelegationCount();
      tokenPolicySpec.maxTokenRenewalCount = tokenSpec.getRenewCount();

      return tokenPolicySpec;
   }
}
