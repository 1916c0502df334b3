// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.tokenservice;

public class TokenExchangeTypes {
   public static class ExchangeSpec {
   }
   public static class Info {
   }
}
