/*
 * Lists the conversion error codes, each paired with a message template. Several templates contain
 * %s slots that are meant to be filled by String.format with an extension type, an object type or
 * a class name. The manifest version the messages cite is taken from ManifestVersion.VERSION_1_0_0
 * when the messages are built.
 */
package com.vmware.h5.sdk.plugin.migration.error;

import com.vmware.h5.sdk.plugin.migration.version.ManifestVersion;

public enum PluginManifestError {
   GENERAL_UNSUPPORTED_ERR ("ERR_1001", ErrorMessage.GENERAL_UNSUPPORTED_MSG),
   GLOBAL_VIEWS_UNSUPPORTED_ERR ("ERR_1002", ErrorMessage.GLOBAL_VIEWS_UNSUPPORTED_MSG),
   ACTION_SPECS_UNSUPPORTED_ERR("ERR_1003", ErrorMessage.ACTION_SPECS_UNSUPPORTED_MSG),
   CONSTRAINTS_UNSUPPORTED_ERR ("ERR_1004", ErrorMessage.CONSTRAINTS_UNSUPPORTED_MSG),
   EXTENSIONS_UNSUPPORTED_ERR ("ERR_1005", ErrorMessage.EXTENSIONS_UNSUPPORTED_MSG),
   OBJECT_EXTENSIONS_UNSUPPORTED_ERR ("ERR_1006", ErrorMessage.OBJECT_EXTENSIONS_UNSUPPORTED_MSG);

   private final String errorCode;
   private final String message;

   PluginManifestError(String errCode, String message) {
      this.errorCode = errCode;
      this.message = message;
   }

   public String getErrorCode() {
      return this.errorCode;
   }

   public String getMessage() {
      return this.message;
   }

   /**
    * An enum's constants are created before its own static fields, so these non-constant strings
    * live in a separate nested class, which is initialized when the first constant reads from it.
    */
   private static class ErrorMessage {
      private static final String GENERAL_UNSUPPORTED_MSG =
            "The following extensions are not supported in the plugin manifest version " +
            ManifestVersion.VERSION_1_0_0.getVersion() + " for the extension type - %s.";

      /**
       * This starts with the general template, so it keeps that template's single %s slot for the
       * extension type.
       */
      private static final String GLOBAL_VIEWS_UNSUPPORTED_MSG = GENERAL_UNSUPPORTED_MSG +
            " Reason: since the current plugin manifest version " + ManifestVersion.VERSION_1_0_0.getVersion() +
            " supports only one global extension " +
            "Also, multiple global UI screens should be implemented in the plugin UI and nested into the single global view.";

      /**
       * The three %s slots are, in order, the extension type, the object type and the action
       * spec's class name.
       */
      private static final String ACTION_SPECS_UNSUPPORTED_MSG =
            "The following extensions are not supported for the extension type - %s and object type - %s. Reason: Unsupported action spec with class name %s";

      /**
       * Like the plain unsupported-extensions message, this one has no %s slot to fill.
       */
      private static final String CONSTRAINTS_UNSUPPORTED_MSG =
            "The following extension contains property conditions or privilege constraints in the metadata which are not supported in the plugin manifest version " +
            ManifestVersion.VERSION_1_0_0.getVersion();

      private static final String EXTENSIONS_UNSUPPORTED_MSG =
            "The following extensions are not supported in the plugin manifest version " +
            ManifestVersion.VERSION_1_0_0.getVersion();

      /**
       * The single slot takes the object type.
       */
      private static final String OBJECT_EXTENSIONS_UNSUPPORTED_MSG =
            "The following extensions are not supported for the object type %s";
   }
}
