// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

public class FileSystemVolume {
   public static class FileSystemType {
      public static class NFS {
      }
      public static class NFS41 {
      }
      public static class PMEM {
      }
      public static class VMFS {
      }
      public static class VVOL {
      }
   }
}
