package com.vmware.vsphere.dataprovider.util;

import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vcde.localization.BaseMessageKeys;
import com.vmware.vcde.localization.MessageKeysUtil;

/**
 * Message keys for logging and errors definitions for vsphere-dp-lib module.
 *
 */
public enum MessageKeys implements BaseMessageKeys {

   /**
    * Generic invalid argument
    */
   invalid_argument,

   /**
    * Validate number invalid range
    */
   validate_number_invalid_range,

   /**
    * Validate string empty
    */
   validate_string_empty,

   /**
    * Validate list empty
    */
   validate_list_empty,

   /**
    * Validate limit without sort
    */
   validate_limit_without_sort;

   private static final String PROJECT_NAME = "vsphere-dp-lib";

   /**
    * Each constant gets its own helper, built from the constant and the project name. The three
    * overrides below only delegate to it.
    */
   private final MessageKeysUtil util = new MessageKeysUtil(this, PROJECT_NAME);

   @Override
   public String getBundleKey() {
      return util.getBundleKey();
   }

   @Override
   public String getDefault(final Object... args) {
      return util.getDefault(args);
   }

   @Override
   public LocalizableMessage getLocalizable(final Object... args) {
      return util.getLocalizable(args);
   }
}
