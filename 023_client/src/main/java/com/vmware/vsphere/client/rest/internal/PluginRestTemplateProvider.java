package com.vmware.vsphere.client.rest.internal;

import org.springframework.web.client.RestTemplate;

/**
 * Be able to create a RestTemplate instance which is targeted for communicating with a plugin's backend.
 */
public interface PluginRestTemplateProvider {
   /**
    * The thumbprint may be empty and the certificate null. Either one, when present, identifies
    * the plugin server.
    */
   RestTemplate create(final String thumbprint, final String pinnedCertificate);
}
