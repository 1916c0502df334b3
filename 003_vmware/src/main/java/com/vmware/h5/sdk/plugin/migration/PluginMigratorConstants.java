/*
 * Holds shared constants for the migration tool: command-line option names with short aliases,
 * descriptor and output file names, XML element names, manifest keys, portlet sizes, action class
 * names, property names and the help text.
 */
package com.vmware.h5.sdk.plugin.migration;

public class PluginMigratorConstants {
   // Constants for the input project directory options
   public static final String PROJECT_DIR = "--projectDir";
   /**
    * Configuration accepts either the long form or the alias of each option, ignoring case, and
    * takes the option's value from the argument that follows it.
    */
   public static final String PROJECT_DIR_ALIAS = "-p";
   public static final String OUTPUT_DIR = "--outputDir";
   public static final String OUTPUT_DIR_ALIAS = "-o";
   public static final String SDK_VERSION = "--sdkVersion";
   public static final String SDK_VERSION_ALIAS = "-v";
   public static final String HELP = "--help";
   public static final String HELP_ALIAS = "-h";

   // Constant for plugin descriptor file names.
   public static final String PLUGIN_XML_FILE = "plugin.xml";
   public static final String PLUGIN_PKG_FILE = "plugin-package.xml";
   public static final String PLUGIN_JSON_FILE = "plugin.json";

   // XML constants
   public static final String EXTENSION = "extension";
   public static final String EXTENDED_POINT = "extendedPoint";

   // Default SDK Version
   public static final String DEFAULT_SDK_VERSION = "1.0.0";
   public static final String LOCALES_DIR = "locales";
   public static final String MANIFEST_FILE = "MANIFEST.MF";

   public static final String REPORT_FILE = "report.txt";
   public static final String SPRITE_IMAGE_FILE = "sprite-image.png";

   public static final String ERROR_MESSAGE_PREFIX = "ERROR";
   public static final String WARNING_MESSAGE_PREFIX = "WARN";
   /**
    * A MANIFEST.MF line has the form "Web-ContextPath: value", so this colon splits a key such as
    * the two below from its value.
    */
   public static final String MANIFEST_FILE_CONTENT_SEPARATOR = ":";

   public static final String MANIFEST_VERSION = "Manifest-Version";
   public static final String WEB_CONTEXT_PATH = "Web-ContextPath";

   /**
    * Portlet heights are kept as strings, while the int sizes below are numbers.
    */
   public static final String PORTLET_HEIGHT_ONE = "1";
   public static final String PORTLET_HEIGHT_TWO = "2";

   /**
    * The one-row size is height 3 by width 2 and the two-row size is height 5 by width 2, so only
    * the height differs.
    */
   public static final int ONE_ROW_PORTLET_HEIGHT = 3;
   public static final int ONE_ROW_PORTLET_WIDTH = 2;
   public static final int TWO_ROW_PORTLET_HEIGHT = 5;
   public static final int TWO_ROW_PORTLET_WIDTH = 2;

   /**
    * These are fully qualified Java class names stored as plain strings, so this class needs no
    * compile-time dependency on those classes.
    */
   public static final String MODAL_ACTION =
         "com.vmware.vsphere.client.HtmlPluginModalAction";
   public static final String HTML_BRIDGE_ACTION =
         "com.vmware.vsphere.client.htmlbridge.HtmlActionDelegate";

   /**
    * The value is a short of 32.
    */
   public static final short ICON_SIZE = 32;

   public static final String CONFIG_TEMPLATE_PROPERTY = "config/template";
   public static final String IS_NORMAL_OR_PRIMARY_VM_PROPERTY = "isNormalVMOrPrimaryFTVM";
   public static final String IS_NORMAL_VM_PROPERTY = "isNormalVM";

   public static final String PLUGIN_API_VERSION_PROPERTY = "plugin.api.version";

   /**
    * Only --projectDir is required. Without --outputDir, output goes to the project directory, and
    * without --sdkVersion the target is 1.0.0, which matches how Configuration fills in its
    * defaults.
    */
   public static final String HELP_TEXT = "Options:\n\n" +
         "--projectDir or -p : Required path to the project directory which contains the plugin.xml, " +
         "MANIFEST.MF, locale properties files and plugin's css and images.\n\n" +
         "--outputDir or -o  : Optional path to the output directory where the converted plugin.json, " +
         "sprite image file and report.txt file are placed. If this option is not specified then the " +
         "converted files will be placed in the project directory specified with --projectDir or -p option.\n\n" +
         "--sdkVersion or -v : Optional property to specify the target sdk version for the manifest " +
         "conversion. The default value is the initial sdk version \"1.0.0\".\n\n" +
         "--help or -h       : Provides help on the input options.";

}
