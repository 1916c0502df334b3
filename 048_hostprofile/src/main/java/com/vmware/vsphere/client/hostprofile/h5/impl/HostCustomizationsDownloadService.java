/*
 * Serves a host's, host profile's or cluster's customizations as a CSV download for the
 * "hostcustomizations" path. download checks the objectId parameter and the reference type, then
 * looks up the object's name; any failure ends in a 400 with a localized message before headers
 * are set. The name is percent-encoded into a second file name, both names go into
 * Content-Disposition, and headers are flushed before the body is built. The body comes from a
 * second query for the export property and is written whole.
 */
package com.vmware.vsphere.client.hostprofile.h5.impl;

import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.HostSystem;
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

/**
 * Export host customizations service
 */
public class HostCustomizationsDownloadService implements IDownloadHandler {

   private static final String OBJECT_ID = "objectId";
   private static final String HOST_CUSTOMIZATIONS_EXPORT_DATA = "hostCustomizationsExportData";
   private static final String NAME = "name";
   /**
    * Shared by both per-download queries: the name lookup and the export data lookup.
    */
   private final QueryService _queryService;

   /**
    * HostCustomizationsDownloadService constructor
    * @param queryServiceFactory query service factory
    */
   public HostCustomizationsDownloadService(final QueryServiceFactory queryServiceFactory) {
      _queryService = queryServiceFactory.getQueryService();
   }

   @Override
   public boolean canHandleDownloadRequest(HttpServletRequest request, String downloadPath) {
      // Exact, case-sensitive match on the download path.
      return downloadPath != null
            && "hostcustomizations".equals(downloadPath);
   }

   @Override
   public void download(HttpServletRequest request, HttpServletResponse response)
         throws Exception {
      String objectId = request.getParameter(OBJECT_ID);
      // A missing parameter is rejected before any parsing of the reference.
      if (objectId == null) {
         response.sendError(HttpServletResponse.SC_BAD_REQUEST,
               I18nUtil.getLocalizedString("downloadService.missingReference"));
         return;
      }
      // Check if it valid reference
      ManagedObjectReference hostRef = ManagedObjectUtil.stringToMoref(objectId);
      // Hosts, host profiles and clusters are accepted; any other type gets a 400.
      if (!(ManagedObjectUtil.isOfType(hostRef, HostSystem.class)
            || ManagedObjectUtil.isOfType(hostRef, HostProfile.class) || ManagedObjectUtil
            .isOfType(hostRef, ClusterComputeResource.class))) {
         response.sendError(HttpServletResponse.SC_BAD_REQUEST,
               I18nUtil.getLocalizedString("downloadService.invalidReference"));
         return;
      }
      String entityName = StringUtils.EMPTY;
      // Get entity selected
      ResultSet resultSet = _queryService.select(NAME).from(hostRef.getType())
         .where("@modelKey", PropertyPredicate.ComparisonOperator.EQUAL, hostRef).fetch();
      // A reference of a valid type that matches no object is treated as invalid too.
      if (resultSet.getItems().isEmpty()) {
         response.sendError(HttpServletResponse.SC_BAD_REQUEST,
               I18nUtil.getLocalizedString("downloadService.invalidReference"));
         return;
      }
      ResourceItem resourceItem = resultSet.getItems().get(0);
      List<Object> values = resourceItem.getPropertyValues();
      // With no name value the entity name stays empty, giving a file name of just
      // "_host_customizations.csv". Double quotes are stripped so the name fits inside the quoted
      // filename parameter.
      if (!values.isEmpty()) {
         // Replace unwanted chars if we have such
         entityName = ((String) values.get(0)).replaceAll("\"", StringUtils.EMPTY);
      }
      // Builds the RFC 5987 form code point by code point: a space becomes %20 rather than
      // URLEncoder's '+', and other characters are UTF-8 percent-encoded. Example: "Host é"
      // becomes "Host%20%C3%A9".
      StringBuilder entityNameEscaped = new StringBuilder();
      for (int entityChar : entityName.codePoints().toArray()) {
         if (entityChar == ' ') {
            entityNameEscaped.append("%20");
         } else {
            entityNameEscaped
               .append(URLEncoder.encode(new String(Character.toChars(entityChar)), "UTF-8"));
         }
      }

      // Get file name
      String fileName = entityName + "_host_customizations.csv";
      // Same suffix as the plain name, so both header parameters name the same file.
      String fileNameEscaped = entityNameEscaped.toString()
         + "_host_customizations.csv";
      // Setup the response headers
      response.setContentType("text/csv;charset=UTF-8");
      // The quoted plain name serves clients that ignore filename*, and the encoded UTF-8 name
      // serves those that read it.
      String contentDispositionHeader = String.format(
            "attachment;filename=\"%1s\";filename*=UTF-8''%2s", fileName,
            fileNameEscaped);
      // After this header is set, flushBuffer commits the headers, so the later data query can no
      // longer change status or headers.
      response.setHeader("Content-Disposition", contentDispositionHeader);
      // Brief the browser on printing this out
      response.flushBuffer();

      // Send the result to the client
      downloadHostCustomizationsCsv(response, hostRef);
   }

   /**
    * Downloads the csv data written to servlet output stream.
    * @param response response used from servlet
    * @param hostRef host reference
    */
   private void downloadHostCustomizationsCsv(final HttpServletResponse response,
         final ManagedObjectReference hostRef) throws IOException {
      // Stream the content into the servletOutputStream
      ServletOutputStream servletOutputStream = response.getOutputStream();
      // Fetched only after the headers were sent; an empty result still writes zero bytes and
      // closes the stream.
      String result = getHostCustomizationsData(hostRef);

      servletOutputStream.write(result.getBytes("UTF-8"));
      servletOutputStream.flush();
      servletOutputStream.close();
   }

   /**
    * Retrieve data for host customizations.
    * @param hostRef host reference
    * @return host customization data
    */
   private String getHostCustomizationsData(final ManagedObjectReference hostRef) {
      // Stays empty when the object or its export property is not found.
      String result = StringUtils.EMPTY;

      ResultSet resultSetHostCustomizations = _queryService
         .select(HOST_CUSTOMIZATIONS_EXPORT_DATA).from(hostRef.getType())
         .where("@modelKey", PropertyPredicate.ComparisonOperator.EQUAL, hostRef).fetch();
      // The first item and first property value are taken as the whole CSV text.
      if (!resultSetHostCustomizations.getItems().isEmpty()) {
         ResourceItem resourceItem = resultSetHostCustomizations.getItems().get(0);
         List<Object> values = resourceItem.getPropertyValues();
         if (!values.isEmpty()) {
            result = (String) values.get(0);
         }
      }

      return result;
   }
}
