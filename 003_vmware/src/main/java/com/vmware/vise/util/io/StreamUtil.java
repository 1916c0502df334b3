package com.vmware.vise.util.io;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stream helpers.
 */
public final class StreamUtil {
   private static final Log _logger = LogFactory.getLog(StreamUtil.class);

   private StreamUtil() {
   }

   /**
    * Closes the stream (null is ignored); a failure to close is only logged.
    */
   public static void close(AutoCloseable stream) {
      if (stream == null) {
         return;
      }
      try {
         stream.close();
      } catch (Exception e) {
         _logger.debug("Failed to close " + stream, e);
      }
   }
}
