/*
 * Posts a login check result as a connectivity check event.
 */
package com.vmware.vsphere.client.security.oauth2.subscription;

public interface ConnectivityCheckResultPoster {
   void postConnectivityCheckEventAsync(final LoginRestrictionChecker.LoginCheckResult loginCheckResult);
}
