// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vm.guest;

import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Transfer information here holds only the URL, not the library's size and attributes; listing
 * files and making directories are absent.
 */
public interface FileManager extends ManagedObject {
   String initiateFileTransferToGuest(ManagedObjectReference vm, GuestAuthentication auth, String guestFilePath, FileAttributes fileAttributes, long fileSize, boolean overwrite);
   FileTransferInformation initiateFileTransferFromGuest(ManagedObjectReference vm, GuestAuthentication auth, String guestFilePath);
   String createTemporaryDirectory(ManagedObjectReference vm, GuestAuthentication auth, String prefix, String suffix, String directoryPath);
   void deleteFile(ManagedObjectReference vm, GuestAuthentication auth, String filePath);
   void deleteDirectory(ManagedObjectReference vm, GuestAuthentication auth, String directoryPath, boolean recursive);

   public static class FileAttributes extends DynamicData {
   }

   public static class PosixFileAttributes extends FileAttributes {
      public Long permissions;
   }

   public static class FileTransferInformation extends DynamicData {
      public String url;

      public String getUrl() {
         return url;
      }
   }
}
