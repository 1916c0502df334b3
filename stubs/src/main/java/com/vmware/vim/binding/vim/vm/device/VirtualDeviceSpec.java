// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vm.device;

import com.vmware.vim.binding.vim.encryption.CryptoSpec;
import com.vmware.vim.binding.vim.vm.ProfileSpec;
import com.vmware.vim.binding.vmodl.DynamicData;

public class VirtualDeviceSpec extends DynamicData {
   public Operation operation;
   public FileOperation fileOperation;
   public VirtualDevice device;
   public BackingSpec backing;
   public ProfileSpec[] profile;

   public void setOperation(Operation operation) {
      this.operation = operation;
   }

   public void setFileOperation(FileOperation fileOperation) {
      this.fileOperation = fileOperation;
   }

   public void setDevice(VirtualDevice device) {
      this.device = device;
   }

   public ProfileSpec[] getProfile() {
      return profile;
   }

   public void setProfile(ProfileSpec[] profile) {
      this.profile = profile;
   }

   public static class BackingSpec extends DynamicData {
      public CryptoSpec crypto;
   }

   /**
    * Holds no destroy constant, unlike the library's create, destroy and replace.
    */
   public enum FileOperation {
      create, replace;
   }

   public enum Operation {
      add, edit, remove;
   }
}
