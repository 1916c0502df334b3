package com.vmware.vsphere.client.common.util;

import com.vmware.vise.util.XMLUtil;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.transform.TransformerException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class for OVF documents. Provides methods to transform and style them.
 *
 */
public class OvfUtil {
   private static final String OVF_STYLESHEET = "/ovfXmlStyle.xsl";
   
   private static final Log _logger = LogFactory.getLog(OvfUtil.class);
   
   /**
    * Styles a section of the OVF document with XSL stylesheet if it is not null or empty.
    */
   public static String styleOvfSection(String section) throws TransformerException, RuntimeException {
      // Null or "" is returned unchanged, and the stylesheet is not loaded.
      if (StringUtils.isEmpty(section)) {
         return section;
      }
      
      // The stylesheet is read from the classpath on every call, because the transform consumes
      // the stream.
      InputStream xslStream = OvfUtil.class.getResourceAsStream(OVF_STYLESHEET);
      if (null == xslStream) {
         throw new RuntimeException("Unable to load stylesheet");
      }
      
      String transformed = null;
      try {
         transformed = XMLUtil.xslTransform(section, xslStream);
      } finally {
         // The stream is closed even when the transform throws.
         try {
            xslStream.close();
         } catch (IOException e) {
            // A close failure is only logged at debug level, so it never masks the transform
            // result or its exception.
            _logger.debug("Exception trying to close XSL stream", e);
         }
      }
       
      return transformed;
   }
}
