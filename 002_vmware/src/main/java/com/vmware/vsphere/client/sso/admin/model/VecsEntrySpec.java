/*
 * Converts a VecsEntry into a data object, copying its alias, date and entry type and wrapping
 * each chain certificate and the CRL in spec objects.
 */
package com.vmware.vsphere.client.sso.admin.model;

import com.vmware.identity.vecs.VecsEntry;
import com.vmware.identity.vecs.VecsEntryType;
import com.vmware.vise.core.model.data;
import com.vmware.vise.vim.security.certificates.X509CrlSpec;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@data
public class VecsEntrySpec {
   private static final Log _logger = LogFactory.getLog(VecsEntrySpec.class);
   
   public String alias;

   public List<com.vmware.vise.vim.security.certificates.X509Spec> certificateChain;

   public Date date;

   public VecsEntryType type;

   public X509CrlSpec crl;

   /**
    * Reads the entry's fields directly, so a null entry throws NullPointerException.
    */
   public VecsEntrySpec(VecsEntry entry) {
      this.alias = entry.alias;
      this.date = entry.date;
      this.type = entry.entryType;
      // Created before the null check, so an entry with no chain yields an empty list, never null.
      this.certificateChain = new ArrayList<com.vmware.vise.vim.security.certificates.X509Spec>();

      if(entry.certificateChain != null) {
         // Order is kept: the spec list follows the entry's chain one for one.
         for(X509Certificate certificate : entry.certificateChain) {
            // Builds the vise certificates X509Spec, not this package's class of the same name.
            com.vmware.vise.vim.security.certificates.X509Spec spec = new com.vmware.vise.vim.security.certificates.X509Spec(certificate);
            this.certificateChain.add(spec);
         }
      }

      // crl stays null when the entry has none, unlike certificateChain.
      if(entry.crl != null) {
         this.crl = new X509CrlSpec(entry.crl);
      }
   }
}
