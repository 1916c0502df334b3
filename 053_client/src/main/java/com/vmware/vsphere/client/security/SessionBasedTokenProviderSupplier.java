/*
 * Supplies the SSO token provider that is kept in the current session's data.
 */
package com.vmware.vsphere.client.security;

import com.vmware.vcenter.apigw.api.sso.tokenmgmt.MutableTokenProvider;
import com.vmware.vise.util.session.SessionUtil;

public class SessionBasedTokenProviderSupplier implements
      TokenProviderSupplier {
   
   @Override
   public MutableTokenProvider getTokenProvider() {
      // The cast fails with a ClassCastException if a value of another type is stored under this
      // key.
      MutableTokenProvider mtp = 
            (MutableTokenProvider)SessionUtil.getData("SSO_TOKEN_MANAGER");
      return mtp;
   }

}
