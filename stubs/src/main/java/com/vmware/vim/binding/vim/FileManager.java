// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

public interface FileManager extends ManagedObject {
   void makeDirectory(String name, ManagedObjectReference datacenter, boolean createParentDirectories);
   ManagedObjectReference delete(ManagedObjectReference datacenter, String name, String fileType);
   ManagedObjectReference copy(ManagedObjectReference sourceDatacenter, String sourceName, ManagedObjectReference destinationDatacenter, String destinationName, boolean force, String fileType);
   ManagedObjectReference move(ManagedObjectReference sourceDatacenter, String sourceName, ManagedObjectReference destinationDatacenter, String destinationName, boolean force, String fileType);
   void copy(ManagedObjectReference sourceDatacenter, String sourceName, ManagedObjectReference destinationDatacenter, String destinationName, boolean force, String fileType, Future<ManagedObjectReference> result);
   void move(ManagedObjectReference sourceDatacenter, String sourceName, ManagedObjectReference destinationDatacenter, String destinationName, boolean force, String fileType, Future<ManagedObjectReference> result);
   public enum FileType {
      File, VirtualDisk;
   }
}
