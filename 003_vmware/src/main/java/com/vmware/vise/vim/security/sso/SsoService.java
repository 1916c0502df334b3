package com.vmware.vise.vim.security.sso;

import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.SecurityTokenService;
import com.vmware.vim.sso.client.TokenSpec;

import java.security.PrivateKey;

/**
 * The token service of the SSO server, used with the client's account: the
 * tokens of the client's users are renewed and exchanged through it.
 */
public class SsoService {
   private final SsoServerInfo _serverInfo;
   private final SecurityTokenService _sts;
   private final SsoSolutionUser _solutionUser;

   public SsoService(SsoServerInfo serverInfo, SecurityTokenService sts, SsoSolutionUser solutionUser) {
      _serverInfo = serverInfo;
      _sts = sts;
      _solutionUser = solutionUser;
   }

   public SsoServerInfo getServerInfo() {
      return _serverInfo;
   }

   /**
    * @return the private key of the client's account, which holder-of-key
    *       tokens are bound to
    */
   public PrivateKey getHokPrivateKey() {
      return _solutionUser != null ? _solutionUser.getPrivateKey() : null;
   }

   /**
    * @return a new token of the token's subject (e.g. a delegated one)
    */
   public SamlToken acquireTokenByToken(SamlToken token, TokenSpec tokenSpec) {
      return _sts.acquireTokenByToken(token, tokenSpec);
   }

   /**
    * @param ssoDomain the domain of the token's STS
    * @return the token with its validity extended by the lifetime
    */
   public SamlToken renewToken(com.vmware.sso.tokenmgmt.SsoDomain ssoDomain, SamlToken token,
         long lifetimeSecs) {
      return _sts.renewToken(token, lifetimeSecs);
   }
}
