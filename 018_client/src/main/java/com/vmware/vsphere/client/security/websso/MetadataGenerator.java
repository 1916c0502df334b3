/*
 * Contract for the service provider's SAML metadata: processing it from a request, clearing it,
 * and supplying the SSO and SLO URIs and entity id.
 */
package com.vmware.vsphere.client.security.websso;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;

public interface MetadataGenerator {

   void processMetadata(ServletRequest req) throws IOException, ServletException;

   void clearMetadata();

   String getSsoUri();

   String getSloUri();

   String getEntityId(ServletRequest req) throws Exception;
}
