// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.apigw.api.sso.tokenmgmt;

import com.vmware.vcenter.apigw.api.sso.SsoDomain;

/** Gives the tokens of a principal for SSO domains. */
public interface TokenProvider {
   /** @throws TokenException when there is no token for the domain */
   SamlTokenEx getToken(SsoDomain domain);
}
