/*
 * Message keys shared by the vcde libraries. Each constant hands its id, English text and
 * localizable message to its own MessageKeysUtil under project vcde-util, so not_supported gets
 * the id com.vmware.vdcs.vcde-util.not.supported.
 */
package com.vmware.vcde.util;

import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vcde.localization.BaseMessageKeys;
import com.vmware.vcde.localization.MessageKeysUtil;

/**
 * Message keys shared by the vcde libraries.
 */
public enum MessageKeys implements BaseMessageKeys {

   internal_error,

   invalid_argument,

   not_supported;

   private static final String PROJECT_NAME = "vcde-util";

   /**
    * Built once per constant; PROJECT_NAME is a compile-time constant, which is why an enum
    * instance initializer may read it.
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
