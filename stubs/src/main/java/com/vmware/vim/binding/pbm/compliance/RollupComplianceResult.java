// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.pbm.compliance;

import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.vmodl.DataObject;
import java.util.Calendar;

public class RollupComplianceResult extends DataObject {
   public Calendar oldestCheckTime;
   public ServerObjectRef entity;
   public String overallComplianceStatus;
   public boolean profileMismatch;
   public ComplianceResult[] result;
   public ComplianceResult[] getResult() {
      return result;
   }
}
