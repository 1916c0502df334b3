/*
 * Holds the HTTP header name carrying the solution install token.
 */
package com.vmware.vsphere.client.rest;

public class RestEndpointsConstants {

   public static final String SOLUTION_INSTALL_TOKEN_HEADER =
         "solution-install-token";
}
