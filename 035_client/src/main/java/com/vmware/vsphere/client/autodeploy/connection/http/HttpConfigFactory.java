package com.vmware.vsphere.client.autodeploy.connection.http;

import com.vmware.vim.vmomi.client.http.HttpConfiguration;

/**
 * Small SPI for creating {@link HttpConfiguration} object.
 * 
 ***/
public interface HttpConfigFactory {

   /**
    * Obtains the configuration object needed to make secure
    * HTTP/HTTPS connection to the vCenter VMOMI server.
    * 
    ** @return the HTTP configuration
    */
   HttpConfiguration getHttpConfig();

}
