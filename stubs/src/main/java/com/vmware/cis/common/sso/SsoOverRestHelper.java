// Stands in for the maker's library: only what this project calls.
package com.vmware.cis.common.sso;

public class SsoOverRestHelper extends RuntimeException {
   public static class SsoOverRestHelperException extends RuntimeException {
   }
}
