// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.apigw.api.sso;

/** The kinds of SSO service endpoints. */
public enum SsoServiceEndpointType {
   STS, WEBSSO, ADMIN_SVC
}
