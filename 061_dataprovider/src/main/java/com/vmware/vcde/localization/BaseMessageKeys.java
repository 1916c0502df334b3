package com.vmware.vcde.localization;

import com.vmware.vapi.std.LocalizableMessage;

/**
 * A message key of a module, reported to the client as a localizable message. Implemented by
 * the modules' MessageKeys enums, which delegate to a MessageKeysUtil.
 */
public interface BaseMessageKeys {

   /** @return the key's name within its module */
   String name();

   /** @return the message id, "com.vmware.vdcs.&lt;project&gt;.&lt;key with dots&gt;" */
   String getBundleKey();

   /** @return the English text of the message with the arguments filled in */
   String getDefault(Object... args);

   /** @return the message as sent to the client: id, English text and arguments */
   LocalizableMessage getLocalizable(Object... args);
}
