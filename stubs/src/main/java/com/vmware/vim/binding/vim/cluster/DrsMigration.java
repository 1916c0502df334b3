// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.cluster;

import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import java.util.Calendar;

public class DrsMigration extends DynamicData {
   public String key;
   public Calendar time;
   public ManagedObjectReference vm;
   public ManagedObjectReference source;
   public ManagedObjectReference destination;
}
