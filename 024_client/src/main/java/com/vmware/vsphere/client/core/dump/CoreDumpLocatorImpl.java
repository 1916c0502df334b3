/*
 * Finds the directory where core dumps go by reading a dump root setting from the Virgo medic
 * properties file, resolved against the working directory. It falls back to a logs folder when the
 * file is absent, or to a default path when the key is missing.
 */
package com.vmware.vsphere.client.core.dump;

import com.vmware.vise.util.common.Environment;
import com.vmware.vise.util.core.dump.CoreDumpLocator;
import com.vmware.vise.util.io.StreamUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CoreDumpLocatorImpl implements CoreDumpLocator {

   private static final String MEDIC_CONFIG_FILE = 
      "configuration" + Environment.fileSeparator() 
      + "org.eclipse.virgo.medic.properties";
   
   private static final Log _logger = LogFactory.getLog(CoreDumpLocatorImpl.class);

   @Override
   public String getCoreDumpDirectory() {
      
      FileInputStream in = null;
      Properties properties = new Properties();
      File medicConfigFile = new File(MEDIC_CONFIG_FILE);
      // With no config file, dumps go to logs under the working directory, e.g. user.dir /opt/app
      // gives /opt/app/logs on Unix.
      if (medicConfigFile.exists() == false) {
         return System.getProperty("user.dir") + Environment.fileSeparator() + "logs";
      }
      
      try {
         in = new FileInputStream(MEDIC_CONFIG_FILE);
         properties.load(in);
      } catch (Exception e) {
         _logger.error("Error while loading " + MEDIC_CONFIG_FILE);
         // A file that exists but cannot be read yields null rather than a fallback, so callers
         // must handle null.
         return null;
      } finally {
         StreamUtil.close(in);
      }

      String key = "dump.root.directory";
      String defaultValue = "serviceability/dump";
      String dumpDir = properties.getProperty(key, defaultValue);

      // The property uses forward slashes, so on Windows they become the platform separator and
      // the default becomes serviceability\dump.
      if (SystemUtils.IS_OS_WINDOWS) {
         dumpDir = dumpDir.replace("/", Environment.fileSeparator());
      }
      return dumpDir;
   }

}
