// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;
import java.util.Calendar;

public interface CertificateManager extends ManagedObject {
   CertificateManager.CertificateInfo getCertificateInfo();

   public static class CertificateInfo extends DataObject {
      private static final long serialVersionUID = 1L;

      public String issuer;
      public String subject;
      public Calendar notBefore;
      public Calendar notAfter;
      public String status;

      public String getIssuer() {
         return issuer;
      }

      public String getSubject() {
         return subject;
      }

      public Calendar getNotBefore() {
         return notBefore;
      }

      public Calendar getNotAfter() {
         return notAfter;
      }

      public String getStatus() {
         return status;
      }
   }
}
