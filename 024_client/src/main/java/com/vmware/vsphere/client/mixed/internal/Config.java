/*
 * Reads two integer settings for the VMOMI HTTP client from a properties file found through the
 * class loader. It reads them once, in the static block, when the class is first initialized. Each
 * key has its own default value, which is passed to the lookup.
 */
package com.vmware.vsphere.client.mixed.internal;

import com.vmware.vise.util.PropertyUtil;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Configuration for the mixed service
 */
public class Config {

   private static final Log _logger = LogFactory.getLog(
         Config.class);
   private static final String CONFIG_FILE_NAME = "mixed-service.properties";

   /**
    * Both constants are final and set only in the static block, so the values stay fixed for the
    * life of the loaded class.
    */
   public static final int VMOMI_HTTP_CONNECTION_POOL_SIZE_VCF;
   public static final int VMOMI_HTTP_SOCKET_TIMEOUT_VCF;

   static {
      Properties configProperties = PropertyUtil.loadProperties(Config.class
            .getClassLoader(), CONFIG_FILE_NAME);

      // A missing file only logs a warning, and the null result is still handed to each lookup
      // below along with that key's default.
      if (configProperties == null) {
         _logger.warn("Properties file not found."
               + " Will use System properties or, if they are not "
               + "specified or not valid, will use defaults.");
      }

      VMOMI_HTTP_CONNECTION_POOL_SIZE_VCF = PropertyUtil.getIntProperty(
            configProperties,
            "vim.services.vmomi.http.connection.pool.size.vcf",
            1000);

      VMOMI_HTTP_SOCKET_TIMEOUT_VCF = PropertyUtil.getIntProperty(
            configProperties,
            "vim.services.vmomi.http.socket.timeout.vcf",
            600000); // 10 MINS
   }
}
