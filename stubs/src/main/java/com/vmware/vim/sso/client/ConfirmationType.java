// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.sso.client;

public class ConfirmationType {
   public static class BEARER {
   }
}
