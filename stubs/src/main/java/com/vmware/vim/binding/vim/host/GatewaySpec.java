// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;

public class GatewaySpec extends DataObject {
   private static final long serialVersionUID = 1L;

   public String gatewayType;
   public String trustVerificationToken;

   public void setGatewayType(String gatewayType) {
      this.gatewayType = gatewayType;
   }

   public void setTrustVerificationToken(String trustVerificationToken) {
      this.trustVerificationToken = trustVerificationToken;
   }
}
