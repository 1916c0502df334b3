// Stands in for the maker's library: only what this project calls.
package com.vmware.cis.sso.client;

public class SsoClient extends RuntimeException {
   public static class SsoClientException extends RuntimeException {
   }
}
