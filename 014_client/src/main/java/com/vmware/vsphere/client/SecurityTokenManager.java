package com.vmware.vsphere.client;

import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vsphere.client.exceptions.TokenProviderException;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Hands out a solution user's token, acquired from the security token service by the solution
 * user's certificate and reused while it stays valid long enough.
 */
public interface SecurityTokenManager {

   /**
    * @return a token of the solution user valid for more than 600 seconds
    */
   SamlToken getToken(String solutionOwnerId, X509Certificate solutionUserCert,
         PrivateKey solutionUserPk) throws TokenProviderException;

   /**
    * @return a token of the solution user valid for more than the given seconds
    */
   SamlToken getToken(String solutionOwnerId, X509Certificate solutionUserCert,
         PrivateKey solutionUserPk, int durationSeconds) throws TokenProviderException;
}
