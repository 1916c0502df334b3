package com.vmware.h5.sdk.plugin.migration.config;

import static com.vmware.h5.sdk.plugin.migration.PluginMigratorConstants.HELP;
import static com.vmware.h5.sdk.plugin.migration.PluginMigratorConstants.HELP_ALIAS;
import static com.vmware.h5.sdk.plugin.migration.PluginMigratorConstants.OUTPUT_DIR;
import static com.vmware.h5.sdk.plugin.migration.PluginMigratorConstants.OUTPUT_DIR_ALIAS;
import static com.vmware.h5.sdk.plugin.migration.PluginMigratorConstants.PROJECT_DIR;
import static com.vmware.h5.sdk.plugin.migration.PluginMigratorConstants.PROJECT_DIR_ALIAS;
import static com.vmware.h5.sdk.plugin.migration.PluginMigratorConstants.SDK_VERSION;
import static com.vmware.h5.sdk.plugin.migration.PluginMigratorConstants.SDK_VERSION_ALIAS;

import com.vmware.h5.sdk.plugin.migration.utils.PluginMigrationUtils;
import com.vmware.h5.sdk.plugin.migration.version.ManifestVersion;
import com.vmware.h5.sdk.plugin.migration.version.ManifestVersionValidator;

/**
 * Contains the input options of the tool.
 *
 */
public class Configuration {
   private String projectDir;
   private String outputDir;
   private String sdkVersion;
   private boolean isHelp;

   public Configuration(String[] args) {
      processArgs(args);
   }

   public String getProjectDir() {
      return projectDir;
   }

   public void setProjectDir(String projectDir) {
      this.projectDir = projectDir;
   }

   public String getOutputDir() {
      return outputDir;
   }

   public void setOutputDir(String outputDir) {
      this.outputDir = outputDir;
   }

   public String getSdkVersion() {
      return sdkVersion;
   }

   public void setSdkVersion(String sdkVersion) {
      this.sdkVersion = sdkVersion;
   }

   public boolean isHelp() {
      return isHelp;
   }

   public void setHelp(boolean isHelp) {
      this.isHelp = isHelp;
   }

   /**
    * Parse the command line args input
    * @param args
    */
   private void processArgs(String[] args) {
      // Help wins over every other option, so a help run never exits over a missing projectDir or
      // a bad version.
      isHelp = isHelpOptionPresent(args);
      if (!isHelp) {
         projectDir = getOptionValue(args, PROJECT_DIR, PROJECT_DIR_ALIAS, true, "");
         outputDir = getOptionValue(args, OUTPUT_DIR, OUTPUT_DIR_ALIAS, false, "");
         // Empty values are rejected by getOptionValue, so sdkVersion is never empty here and is
         // always validated.
         sdkVersion = getOptionValue(args, SDK_VERSION, SDK_VERSION_ALIAS, false, ManifestVersion.VERSION_1_0_0.getVersion());

         if (!PluginMigrationUtils.isStringEmpty(sdkVersion) && !ManifestVersionValidator.validate(sdkVersion)) {
             System.out.println(String.format("The specified target sdk version %s is not supported", sdkVersion));
             // Ends the whole process with status 1, so building a Configuration from bad
             // arguments never returns.
             System.exit(1);
         }

         // An absent output option yields "", and output then goes to the project directory.
         if (PluginMigrationUtils.isStringEmpty(outputDir)) {
            outputDir = projectDir;
         }
      }
   }

   /**
    * Get the value for the corresponding option in the command line. If the required option
    * is not present or the value is not specified, print an error message and exit.
    * @param args The command line arguments
    * @param option The full option
    * @param optionAlias The alias option
    * @param isRequired True If the property is Required
    * @param defaultValue The value returned when an optional option is absent
    * @return The value for the option
    */
   private String getOptionValue(String[] args, String option, String optionAlias, boolean isRequired, String defaultValue) {
      // The first occurrence wins, and the next argument is taken as the value even if it is an
      // option: "-p -o" gives projectDir "-o".
      for (int i = 0, len = args.length; i < len; i++) {
         if (args[i].equalsIgnoreCase(option) || args[i].equalsIgnoreCase(optionAlias)) {
            // True when the option is the last argument and has no value after it.
            if (i + 1 > len - 1 || PluginMigrationUtils.isStringEmpty(args[i + 1])) {
               System.out.println(String.format("Option value is not present for option : %s", args[i]));
               System.exit(1);
            }
            return args[i + 1];
         }
      }

      // If the option is required, then it is an error
      if (isRequired) {
         System.out.println(String.format("Required option is not present : %s or %s", option, optionAlias));
         System.exit(1);
      }

      // If the option is not required, return the default value
      return defaultValue;
   }

   /**
    * Verify whether the help option is specified in the list of arguments
    * @param args The arguments
    * @return true If the help option is specified in the args
    */
   private boolean isHelpOptionPresent(String[] args) {
      // A help flag anywhere among the arguments counts, whatever else is present.
      for (String arg: args) {
         if (HELP.equalsIgnoreCase(arg) || HELP_ALIAS.equalsIgnoreCase(arg)) {
            return true;
         }
      }
      return false;
   }
}
