package com.vmware.vsphere.client.h5.vm.model;

import com.vmware.vim.binding.pbm.profile.IofilterInfo;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vise.core.model.annotation.Dto;

import java.util.Map;

@Dto
public class VmStoragePageData {
   /**
    * The storage policies that are currently associated with the VM or VM's disks.
    */
   public Map<String, ProfileStoragePageData> profileStoragePageData;

   /**
    * The error message that has been encountered during reconcile
    */
   public String profileError;

   /**
    * Policy content paired with its I/O filter info. Entries are keyed by string in
    * profileStoragePageData.
    */
   @Dto
   public static class ProfileStoragePageData {
      public Profile profileContent;
      public IofilterInfo[] iofilterInfo;
   }
}
