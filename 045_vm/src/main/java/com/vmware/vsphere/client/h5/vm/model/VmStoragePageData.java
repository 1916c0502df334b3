/*
 * Storage page data: a map from string key to a profile's content and its I/O filter info, plus an
 * error message string.
 */
package com.vmware.vsphere.client.h5.vm.model;

import com.vmware.vim.binding.pbm.profile.IofilterInfo;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vise.core.model.annotation.Dto;

import java.util.Map;

@Dto
public class VmStoragePageData {
   public static class ProfileStoragePageData {
      public Profile profileContent;
      public IofilterInfo[] iofilterInfo;
   }

   public Map<String, ProfileStoragePageData> profileStoragePageData;
   public String profileError;
}
