// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.encryption;

public class CryptoManagerKmip {
   public static class CertificateInfo {
   }
   public static class ServerStatus {
   }
}
