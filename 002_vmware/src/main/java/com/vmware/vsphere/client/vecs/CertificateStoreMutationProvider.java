/*
 * Creates and deletes certificate stores, and entries inside them, through the VecsService given
 * to the constructor. The overloads are chosen by spec type: a CertificateStoreSpec acts on a
 * whole store, and a TrustedCertEntrySpec acts on one entry found by its alias. Each method makes
 * its service call inside a try block and returns an OperationResult instead of throwing. On
 * failure it logs the exception and stores it in result.error; on success result.error is left
 * unset. Every catch block unwraps UndeclaredThrowableException in the same way, so callers
 * receive the underlying cause where one exists.
 */
package com.vmware.vsphere.client.vecs;

import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.util.security.CertificateUtil;
import com.vmware.vise.vim.vecs.VecsService;
import com.vmware.vsphere.client.vecs.model.CertificateStoreSpec;
import com.vmware.vsphere.client.vecs.model.TrustedCertEntrySpec;

import java.lang.reflect.UndeclaredThrowableException;
import java.net.URI;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CertificateStoreMutationProvider implements MutationProvider {

   private static final Log _logger = LogFactory.getLog(CertificateStoreMutationProvider.class);

   private final VecsService _vecsService;
   

   public CertificateStoreMutationProvider(VecsService vecsService) {
      super();
      this._vecsService = vecsService;
   }

   /**
    * Creates an empty store named by storeSpec.name; the other fields of the spec are not read.
    */
   public OperationResult add(CertificateStoreSpec storeSpec) {
      
      OperationResult result = new OperationResult();
      try{
         _vecsService.createCertStore(storeSpec.name);
      }
      catch(Exception ex){
         // Checked exceptions thrown through a dynamic proxy arrive wrapped in
         // UndeclaredThrowableException. Here the cause of the wrapped throwable, two levels down,
         // is stored in the result when it is an Exception, else the wrapped throwable itself.
         if(ex instanceof UndeclaredThrowableException){
            UndeclaredThrowableException ute=(UndeclaredThrowableException)ex;
            Throwable t=ute.getUndeclaredThrowable();
            // Example: the proxy throws an UndeclaredThrowableException that wraps an
            // InvocationTargetException whose cause is an IOException. The IOException is what
            // gets stored. If the wrapped throwable has no Exception cause, the wrapped throwable
            // itself is stored when it is an Exception.
            if(t.getCause() instanceof Exception){
               t=t.getCause();
            }
            result.error=(t instanceof Exception)?(Exception)t:ex;
         }
         else{
            result.error=ex;
         }        
         // The message logged is that of the outer exception caught, not the unwrapped one stored
         // in result.error, so for a proxy wrapper it may be null.
         _logger.error(ex.getMessage());
      }
      return result;
   }

   /**
    * An absent or zero-length key selects a trusted-certificate entry built from one decoded
    * certificate. Any key bytes select a private-key entry, built from the full certificate chain,
    * the parsed key, the key password and the autoRefresh flag.
    */
   public OperationResult add(TrustedCertEntrySpec trustedCertEntry) {
      OperationResult result = new OperationResult();
      if(trustedCertEntry.key == null  || trustedCertEntry.key.length==0){
         try{
            X509Certificate c=CertificateUtil.decodeCertificate(trustedCertEntry.certificate);
            _vecsService.addTrustedCertEntry(trustedCertEntry.storeName, 
                     trustedCertEntry.alias, 
                     c);
         }
         catch(Exception ex){
               if(ex instanceof UndeclaredThrowableException){
                  UndeclaredThrowableException ute=(UndeclaredThrowableException)ex;
                  Throwable t=ute.getUndeclaredThrowable();
                  if(t.getCause() instanceof Exception){
                     t=t.getCause();
                  }
                  result.error=(t instanceof Exception)?(Exception)t:ex;
               }
               else{
                  result.error=ex;
               }        
               _logger.error(ex.getMessage());
           }
      }      
      else{
         try{
            X509Certificate[] chain=CertificateUtil.getCertificateChain(trustedCertEntry.certificate);
            // The key bytes become a String in the platform default charset before parsing, so
            // they are expected to hold text-encoded key data.
            PrivateKey key=CertificateUtil.getPrivateKey(new String(trustedCertEntry.key));
            _vecsService.addPrivateKeyEntry(trustedCertEntry.storeName, 
                     trustedCertEntry.alias, 
                     chain, 
                     key, 
                     trustedCertEntry.keyPassword.toCharArray(), 
                     trustedCertEntry.autoRefresh);
         }
         catch(Exception ex){
            if(ex instanceof UndeclaredThrowableException){
                  UndeclaredThrowableException ute=(UndeclaredThrowableException)ex;
                  Throwable t=ute.getUndeclaredThrowable();
                  if(t.getCause() instanceof Exception){
                     t=t.getCause();
                  }
                  result.error=(t instanceof Exception)?(Exception)t:ex;
               }
               else{
                  result.error=ex;
               }        
             _logger.error(ex.getMessage());
         }
         
         
      }
      return result;
   }

   
      
   /**
    * Deletes the store specified 
    */
   public OperationResult remove(URI adapterInstanceUri,CertificateStoreSpec storeSpec) {
      OperationResult result = new OperationResult();
      try{
         _vecsService.deleteCertStore(storeSpec.name);
      }
      catch(Exception ex){
         if(ex instanceof UndeclaredThrowableException){
                  UndeclaredThrowableException ute=(UndeclaredThrowableException)ex;
                  Throwable t=ute.getUndeclaredThrowable();
                  if(t.getCause() instanceof Exception){
                     t=t.getCause();
                  }
                  result.error=(t instanceof Exception)?(Exception)t:ex;
               }
               else{
                  result.error=ex;
               }        
              _logger.error(ex.getMessage());
      }
      return result;
   }

   /**
    * Deletes the entry with the alias specified from its store
    */

   public OperationResult remove(URI adapterInstanceUri,TrustedCertEntrySpec trustedCertEntry) {
      OperationResult result = new OperationResult();
      try{
         // deleteEntryByAlias takes the alias first and the store name second, which is the
         // reverse of the store-then-alias order used by the add calls.
         _vecsService.deleteEntryByAlias(trustedCertEntry.alias, trustedCertEntry.storeName);         
      }
      catch(Exception ex){
            if(ex instanceof UndeclaredThrowableException){
                  UndeclaredThrowableException ute=(UndeclaredThrowableException)ex;
                  Throwable t=ute.getUndeclaredThrowable();
                  if(t.getCause() instanceof Exception){
                     t=t.getCause();
                  }
                  result.error=(t instanceof Exception)?(Exception)t:ex;
               }
               else{
                  result.error=ex;
               }        
              _logger.error(ex.getMessage());
      }
      return result;
   }


}
