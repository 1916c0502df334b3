// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vm.guest;

public interface FileManager {
   public static class FileTransferInformation {
   }
   public static class PosixFileAttributes {
   }
}
