// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vmodl;

/**
 * Base interface of the managed objects of a server.
 */
public interface ManagedObject {

   /** The reference of the object this stub stands for. */
   ManagedObjectReference _getRef();
}
