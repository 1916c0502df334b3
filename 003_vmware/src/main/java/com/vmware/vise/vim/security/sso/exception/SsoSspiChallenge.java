package com.vmware.vise.vim.security.sso.exception;

/**
 * The SSO server answers a Windows session (SSPI) login with a challenge: the
 * client must send the next token of the negotiation.
 */
public class SsoSspiChallenge extends SsoServiceException {
   private static final long serialVersionUID = 1L;

   private final String _base64Token;

   public SsoSspiChallenge(String base64Token) {
      super("SSPI challenge");
      _base64Token = base64Token;
   }

   /**
    * @return the server's token of the challenge, base64-encoded
    */
   public String getBase64Token() {
      return _base64Token;
   }
}
