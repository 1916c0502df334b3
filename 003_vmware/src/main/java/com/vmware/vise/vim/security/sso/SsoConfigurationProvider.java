package com.vmware.vise.vim.security.sso;

/**
 * The SSO settings of the client.
 */
public interface SsoConfigurationProvider {
   /**
    * @return how far the clocks of the client and of the SSO server may differ
    */
   long getClockToleranceInSeconds();
}
