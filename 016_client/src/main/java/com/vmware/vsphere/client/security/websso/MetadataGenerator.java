package com.vmware.vsphere.client.security.websso;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

/**
 * Supplies the WebSSO URIs and metadata. The logon processor clears and reprocesses the metadata
 * after an STS certificate refresh.
 */
public interface MetadataGenerator {
   /**
    * Sets up properties used by WebSSO. 
    * 
    * @param request request object
    * @throws IOException
    * @throws ServletException
    */
   void processMetadata(ServletRequest request)
         throws IOException, ServletException;

   /**
    * Clears WebSSO metadata.
    */
   void clearMetadata();

   /**
    * The logon processor replaces this URI in the SAML target to build the fallback redirect URL.
    */
   String getSsoUri();

   String getSloUri();

   String getSpAlias(HttpServletRequest request);
   
   String getSpUrl(HttpServletRequest request);
   
   String getEntityId(ServletRequest req) throws Exception;

   
}
