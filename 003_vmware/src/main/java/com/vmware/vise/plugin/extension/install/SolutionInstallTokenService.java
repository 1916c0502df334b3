package com.vmware.vise.plugin.extension.install;

import com.vmware.vise.plugin.extension.install.model.SolutionInstallContext;

/**
 * Knows the tokens solutions use to register their extensions while they are
 * installed (header "solution-install-token").
 */
public interface SolutionInstallTokenService {

   /**
    * Issues a token that lets the solution register its extensions with the manager servers of
    * the context, until it expires.
    *
    * @return the token
    */
   String issueToken(SolutionInstallContext context);

   /**
    * @return the context of the token, null when the token is unknown or expired
    */
   SolutionInstallContext findToken(String token);

   /**
    * @return true when the token is known and not expired
    */
   boolean isValidToken(String token);
}
