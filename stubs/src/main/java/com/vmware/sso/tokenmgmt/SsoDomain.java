// Stands in for the maker's library: only what this project calls.
package com.vmware.sso.tokenmgmt;

import com.vmware.vim.sso.client.StandInSts;

/** An SSO domain whose tokens are managed for a user session. */
public class SsoDomain extends com.vmware.vcenter.apigw.api.sso.SsoDomain {
   private static final long serialVersionUID = 1L;

   public SsoDomain(String id) {
      super(id);
   }

   /** The SSO domain of this installation. */
   public static SsoDomain getLocal() {
      return new SsoDomain(StandInSts.localDomain());
   }
}
