// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.sso.client;

import com.vmware.vim.sso.client.exception.TokenRequestRejectedException;

/** Makes clients of security token services; they are answered by the sign-in stand-in ({@link StandInSts}). */
public final class DefaultSecurityTokenServiceFactory {
   private DefaultSecurityTokenServiceFactory() {
   }

   /**
    * Answers each request in-process through StandInSts, and the configured URL and signing
    * certificates go unused, unlike the library, which sends each request to the token service at
    * that URL.
    */
   public static SecurityTokenService getSecurityTokenService(SecurityTokenServiceConfig config) {
      return new SecurityTokenService() {
         @Override
         public SamlToken acquireToken(String userName, String password, TokenSpec spec) {
            return StandInSts.authenticate(userName, password, spec.getTokenLifetime(),
                  spec.getDelegationSpec() != null && spec.getDelegationSpec().isDelegable(), spec.isRenewable());
         }

         @Override
         public SamlToken acquireTokenByCertificate(TokenSpec spec) {
            SecurityTokenServiceConfig.HolderOfKeyConfig hok = config.getHolderOfKeyConfig();
            if (hok == null || hok.getPrivateKey() == null) {
               throw new TokenRequestRejectedException("No certificate and private key of the client");
            }
            return StandInSts.authenticate(hok.getCertificate(), spec);
         }

         @Override
         public SamlToken acquireTokenByToken(SamlToken token, TokenSpec spec) {
            return StandInSts.reissue(token, spec.getTokenLifetime(),
                  spec.getDelegationSpec() != null && spec.getDelegationSpec().isDelegable(), spec.isRenewable(),
                  spec.getConfirmation() == TokenSpec.Confirmation.NONE ? ConfirmationType.BEARER
                        : token.getConfirmationType());
         }

         @Override
         public SamlToken renewToken(SamlToken token, long lifetimeSecs) {
            if (!token.isRenewable()) {
               throw new TokenRequestRejectedException("The token is not renewable");
            }
            return StandInSts.reissue(token, lifetimeSecs, token.isDelegable(), true, token.getConfirmationType());
         }
      };
   }
}
