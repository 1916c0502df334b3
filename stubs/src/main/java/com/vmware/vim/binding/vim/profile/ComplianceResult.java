// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.profile;

import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.LocalizableMessage;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import java.util.Calendar;

/**
 * Status names four values while complianceStatus is a plain String, so nothing ties the two
 * together.
 */
public class ComplianceResult extends DynamicData {
   public ManagedObjectReference profile;
   public String complianceStatus;
   public ManagedObjectReference entity;
   public Calendar checkTime;
   public ComplianceFailure[] failure;

   public String getComplianceStatus() {
      return complianceStatus;
   }

   public Calendar getCheckTime() {
      return checkTime;
   }

   public static class ComplianceFailure extends DynamicData {
      public LocalizableMessage message;
      public String expressionName;
      public ComplianceFailureValues[] failureValues;

      public static class ComplianceFailureValues extends DynamicData {
         public String comparisonIdentifier;
         public String profileInstance;
         public Object hostValue;
         public Object profileValue;
      }
   }

   public enum Status {
      compliant, nonCompliant, unknown, running;
   }
}
