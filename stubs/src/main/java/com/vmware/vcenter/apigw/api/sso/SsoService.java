// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.apigw.api.sso;

import java.security.cert.X509Certificate;

import com.vmware.vcenter.apigw.api.sso.tokenmgmt.SamlTokenEx;
import com.vmware.vim.sso.client.ConfirmationType;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.StandInSts;
import com.vmware.vim.sso.client.TokenSpec;
import com.vmware.vim.sso.client.exception.SsoException;

/**
 * The SSO services of the SSO domains, answered by the sign-in stand-in ({@link StandInSts}): tokens
 * for user names and passwords of the users file, and tokens derived from valid tokens of the
 * stand-in. Every failure is an {@link SsoServiceException} whose cause is the SSO error.
 */
public class SsoService {

   /** Allowed clock difference to the SSO server, seconds. */
   private static final long CLOCK_TOLERANCE_SECS = 600;

   public SamlTokenEx acquireToken(SsoDomain domain, String userName, String password, TokenProperties props) {
      try {
         return new SamlTokenEx(StandInSts.authenticate(userName, password, props.getLifetimeSecs(),
               props.isDelegable(), props.isRenewable()), domain, null);
      } catch (SsoException e) {
         throw new SsoServiceException("Cannot acquire a token for " + userName, e);
      }
   }

   /** A bearer token of the same subject as a (holder-of-key) token. */
   public SamlTokenEx acquireBearerTokenFromToken(SsoDomain issuerDomain, SsoDomain tokenDomain, SamlToken token,
         TokenProperties props) {
      return derive(issuerDomain, token, props, ConfirmationType.BEARER);
   }

   /** A token delegated to a principal of a domain (the stand-in does not record the delegate). */
   public SamlTokenEx acquireDelegatedToken(SsoDomain issuerDomain, SsoDomain authzTokenDomain, SamlToken authzToken,
         SsoDomain delegateDomain, String delegateName, TokenProperties props) {
      return derive(issuerDomain, authzToken, props, authzToken.getConfirmationType());
   }

   /** A token delegated to the holder of another token. */
   public SamlTokenEx acquireDelegatedToken(SsoDomain issuerDomain, SsoDomain authzTokenDomain, SamlToken authzToken,
         SsoDomain delegateTokenDomain, SamlToken delegateToken, TokenProperties props) {
      return derive(issuerDomain, authzToken, props, authzToken.getConfirmationType());
   }

   /** Reads a token of the domain's STS from its XML. */
   public SamlToken buildToken(SsoDomain domain, String tokenXml) {
      try {
         return StandInSts.parse(tokenXml);
      } catch (SsoException e) {
         throw new SsoServiceException("Not a valid token of " + domain, e);
      }
   }

   public long getClockToleranceSecs(SsoDomain domain) {
      return CLOCK_TOLERANCE_SECS;
   }

   /** The stand-in's tokens are signed by a key of this process, not by certificates: none are given. */
   public X509Certificate[] getStsIssuersCertificates(SsoDomain domain) {
      return new X509Certificate[0];
   }

   public X509Certificate[] refreshStsIssuersCertificates(SsoDomain domain) {
      return getStsIssuersCertificates(domain);
   }

   public GssNegotiationClientEx obtainGssNegotiationClient(SsoDomain domain, TokenSpec tokenSpec) {
      return new GssNegotiationClientEx(domain, tokenSpec);
   }

   /** The stand-in has no Windows session authentication: every SSPI negotiation is refused. */
   public SamlTokenEx negotiateToken(GssNegotiationClientEx client, String base64SspiToken) {
      throw new SsoServiceException("SSPI login failed",
            new SsoException("Windows session authentication is not available"));
   }

   private static SamlTokenEx derive(SsoDomain issuerDomain, SamlToken token, TokenProperties props,
         ConfirmationType confirmation) {
      try {
         return new SamlTokenEx(StandInSts.reissue(token, props.getLifetimeSecs(), props.isDelegable(),
               props.isRenewable(), confirmation), issuerDomain, null);
      } catch (SsoException e) {
         throw new SsoServiceException("Cannot acquire a token from " + token, e);
      }
   }
}
