package com.vmware.vise.util.i18n;

/**
 * Localizes the messages of one plug-in by id.
 */
public interface MessageLocalizer {
   /**
    * @return the localized message of the id with the values filled in
    */
   String getMessage(String id, String[] values);

   /**
    * @return the localized message of the id
    */
   String getMessage(String id);
}
