/*
 * Answers data queries for the "sso:CertificateStoreManager" model type by reading certificate
 * stores through the VecsService given to the constructor. It lists store names, lists the entries
 * of one store, or fetches one entry by alias, and wraps each VecsEntry in a VecsEntrySpec for the
 * client. Service failures are logged and never rethrown. What a method returns after a failure
 * differs per method.
 */
package com.vmware.vsphere.client.vecs;

import com.vmware.identity.vecs.VecsEntry;
import com.vmware.vise.data.ModelMetadata;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.vim.vecs.VecsService;
import com.vmware.vsphere.client.sso.admin.model.FindStoreEntrySpec;
import com.vmware.vsphere.client.sso.admin.model.VecsEntrySpec;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CertificateStorePropertyProvider implements PropertyProviderBean {

   private static final Log _logger = LogFactory.getLog(CertificateStorePropertyProvider.class);

   private final VecsService _vecsService;

   public CertificateStorePropertyProvider(VecsService vecsSevice) {
      super();
      this._vecsService = vecsSevice;
   }

   /**
    * Get all the certificate stores on the server.
    * 
    * @return List of store names.
    */
   @ModelMetadata(type = "sso:CertificateStoreManager", property = "certificateStores")
   public List<String> getCertificateStores(Object context) {
      try {
         return _vecsService.enumCertStores();
      } catch (Exception ex) {

         _logger.error("Error while getting stores" + ex);
         // On failure an empty list is returned, so callers cannot tell a failed call from a
         // server with no stores.
         return new ArrayList<String>();
      }
   }

   /**
    * Get all the certificate entries in the specified store on the server.
    * 
    * @return List of VecsEntrySpec.
    */
   @ModelMetadata(type = "sso:CertificateStoreManager", property = "certificateStoreEntries")
   public List<VecsEntrySpec> getCertificateStoreEntries(Object context, FindStoreEntrySpec spec) {
      Enumeration enumer = null;
      List<VecsEntrySpec> list = new ArrayList<VecsEntrySpec>();
      try {
         enumer = _vecsService.enumerateEntries(spec.name, spec.infoLevel);
         // A null enumeration from the service yields null. An exception instead leaves enumer
         // null, so the loop is skipped and an empty list is returned: callers see null in one
         // case and an empty list in the other.
         if (enumer == null) {
            return null;
         }
      } catch (Exception ex) {
         _logger.error("Error while getting entries in store: " + spec.name + " " + ex);
      }
      while (enumer != null && enumer.hasMoreElements()) {
         // wrap each entry in a spec object
         list.add(new VecsEntrySpec((VecsEntry) enumer.nextElement()));
      }
      return list;
   }

   /**
    * Get the certificate entry by alias from the specified store on the server
    * 
    * @return VecsEntrySpec.
    */
   @ModelMetadata(type = "sso:CertificateStoreManager", property = "certificateStoreEntry")
   public VecsEntrySpec getEntryByAlias(Object context, FindStoreEntrySpec spec) {
      VecsEntry entry = null;
      try {
         entry = _vecsService.getEntryByAlias(spec.name, spec.alias, spec.infoLevel);
      }
      catch (Exception ex) {
         _logger.error("Error while getting entries in store: " + spec.name + " " + ex);
      }
      // A spec is built even when the lookup threw, in which case entry is still null and is
      // passed to the VecsEntrySpec constructor as-is.
      return new VecsEntrySpec(entry);
   }

}
