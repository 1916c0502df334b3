/*
 * Serves a host profile as a .vpf file download for the "hostProfileExportData" path. download
 * checks that objectId is present and refers to a HostProfile, then looks up its name; failures
 * end in a 400 with a localized message before headers are set. The name, stripped of quotes and
 * percent-encoded, forms both file names in Content-Disposition, and headers are flushed. The
 * export data is then queried and written, or an error is logged when it is empty. Both queries
 * use the one query service.
 */
package com.vmware.vsphere.client.hostprofile.h5.impl;

import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vim.binding.vim.profile.host.HostProfile;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.http.transport.data.IDownloadHandler;
import com.vmware.vsphere.client.hostprofile.impl.I18nUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Export host profile service
 */
public class HostProfileDownloadService implements IDownloadHandler {

   /**
    * Used only to record an empty export result, which cannot reach the client once headers are
    * sent.
    */
   private final static Log logger = LogFactory.getLog(HostProfileDownloadService.class);

   private static final String OBJECT_ID = "objectId";
   private static final String HOST_PROFILE_EXPORT_DATA = "hostProfileExportData";
   private static final String NAME = "name";
   /**
    * Reused for the name lookup and the export data lookup of each download.
    */
   private final QueryService _queryService;

   /**
    * HostProfileDownloadService constructor
    * @param queryServiceFactory query service factory
    */
   public HostProfileDownloadService(final QueryServiceFactory queryServiceFactory) {
      _queryService = queryServiceFactory.getQueryService();
   }

   @Override
   public boolean canHandleDownloadRequest(HttpServletRequest request, String downloadPath) {
      // Exact, case-sensitive match on the download path.
      return downloadPath != null
            && "hostProfileExportData".equals(downloadPath);
   }

   @Override
   public void download(HttpServletRequest request, HttpServletResponse response)
         throws Exception {
      String objectId = request.getParameter(OBJECT_ID);
      if (objectId == null) {
         response.sendError(HttpServletResponse.SC_BAD_REQUEST,
               I18nUtil.getLocalizedString("downloadService.missingReference"));
         return;
      }
      // Check if it valid reference
      ManagedObjectReference hostProfileRef = ManagedObjectUtil.stringToMoref(objectId);
      // Only host profile references are accepted, unlike the customizations download.
      if (!ManagedObjectUtil.isOfType(hostProfileRef, HostProfile.class)) {
         response.sendError(HttpServletResponse.SC_BAD_REQUEST,
               I18nUtil.getLocalizedString("downloadService.invalidReference"));
         return;
      }
      String entityName = StringUtils.EMPTY;
      // Get entity selected
      ResultSet resultSet = _queryService.select(NAME).from(hostProfileRef.getType())
         .where("@modelKey", PropertyPredicate.ComparisonOperator.EQUAL, hostProfileRef).fetch();
      // A well-formed host profile reference that matches no object is rejected as invalid.
      if (resultSet.getItems().isEmpty()) {
         response.sendError(HttpServletResponse.SC_BAD_REQUEST,
               I18nUtil.getLocalizedString("downloadService.invalidReference"));
         return;
      }
      ResourceItem resourceItem = resultSet.getItems().get(0);
      List<Object> values = resourceItem.getPropertyValues();
      // Without a name value the file becomes "_host_profile.vpf". Quotes are removed so the plain
      // name cannot end the quoted header value early.
      if (!values.isEmpty()) {
         // Replace unwanted chars if we have such
         entityName = ((String) values.get(0)).replaceAll("\"", StringUtils.EMPTY);
      }
      // Percent-encodes each code point as UTF-8, writing spaces as %20 instead of URLEncoder's
      // '+'. Example: "Gold Profile" becomes "Gold%20Profile".
      StringBuilder entityNameEscaped = new StringBuilder();
      for (int entityChar : entityName.codePoints().toArray()) {
         if (entityChar == ' ') {
            entityNameEscaped.append("%20");
         } else {
            entityNameEscaped
            .append(URLEncoder.encode(String.valueOf(Character.toChars(entityChar)), "UTF-8"));
         }
      }

      // Get file name
      String fileName = entityName + "_host_profile.vpf";
      // Matches the plain name's suffix so both header forms name the same file.
      String fileNameEscaped = entityNameEscaped.toString()
         + "_host_profile.vpf";
      // Setup the response headers
      response.setContentType("application/octet-stream;charset=UTF-8");
      // The plain quoted name is a fallback for clients that do not read the UTF-8 filename* form.
      String contentDispositionHeader = String.format(
            "attachment;filename=\"%1s\";filename*=UTF-8''%2s", fileName,
            fileNameEscaped);
      // The flushBuffer after this commits status and headers before the export data is fetched.
      response.setHeader("Content-Disposition", contentDispositionHeader);
      // Brief the browser on printing this out
      response.flushBuffer();

      // Send the result to the client
      downloadHostProfile(response, hostProfileRef);
   }

   /**
    * Downloads the host profile data written to servlet output stream.
    * @param response response used from servlet
    * @param hostProfileRef host profile reference
    */
   private void downloadHostProfile(final HttpServletResponse response,
         final ManagedObjectReference hostProfileRef) throws IOException {
      // Stream the content into the servletOutputStream
      ServletOutputStream servletOutputStream = response.getOutputStream();
      // Queried after the headers are committed, so an empty result can only be logged.
      String result = getHostProfileData(hostProfileRef);

      // On empty data nothing is written and this method leaves the stream open, so the client
      // gets the sent headers with no body.
      if (StringUtils.isNotEmpty(result)) {
         servletOutputStream.write(result.getBytes("UTF-8"));
         servletOutputStream.flush();
         servletOutputStream.close();
      } else {
         logger.error(I18nUtil.getLocalizedString("error.getHostCustomizations"));
      }
   }

   /**
    * Retrieve data for host profile.
    * @param hostProfileRef host profile reference
    * @return host profile data
    */
   private String getHostProfileData(final ManagedObjectReference hostProfileRef) {
      // Returned unchanged when no item or property value is found.
      String result = StringUtils.EMPTY;

      ResultSet resultSetHostProfile = _queryService
         .select(HOST_PROFILE_EXPORT_DATA).from(hostProfileRef.getType())
         .where("@modelKey", PropertyPredicate.ComparisonOperator.EQUAL, hostProfileRef).fetch();
      // Only the first item's first property value is used as the profile text.
      if (!resultSetHostProfile.getItems().isEmpty()) {
         ResourceItem resourceItem = resultSetHostProfile.getItems().get(0);
         List<Object> values = resourceItem.getPropertyValues();
         if (!values.isEmpty()) {
            result = (String) values.get(0);
         }
      }

      return result;
   }
}
