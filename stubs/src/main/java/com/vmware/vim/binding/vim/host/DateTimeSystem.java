// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;
import java.util.Calendar;

public interface DateTimeSystem extends ManagedObject {
   Calendar queryDateTime();
   void refresh();
   DateTimeSystem.ServiceTestResult testTimeService();
   void updateConfig(DateTimeConfig config);
   void updateDateTime(Calendar dateTime);

   public static class ServiceTestResult extends DataObject {
      private static final long serialVersionUID = 1L;
   }
}
