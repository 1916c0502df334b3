package com.vmware.vsphere.client.tagging;

import com.vmware.vise.util.i18n.MessageLocalizer;

/**
 * Delegates to Util, so ids are looked up in the TaggingService bundle through this plugin's class
 * loader.
 */
public class TaggingMessageLocalizer implements MessageLocalizer {

   /**
    * Implementation of the
    * {@link com.vmware.vise.util.i18n.MessageLocalizer#getMessage(String,
    * String[])}
    * method.
    *
    * {@inheritDoc}
    */
   @Override
   public String getMessage(String id, String[] val) {
      return Util.getLocalizedString(id, val);
   }

   /**
    * Implementation of the
    * {@link com.vmware.vise.util.i18n.MessageLocalizer#getMessage(String)}
    *
    * {@inheritDoc}
    */
   @Override
   public String getMessage(String id) {
      return Util.getLocalizedString(id);
   }
}
