/*
 * Property provider that fetches a screenshot of a VM or snapshot from the server's screen
 * endpoint, sending the current session's cookie with the request. The image comes back as raw
 * bytes. The result is null when there is no session, the URL is not HTTPS, the status is not 200
 * or the request throws.
 */
package com.vmware.vsphere.client.vm.screenshot;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VmScreenshotPropertyProvider implements PropertyProviderBean {
   public static final String PROPERTY_VM_SCREENSHOT = "vmScreenshot";
   public static final int DEFAULT_SCREENSHOT_WIDTH = 400;
   public static final int DEFAULT_SCREENSHOT_HEIGHT = 300;
   public static final int DEFAULT_HTTPS_PORT = 443;
   /**
    * Used in milliseconds as both the connect timeout and the socket timeout, on the client and on
    * the request.
    */
   public static final int TIMEOUT = 10000;

   private static final Log _logger = LogFactory
         .getLog(VmScreenshotPropertyProvider.class);

   @type("VirtualMachine,VirtualMachineSnapshot")
   public byte[] getVmScreenshot(ManagedObjectReference moRef,
         VmScreenshotSize size) throws IOException, HttpException {
      byte[] imageBytes = null;

      VcService service = VimSessionUtil.getService(moRef.getServerGuid());
      if (service == null) {
         _logger.error("Cannot get VM screenshot, no session for server " + moRef.getServerGuid());
         return null;
      }
      StringBuilder sb = new StringBuilder(VcServiceUtil.getServiceUrl(service));
      sb.append("/screen?id=" + moRef.getValue());
      // The size is added only when both dimensions are positive; for example, height 300 and
      // width 400 append h=300 and w=400, while a zero width sends no size.
      if (size != null && size.height > 0 && size.width > 0) {
         sb.append("&h=" + size.height + "&w=" + size.width);
      }
      String strURL = sb.toString();

      HttpClient httpClient = new HttpClient();
      httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(TIMEOUT);
      httpClient.getHttpConnectionManager().getParams().setSoTimeout(TIMEOUT);

      GetMethod httpget = new GetMethod(strURL);
      httpget.getParams().setSoTimeout(TIMEOUT);

      //Add cookie for the current session
      String cookie = "vmware_soap_session="
            + service.getConnectionInfo().getSessionCookie();
      _logger.debug("Adding session cookie to the screenshot request");
      // The session cookie from the service connection is sent as a raw Cookie header on this one
      // request.
      httpget.addRequestHeader("Cookie", cookie);

      // The request is sent only when the service URL starts with https; otherwise null is
      // returned without contacting the server.
      if (strURL.startsWith("https")) {
            try {
               int statusCode = httpClient.executeMethod(httpget);
               _logger.debug("Get screenshot method status code: " + statusCode);

               // A non-200 status is logged and no response body is returned.
               if (statusCode != HttpStatus.SC_OK) {
                  _logger.error("HTTP Get VM screenshot method failed: " +
                        httpget.getStatusLine());
               } else {
                  // write the response body to the byte array
                  imageBytes = httpget.getResponseBody();
               }
            }
            catch (Exception e) {
               // Errors during the request are logged by message and swallowed, so the caller sees
               // null.
               _logger.error(e.getMessage());
            }
            finally {
               // The connection is released back to the client's connection manager whether the
               // call succeeded or not.
               httpget.releaseConnection();
            }
         }

      return imageBytes;
   }
}
