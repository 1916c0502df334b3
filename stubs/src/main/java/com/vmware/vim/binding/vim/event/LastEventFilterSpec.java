// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.event;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class LastEventFilterSpec extends DataObject {
   public ManagedObjectReference[] entity;
   public String[] type;
}
