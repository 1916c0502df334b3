/*
 * Serves as the command-line entry point. It builds a Configuration from the arguments and, when
 * the help option was given, prints help and stops. Otherwise it passes the configuration to a
 * PluginConfigParser and runs parse.
 */
package com.vmware.h5.sdk.plugin.migration;

import com.vmware.h5.sdk.plugin.migration.config.Configuration;
import com.vmware.h5.sdk.plugin.migration.parser.Parser;
import com.vmware.h5.sdk.plugin.migration.parser.impl.PluginConfigParser;
import com.vmware.h5.sdk.plugin.migration.utils.PluginMigrationUtils;

public class PluginManifestConverter {

   /**
    * Main entry point for the tool.
    *
    * @param args arguments to the tool.
    */
   public static void main(String[] args) {
      Configuration config = new Configuration(args);
      if (config.isHelp()) {
         PluginMigrationUtils.printPluginManifestConverterHelp();
         return;
      }
      Parser pluginConfigParser = new PluginConfigParser(config);
      pluginConfigParser.parse();
   }
}
