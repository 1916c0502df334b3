// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class TaskFilterSpec extends DataObject {
   public ManagedObjectReference alarm;
   public String[] rootTaskKey;
   public ByEntity entity;
   public TaskInfo.State[] state;
   public ByUsername userName;
   public String[] activationId;
   public ManagedObjectReference scheduledTask;
   public int[] eventChainId;
   public String[] parentTaskKey;
   public void setActivationId(String[] activationId) {
      this.activationId = activationId;
   }
   public static class ByEntity extends DataObject {
      public ManagedObjectReference entity;
      public RecursionOption recursion;
   }
   public static class ByUsername extends DataObject {
      public String[] userList;
   }
   /**
    * The library's recursion option also has self and children; this stub has only all.
    */
   public enum RecursionOption {
      all;
   }
}
