package com.vmware.vise.metadata;

import com.vmware.vise.util.i18n.MessageLocalizer;
import com.vmware.vise.util.i18n.ResourceUtil;

/**
 * Reads messages from a resource bundle through a class loader.
 */
public class ResourceUtilMessageLocalizer implements MessageLocalizer {
   private final ClassLoader _classLoader;
   private final String _bundleName;

   /**
    * @param bundleName the bundle, or null for a localizer that knows no message
    */
   public ResourceUtilMessageLocalizer(ClassLoader classLoader, String bundleName) {
      _classLoader = classLoader;
      _bundleName = bundleName;
   }

   @Override
   public String getMessage(String id) {
      return (_bundleName == null) ? null : ResourceUtil.getString(_bundleName, id, _classLoader);
   }

   @Override
   public String getMessage(String id, String[] values) {
      return (_bundleName == null) ? null
            : ResourceUtil.getString(_bundleName, id, values, _classLoader);
   }
}
