package com.vmware.vsphere.client.h5.admin.controllers;

import com.vmware.vim.binding.vim.DiagnosticManager;
import com.vmware.vim.binding.vim.ServiceDirectory;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.monitor.TaskState;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.util.Version;
import com.vmware.vise.util.concurrent.ExecutorUtil;
import com.vmware.vise.util.net.ssl.SSLConfigurationProvider;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.util.sidecar.SidecarUrlService;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.ssl.KeystoreService;
import com.vmware.vise.vim.commons.vcservice.ServiceEndpointEx;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.h5.admin.model.BundleDownloadSpec;
import com.vmware.vsphere.client.h5.admin.model.LogsSpec;
import com.vmware.vsphere.client.logbundle.LogBundleDownloadSpec;
import com.vmware.vsphere.client.logbundle.ScaPublishedLogBundleDownloadSpec;
import com.vmware.vsphere.client.logbundle.SelectedLogsSpec;
import com.vmware.vsphere.client.logbundle.UrlZipEntry;
import com.vmware.vsphere.client.logbundle.exception.ReadIOException;
import com.vmware.vsphere.client.logbundle.exception.WriteIOException;
import com.vmware.vsphere.client.logbundle.helper.DownloadingLogsTask;
import com.vmware.vsphere.client.task.TaskRegistry;
import com.vmware.vsphere.client.task.impl.TaskUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.conn.util.InetAddressUtils;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Controls the server side of the UI logic between client and server.
 */
@Controller
@RequestMapping(value = "/logs", method = RequestMethod.GET)
public class ExportLogsController {

   private static final Log _logger = LogFactory.getLog(ExportLogsController.class);
   private static final Version VERSION_6_0_0 = new Version("6.0.0");

   private static final long FIVE_SECONDS = TimeUnit.SECONDS.toMillis(5);
   private static final String LOG_SPECS_PARAMETER_KEY = "DownloadLogSpecs";
   private static final String SELECTED_LOGS_SPEC_PARAMETER_NAME = "SelectedLogsSpec";
   private static final String FILE_ID_PARAM_NAME = "FileId";
   private static final String MANIFEST_CHECK = "manifests";
   private static final String FULL_SUPPORTBUNDLE_CHECK = "params=--stream";
   private static final String FILE_SUFFIX = ".tgz";
   private static final String VMX_SUFFIX = ".vmx";
   private static final boolean INTERRUPT_ON_ERROR = false;
   private static final String TIME_FORMAT = "%1$tY-%1$te-%1$tm@%1$tH-%1$tM-%1$tS";
   private static final String FILENAME_FORMAT = "%s-%s%s%s";
   private static final int MAX_FILENAME_LENGTH = 255;
   private static final String ZIP_RESPONSE_CONTENT_TYPE = "application/zip";
   private static final String ZIP_RESPONSE_CONTENT_HEADER = "Content-Disposition";
   private static final String ZIP_RESPONSE_HEADER_ATTACHMENT = "attachment; filename=\"";
   private static final String ZIP_RESPONSE_ATTACHMENT_SUFFIX = "\"";
   private static final String NAME_PROPERTY = "name";
   private static final String VERSION_PROPERTY = "summary/config/product/version";
   private static final String THUMBPRINT_PROPERTY = "summary/config/sslThumbprint";

   private static final String HTTPS_URL_PREFIX = "https://";
   private static final String MANIFEST_URL = "/cgi-bin/vm-support.cgi?manifests=";
   private static final String IPV6_HOSTNAME_PREFIX = "[";
   private static final String IPV6_HOSTNAME_SUFFIX = "]";

   private static final String MESSAGE = "The localhost has no IP address configured.";
   private static final String PREFIX_NODE_DOWNLOAD = "node-logs-";
   private static final String ZIP_FILE_PREFIX = "VMware-vCenter-support-";
   private static final String LOG_FOLDER_TIME_STAMP_FORMAT_KEY = "yyyy-MM-dd@HH-mm-ss";
   private static final String ZIP_FILE_EXTENSION = ".zip";

   private static final int FIFTY_PERCENT_INT = 50;
   private static final int HUNDRED_PERCENT_INT = 100;
   private static final float PERCENTAGE_FOR_VC_LOG_GENERATION_TASK = 0.4F;

   private final TaskRegistry _taskRegistry;
   private final QueryExecutor _queryExecutor;
   private final Executor _executor;
   private final KeystoreService _keystoreService;
   private final SSLConfigurationProvider _sslConfigurationProvider;
   private final SidecarUrlService _sidecarUrlService;
   private final ObjectReferenceService _objRefService;

   public ExportLogsController(TaskRegistry taskRegistry,
         QueryExecutor queryExecutor,
         KeystoreService keystoreService,
         SSLConfigurationProvider sslConfigProvider,
         Executor executor,
         ObjectReferenceService objRefService,
         SidecarUrlService sidecarUrlService) {

      Validate.notNull(taskRegistry);
      Validate.notNull(queryExecutor);
      Validate.notNull(keystoreService);
      Validate.notNull(sslConfigProvider);
      Validate.notNull(executor);
      Validate.notNull(sidecarUrlService);

      _taskRegistry = taskRegistry;
      _queryExecutor = queryExecutor;
      _keystoreService = keystoreService;
      _sslConfigurationProvider = sslConfigProvider;
      _executor = executor;
      _objRefService = objRefService;
      _sidecarUrlService= sidecarUrlService;
   }

   @RequestMapping(value = "/downloadUrl",
         consumes = MediaType.APPLICATION_JSON_VALUE,
         method = RequestMethod.POST)
   @ResponseBody
   public ResponseEntity<?> generateDownloadId(
         @RequestBody LogsSpec logsSpec) {
      String fileName = generateLogZipName();

      // map the logsSpec info passed from the client side with the automatically
      // generated file name
      SessionUtil.setData(fileName, logsSpec);
      return new ResponseEntity<>(fileName, HttpStatus.OK);

   }

   // creates a unique download id for node level logs
   @RequestMapping(value = "/downloadNodeLogUrl",
                   consumes = MediaType.APPLICATION_JSON_VALUE,
                   method = RequestMethod.POST)
   @ResponseBody
   public ResponseEntity<?> generateDownloadIdForNode(
                          @RequestBody BundleDownloadSpec propertySpecs) {
      String fileName = generateLogZipName();

      // map the node spec passed from the client side with the automatically
      // generated file name
      SessionUtil.setData(fileName, propertySpecs);
      return new ResponseEntity<>(fileName, HttpStatus.OK);

   }

   /**
    * Downloads log bundles to the browser (client side).
    * The download id identifies the spec stored in the session, whose
    * log bundles are aggregated into one ZIP file.
    *
    * @param request
    *           the HTTP request.
    * @param response
    *           the servlet response.
    * @param downloadId
    *           the download id
    * @throws Exception
    */
   @RequestMapping(value = "/download/{downloadId}", method = RequestMethod.GET)
   public void downloadLogBundles(final HttpServletRequest request,
	                              final HttpServletResponse response,
	                              @PathVariable("downloadId") String downloadId)
         throws Exception {

	  downloadLog(request,response,downloadId, false);
   }

   /*
    * Write the selected node logs to the response of servlet
    * @See downloadLogBundles
    */
   @RequestMapping(value = "/downloadLogs/{downloadId}",
                   method = RequestMethod.GET)
   public void downloadSystemConfigLogBundles(final HttpServletRequest request,
                                              final HttpServletResponse response,
                                              @PathVariable("downloadId") String downloadId)
                           throws Exception {
        /* This API takes care of downloading node specific logs
         * and downloads the logs to the client as per user selection.
         */
      downloadLog(request,response,downloadId,true);
   }

   private void downloadLog(final HttpServletRequest request,
                            final HttpServletResponse response,
                            @PathVariable("downloadId") String downloadId,boolean ... isSystemConfig)
                                                                  throws Exception {

      final HttpSession session = request.getSession();
      final Map<String, String[]> parameters = request.getParameterMap();
      final String clientId = SessionUtil.getClientId(session);

      final BundleDownloadSpec ResourceBundleDownloadSpec;

      final SelectedLogsSpec selectedLogsSpec;
      final LogsSpec logsSpec;
      final Collection<LogBundleDownloadSpec> logBundleDownloadSpecs;
      final Collection<BundleDownloadSpec> bundleDownloadSpecList = new ArrayList<BundleDownloadSpec>();

      if(isSystemConfig!=null && isSystemConfig[0]){
         // extract the node download spec stored for this request
         ResourceBundleDownloadSpec = (BundleDownloadSpec) SessionUtil.getData(downloadId,
                                      session);

         if (ResourceBundleDownloadSpec != null) {
            bundleDownloadSpecList.add(ResourceBundleDownloadSpec);
            logBundleDownloadSpecs = mapDownloadSpec(bundleDownloadSpecList);
         } else {
            logBundleDownloadSpecs = null;
         }
         selectedLogsSpec = null;
      } else {
         // extract the desired info from the request
         logsSpec = (LogsSpec) SessionUtil.getData(downloadId, session);
         if (logsSpec != null) {
            selectedLogsSpec = mapLogSpec(logsSpec);
         } else {
            selectedLogsSpec = null;
         }
         logBundleDownloadSpecs = null;
      }

      // if there is no spec for downloading logs - do nothing
      if (selectedLogsSpec == null && logBundleDownloadSpecs == null) {
         _logger.error("There is no spec for downloading logs in" + " the request.");
         return;
      }

      // clear up the map with generated download id upon each request
      SessionUtil.removeData(downloadId);

      if (clientId == null) {
         _logger.warn("ClientId is null.");
      }
      // find the target object
      ManagedObjectReference taskTarget = DownloadingLogsTask
            .findTaskTarget(selectedLogsSpec, logBundleDownloadSpecs);

      final DownloadingLogsTask downloadingLogsTask;
      if (taskTarget != null) {
         // create a download logs task
         int fileId = extractFileIdParam(parameters);
         downloadingLogsTask = new DownloadingLogsTask(
               clientId, taskTarget, fileId, _queryExecutor, _taskRegistry);
      } else {
         downloadingLogsTask = null;
      }

      try {

         //Create a ZIP file as the web final output.
         final ZipOutputStream zipOutputStream = new ZipOutputStream(
               response.getOutputStream());
         response.setHeader(ZIP_RESPONSE_CONTENT_HEADER,
               ZIP_RESPONSE_HEADER_ATTACHMENT + downloadId + ZIP_FILE_EXTENSION
                     + ZIP_RESPONSE_ATTACHMENT_SUFFIX);

         // the download logs runnable is enclosed in a task wrapper,
         // so the task can be cancelled.
         Runnable downloadLogsRunnable = new Runnable() {
            @Override
            public void run() {
               try {

                  //isolate it to the thread
                  SessionUtil.setHttpRequest(request);
                  SessionUtil.setHttpSession(session);

                  // Write the ZIP file
                  response.setContentType(ZIP_RESPONSE_CONTENT_TYPE);

                  if (selectedLogsSpec == null) {

                     final KeyStore keyStore = _keystoreService.getKeyStore();
                     final Map<String, UrlZipEntry> input = parseParameters(
                           logBundleDownloadSpecs, clientId, keyStore);

                     writeZipFile(input, zipOutputStream, clientId,
                           downloadingLogsTask);
                  } else {

                     // If vC logs are selected, write them followed by the
                     // host logs to the stream.
                     if (selectedLogsSpec.vCenterLogsIncluded) {

                        ManagedObjectReference generateLogBundlesTask;

                        generateLogBundlesTask = invokeGenerateLogBundlesTask(
                              selectedLogsSpec.targetObjectReference, clientId);

                        writeVcLogsToStream(zipOutputStream,
                              generateLogBundlesTask, selectedLogsSpec,
                              clientId, downloadingLogsTask);

                        writeHostLogsToStream(zipOutputStream, selectedLogsSpec,
                              clientId, downloadingLogsTask);
                     }
                     // Otherwise write only the host logs to the stream
                     else {
                        writeHostLogsToStream(zipOutputStream, selectedLogsSpec,
                              clientId, downloadingLogsTask);
                     }
                     zipOutputStream.finish();
                  }
                  if (downloadingLogsTask != null) {
                     downloadingLogsTask.updateState(TaskState.SUCCESS, null);
                  }
               } catch (InterruptedException e) {
                  // if the downloading logs task thread is interrupted,
                  // preserve the interrupted state.
                  _logger.info(
                        "Downloading logs task thread is interrupted.");
                  Thread.currentThread().interrupt();
               } catch (WriteIOException e) {
                  // this is IO broken pipe exception.
                  // If the downloading logs task is not null, it is set to
                  // cancelled state.
                  if (downloadingLogsTask != null) {
                     _logger.info("Downloading logs is cancelled.");
                     _logger.debug("Exception in downloading logs: ", e);
                     downloadingLogsTask.updateState(TaskState.CANCELED, null);
                  }
               } catch (Exception ex) {
                  _logger.error("Error while downloading logs.", ex);
                  if (downloadingLogsTask != null) {
                     TaskState taskState = downloadingLogsTask.getState();
                     if (!TaskState.CANCELED.equals(taskState)) {
                        // When the error state is reported for download logs
                        // task,
                        // only those tasks that are not CANCELLED are updated
                        // with error state.
                        downloadingLogsTask.updateState(TaskState.ERROR, ex);
                     }
                  }
               }
            }
         };

         FutureTask<Void> futureTask = new FutureTask<>(downloadLogsRunnable, null);
         if (downloadingLogsTask != null) {
            // The future task of the downloading log task running in executor is
            // mapped to the downloadingLogsTask key
            // along with zipOutputStream to facilitate cancelling the
            // downloading logs task during IO operation on zipOutputStream, if
            // any.
            TaskUtil.addClientTaskKeyFutureCloseablePair(
                  downloadingLogsTask.getKey(), futureTask, zipOutputStream);
         }
         try {
            // run the logs download task on the executor
            ExecutorUtil
                  .executeTasks(Collections.singleton(futureTask), _executor);
         } catch (InterruptedException e) {
            // ignored
         }
         if (downloadingLogsTask != null) {
            TaskUtil.removeClientTaskKeyFromMap(downloadingLogsTask.getKey());
         }
      } catch (Exception ex) {
         if (downloadingLogsTask != null) {

            if (TaskState.RUNNING == downloadingLogsTask
                  .getClientTaskInfo().state) {
               downloadingLogsTask.updateState(TaskState.ERROR, ex);
            }
         }
         throw ex;
      }
   }

   /**
    * Generates vCenter logs and writes them into the response stream.
    *
    * @param outputStream
    *           - the response output stream.
    * @param generateLogBundlesTask
    *           - the reference to the GenerateLogBundlesTask.
    * @param selectedLogsSpec
    *           - the logs spec build from the current request.
    * @param clientId
    *           - the client ID.
    * @param downloadingLogsTask
    *           - the downloading logs task, may be null.
    * @throws Exception
    */
   private void writeVcLogsToStream(ZipOutputStream outputStream,
         ManagedObjectReference generateLogBundlesTask,
         SelectedLogsSpec selectedLogsSpec, String clientId,
         DownloadingLogsTask downloadingLogsTask)
               throws Exception {

      TaskInfo taskInfo = monitorCurrentTask(generateLogBundlesTask, clientId);
      if (taskInfo != null && taskInfo.result != null) {
         DiagnosticManager.BundleInfo[] bundleInfos = (DiagnosticManager.BundleInfo[]) taskInfo.result;
         // There is no host log task, the download is 100% for Vc
         boolean onlyVcLogsIncluded = ArrayUtils
               .isEmpty(selectedLogsSpec.selectedHosts);
         int totalPercentsForVcLogs = onlyVcLogsIncluded ? HUNDRED_PERCENT_INT
               : FIFTY_PERCENT_INT;
         int percentsForGenerationTask = (int) (PERCENTAGE_FOR_VC_LOG_GENERATION_TASK
               * totalPercentsForVcLogs);
         // encryptPassword is not set for vC logs.
         if (downloadingLogsTask != null) {
            downloadingLogsTask.updateProgress(percentsForGenerationTask);
         }
         for (DiagnosticManager.BundleInfo bundleInfo : bundleInfos) {

            LogBundleDownloadSpec downloadSpec = new LogBundleDownloadSpec();
            downloadSpec.vcReference = selectedLogsSpec.targetObjectReference;
            downloadSpec.serviceUuid = downloadSpec.vcReference.getServerGuid();
            String vcHostName = getVcHostName(downloadSpec.vcReference,
                  clientId);
            downloadSpec.bundleUrl = translateAsterisk(bundleInfo.url,
                  vcHostName);
            String zipPath = getZipFileName(downloadSpec.bundleUrl);

            UrlZipEntry urlZipEntry = UrlZipEntry.getInstance(downloadSpec,
                  null, _sslConfigurationProvider, _sidecarUrlService);
            ZipEntry zipEntry = new ZipEntry(zipPath);

            try {
               outputStream.putNextEntry(zipEntry);
               urlZipEntry.write(outputStream, clientId, downloadingLogsTask,
                     totalPercentsForVcLogs - percentsForGenerationTask);
            } catch (ReadIOException e) {
               // if the download of Vc log fails, skip this log bundle and log
               // the error
               _logger.error(
                     "Error writing zip entry from URL: " + bundleInfo.url, e);
            } finally {
               outputStream.closeEntry();
            }
         }
      } else {
         _logger.error("Generate log bundles task returned null ");
      }
   }

   /*
    * Polls the GenerateLogBundles task and returns the task's info once it
    * is no longer queued or running
    */
   private TaskInfo monitorCurrentTask(ManagedObjectReference taskRef,
         String clientId) throws Exception {
      Task task = (Task) ManagedObjectUtil
            .getManagedObjectByClientId(taskRef, clientId);
      TaskInfo taskInfo = task.getInfo();

      while (taskInfo != null && (taskInfo.state == TaskInfo.State.queued
            || taskInfo.state == TaskInfo.State.running)) {
         Thread.sleep(FIVE_SECONDS);

         taskInfo = task.getInfo();
      }
      return taskInfo;

   }

   private void writeHostLogsToStream(ZipOutputStream outputStream,
         SelectedLogsSpec selectedLogsSpec, String clientId,
         DownloadingLogsTask downloadingLogsTask)
               throws Exception {

      if (ArrayUtils.isEmpty(selectedLogsSpec.selectedHosts)) {
         _logger.error("Empty list of hosts.");
         return;
      }
      Map<ManagedObjectReference, Map<String, Object>> hostsProperties = getHostsProperties(
            selectedLogsSpec.selectedHosts);

      List<LogBundleDownloadSpec> hostSpecs = new ArrayList<>();
      for (Map.Entry<ManagedObjectReference, Map<String, Object>> hostEntry : hostsProperties.entrySet()) {
         ManagedObjectReference hostRef = hostEntry.getKey();
         Map<String, Object> hostProperties = hostEntry.getValue();
         LogBundleDownloadSpec spec = new LogBundleDownloadSpec();
         String hostName = (String)hostProperties.get(NAME_PROPERTY);
         if (InetAddressUtils.isIPv6Address(hostName)) {
            hostName = IPV6_HOSTNAME_PREFIX + hostName + IPV6_HOSTNAME_SUFFIX;
         }
         spec.bundleUrl = new StringBuilder().append(HTTPS_URL_PREFIX).append(hostName)
               .append(MANIFEST_URL).append(selectedLogsSpec.selectedManifestString)
               .toString();
         //this property is only set if an encryption password was given
         if (StringUtils.isNotEmpty(selectedLogsSpec.encryptPassword)) {
           spec.encryptPassword = selectedLogsSpec.encryptPassword;
         }
			  spec.serviceUuid = hostRef.getServerGuid();
         Version hostVersion = new Version(
               (String)hostProperties.get(VERSION_PROPERTY));
         if (hostVersion.compareTo(VERSION_6_0_0) < 0) {
            spec.thumbprint = (String)hostProperties
                  .get(THUMBPRINT_PROPERTY);
         }
         hostSpecs.add(spec);
      }
      int taskPercentsForHostsLogs = selectedLogsSpec.vCenterLogsIncluded
            ? FIFTY_PERCENT_INT : HUNDRED_PERCENT_INT;
      int percentsForSingleHost = taskPercentsForHostsLogs / hostSpecs.size();
      for (LogBundleDownloadSpec spec : hostSpecs) {
         String zipPath = getZipFileName(spec.bundleUrl);

         UrlZipEntry urlZipEntry = UrlZipEntry.getInstance(spec, null,
               _sslConfigurationProvider, _sidecarUrlService);
         ZipEntry zipEntry = new ZipEntry(zipPath);

         try {
            outputStream.putNextEntry(zipEntry);
            urlZipEntry.write(outputStream, clientId, downloadingLogsTask,
                  percentsForSingleHost);
         } catch (ReadIOException e) {
            // if the download of host log fails, skip this log bundle and log
            // the error
            _logger.error(
                  "Error writing zip entry from URL: " + spec.bundleUrl, e);
         } finally {
            outputStream.closeEntry();
         }
      }
   }

   private Map<ManagedObjectReference, Map<String, Object>> getHostsProperties(
         ManagedObjectReference[] hosts) throws Exception {
      PropertyValue[] properties = _queryExecutor.getProperties(hosts,
            new String[] { NAME_PROPERTY, VERSION_PROPERTY,
                  THUMBPRINT_PROPERTY });
      Map<ManagedObjectReference, Map<String, Object>> resultMap = new HashMap<>();
      for (PropertyValue prop : properties) {
         ManagedObjectReference hostRef = (ManagedObjectReference) prop.resourceObject;
         Map<String, Object> hostProps = resultMap.get(hostRef);
         if (hostProps == null) {
            hostProps = new HashMap<>();
            resultMap.put(hostRef, hostProps);
         }
         hostProps.put(prop.propertyName, prop.value);
      }
      return resultMap;
   }

   /*
    * Calls generateLogBundles on the selected vC object and returns a
    * reference to the task.
    */
   private ManagedObjectReference invokeGenerateLogBundlesTask(
         ManagedObjectReference vcReference, String clientId)
               throws Exception {

      if (vcReference == null) {
         throw new Exception("vCenter Server reference is null");
      }
      VcService vcService = VimSessionUtil
            .getServiceByClientId(vcReference.getServerGuid(), clientId);
      ServiceInstanceContent serviceContent = vcService.getServiceInstanceContent();

      DiagnosticManager dm = (DiagnosticManager) ManagedObjectUtil
            .getManagedObjectByClientId(serviceContent.getDiagnosticManager(),
                  clientId);
      return dm.generateLogBundles(true, null, null);
   }

   /*
    * Extract the file ID from the parameters
    */
   private int extractFileIdParam(Map<String, String[]> parameters) {
      String[] fileIdParamValue = parameters.get(FILE_ID_PARAM_NAME);
      if (ArrayUtils.isEmpty(fileIdParamValue)) {
         _logger.error("FileId parameter is empty.");
         return 0;
      }
      try {
         return Integer.parseInt(fileIdParamValue[0]);
      } catch (NumberFormatException e) {
         _logger.error("Error parsing FileId param", e);
      }
      return 0;
   }

   private Map<String, UrlZipEntry> parseParameters(
         Collection<LogBundleDownloadSpec> logBundleDownloadSpecs,
         String clientId, KeyStore ks) throws IOException {

      final Map<String, UrlZipEntry> httpZipEntries = new LinkedHashMap<>();
      for (LogBundleDownloadSpec spec : logBundleDownloadSpecs) {
         if (spec.vcReference != null) {
            String vcHostName = getVcHostName(spec.vcReference, clientId);
            // Log bundle url location may contain "*" which will
            // be replaced with the vcHostName which is then used
            // for the management node url.
            spec.bundleUrl = translateAsterisk(spec.bundleUrl,
                  vcHostName);
         }
         final String zipPath = getZipFileName(spec.bundleUrl);

         _logger.info("Add log bundle: " + spec.bundleUrl);

         httpZipEntries.put(zipPath, UrlZipEntry.getInstance(spec, ks,
               _sslConfigurationProvider, _sidecarUrlService));
      }

      return httpZipEntries;
   }

   private static String getZipFileName(String url) throws MalformedURLException {
      String bundleName = getBundleName(url);
      String hostName = getHostName(url);
      if (StringUtils.isEmpty(hostName)) {
         //for hostname where it is null or empty, fetch
         //machine's hostname itself
         hostName = ExportLogsController.getHostNameOrIp();
      }
      String prefix = getBundlePrefix(bundleName);
      String suffix = getBundleSuffix(url);
      String timestamp = getCurrentTimestamp();
      String fileName = String.format(FILENAME_FORMAT, hostName, prefix,
            timestamp, suffix);

      // if the filename is longer than the maximum allowed, try to purge
      // some of its content
      final int lengthToTrim = fileName.length() - MAX_FILENAME_LENGTH;
      if (lengthToTrim > 0) {
         // prefer to trim the prefix, because it is less important
         if (prefix.length() > lengthToTrim) {
            prefix = prefix.substring(0, prefix.length() - lengthToTrim);
         } else {
            // we might want to trim the host name
            final int prefixLength = prefix.length();
            prefix = "";

            final int remainingLengthToTrim = lengthToTrim - prefixLength;
            hostName = hostName.substring(0, hostName.length()
                  - remainingLengthToTrim);
         }
         fileName = String.format(FILENAME_FORMAT, hostName, prefix,
               timestamp, suffix);
      }
      return fileName;
   }

   /*
    * Returns last part of bundle name after the last "/" or "\" chars
    */
   private static String getBundleName(String url) {
      int slashIndex = Math.max(url.lastIndexOf('/'),
                                url.lastIndexOf('\\'));

      final String result = url.substring(slashIndex + 1);

      return result;
   }

   /*
    * Returns the part of the bundle name before the first "?" or "-",
    * or an empty string if it has neither
    */
   private static String getBundlePrefix(String bundleName) {
	   int questionMarkIndex = bundleName.indexOf('?');
	   int dashIndex = bundleName.indexOf('-');

	   boolean hasQuestionMark = (questionMarkIndex != -1);
	   boolean hasDash = (dashIndex != -1);
	   int cutIndex;

	   if (hasQuestionMark && hasDash) {
		  cutIndex = Math.min(questionMarkIndex, dashIndex);
	   } else if (hasQuestionMark || hasDash) {
		  cutIndex = Math.max(questionMarkIndex, dashIndex);
	   } else {
		  cutIndex = 0;
	   }

	   return bundleName.substring(0, cutIndex);

   }

   /*
    * Returns the bundle suffix based on whether it
    * contains manifests (or)
    * is a full support bundle
    * else returns the file extension
    */
   private static String getBundleSuffix(String bundleName) {

      int queryIndex = bundleName.lastIndexOf("?");

      if (queryIndex != -1) {
         // check for manifest selected support bundle
         String query = bundleName.substring(queryIndex + 1);

         if (query.contains(ExportLogsController.MANIFEST_CHECK)) {
            return ExportLogsController.FILE_SUFFIX;
         }
         // check for full support bundle
         if (query.contains(ExportLogsController.FULL_SUPPORTBUNDLE_CHECK)) {
            return ExportLogsController.FILE_SUFFIX;
         }
      }

      String urlPath = queryIndex != -1 ? bundleName.substring(0, queryIndex)
            : bundleName;
      String suffix = StringUtils.EMPTY;
      int index = urlPath.lastIndexOf(".");
      if (index > -1) {
         suffix = urlPath.substring(index);
         if (suffix.contains(ExportLogsController.MANIFEST_CHECK)) {
            suffix = FILE_SUFFIX;
         }
      }

      return suffix;
   }

   /*
    * Returns the current time formatted as year-day-month@hour-minute-second
    */
   private static String getCurrentTimestamp() {
      return String.format(TIME_FORMAT, Calendar.getInstance());
   }

   /*
    * Replaces "*" in the url with the given host name
    */
   private static String translateAsterisk(String url,String hostName) {
      String ASTERISK = "*";
      return url.replace(ASTERISK, hostName);
   }

   private static String getVcHostName(ManagedObjectReference vcRef,
       String clientId) throws MalformedURLException {
      VcService vcService = VimSessionUtil.getServiceByClientId(
          vcRef.getServerGuid(), clientId);
      for (ServiceEndpointEx se : vcService.getServiceEndPoints()) {
         if (se != null && ServiceDirectory.ServiceProtocol.vimApi.name()
               .equalsIgnoreCase(se.getProtocol())
               && se.getVcGuid().equals(vcRef.getServerGuid())) {
            return se.instanceName;
         }
      }
      _logger.warn("Unable to find VIM endpoint for VC service, resorting to "
            + "service URL for retrieving the hostname.");
      return getHostName(vcService.getServiceUrl());
   }

   private static String getHostName(String url) throws MalformedURLException {
      return new URL(url).getHost();
   }

   private static String getHostNameOrIp() {
      // Returns the local machine's host name, or its IP address if the
      // host name is empty.
      InetAddress localhost = null;
      try {
         localhost = InetAddress.getLocalHost();
      } catch (UnknownHostException ex) {
         _logger.error(MESSAGE);
         throw new IllegalStateException(MESSAGE, ex);
      }
      String hostName = localhost.getHostName();
      if (StringUtils.isEmpty(hostName)) {
         hostName = localhost.getHostAddress();
      }
      return hostName;
   }

   /**
    * Method for writing a ZIP archive to a given stream.
    *
    * @param entries
    *           a map containing the EntryPath-URL mappings.
    * @param zipOutputStream
    *           an output stream needed for writing the ZIP data.
    * @param clientId
    *           the client ID.
    * @param downloadTask
    *           the downloading logs task, may be null.
    * @throws IOException
    *            in case of I/O error.
    */
   private void writeZipFile(Map<String, UrlZipEntry> entries,
   					ZipOutputStream zipOutputStream,
         			String clientId,
         			DownloadingLogsTask downloadTask) throws IOException, Exception {

      /*
       * For each of the available log bundles read the content of the bundle
       * using the servlet container's network.
       */
      int percentOfTotalTask = 100 / entries.size();
      for (Map.Entry<String, UrlZipEntry> entry : entries.entrySet()) {
         String zipPath = entry.getKey();
         if (zipPath.endsWith(VMX_SUFFIX)) {
            zipPath = zipPath.substring(0, zipPath.length() - VMX_SUFFIX.length())
                  + FILE_SUFFIX;
         }

         ZipEntry zipEntry = new ZipEntry(zipPath);

         try {
            zipOutputStream.putNextEntry(zipEntry);

            entry.getValue().write(zipOutputStream, clientId, downloadTask, percentOfTotalTask);

            if (_logger.isDebugEnabled()) {
               _logger.debug("Zip entry " + zipPath
                     + " has been successfully written.");
            }
         } catch (IOException e) {

            if (INTERRUPT_ON_ERROR) {

               throw e;
            }
            _logger.warn(
                  "The zip data under '" + zipPath + "' is invalid.", e);
         } finally {
            zipOutputStream.closeEntry();
         }
      }

      if (_logger.isDebugEnabled()) {
         _logger.debug("The zip writing process is completed.");
      }

      zipOutputStream.finish();
   }

   /**
    * Transforms the externalized log bundle spec to server side log bundle spec
    * @param logSpec the spec sent by the client
    * @return the server side spec
    */
   private SelectedLogsSpec mapLogSpec(LogsSpec logSpec) {
      SelectedLogsSpec selectedLogsSpec = new SelectedLogsSpec();
      String objectReference = logSpec.getTargetObjectReference();
      if (StringUtils.isNotEmpty(objectReference)) {
         Object objRef = _objRefService.getReference(objectReference, true);
         if (objRef instanceof ManagedObjectReference) {
            selectedLogsSpec.targetObjectReference = (ManagedObjectReference) objRef;
         }
      }
      selectedLogsSpec.vCenterLogsIncluded = logSpec.isvCenterLogsIncluded();
      selectedLogsSpec.encryptPassword = logSpec.getEncryptPassword();
      String[] hosts = logSpec.getSelectedHosts();
      List<Object> hostReferences = new ArrayList<>(ArrayUtils.getLength(hosts));
      if (ArrayUtils.isNotEmpty(hosts)) {
         for (String objectId : hosts) {
            Object hostRef = _objRefService.getReference(objectId, true);
            hostReferences.add(hostRef);
         }
         selectedLogsSpec.selectedHosts = hostReferences
               .toArray(new ManagedObjectReference[0]);
      }
      selectedLogsSpec.selectedManifestString = logSpec.getSelectedManifestString();
      return selectedLogsSpec;
   }
   /**
    * Transforms the externalized log bundle spec to server side log bundle spec
    * common for downloading logs of SCAs, Cluster and Host
    * @param logBundleDownloadSpecList the specs sent by the client
    * @return the server side specs
    */
   private Collection<LogBundleDownloadSpec> mapDownloadSpec(
         Collection<BundleDownloadSpec> logBundleDownloadSpecList) {

      Collection<LogBundleDownloadSpec> specs = new ArrayList<LogBundleDownloadSpec>();
      BundleDownloadSpec source;

      for (Iterator<BundleDownloadSpec> it = logBundleDownloadSpecList
            .iterator(); it.hasNext();) {
         source = (BundleDownloadSpec) it.next();

         ScaPublishedLogBundleDownloadSpec targetSpec = new ScaPublishedLogBundleDownloadSpec();

         if (StringUtils.isNotEmpty(source.vcReference)) {
            Object objRef = _objRefService.getReference(source.vcReference,
                  true);
            if (objRef instanceof ManagedObjectReference) {
               targetSpec.vcReference = (ManagedObjectReference) objRef;
            }
         }
         targetSpec.bundleUrl = source.bundleUrl;
         targetSpec.encryptPassword = source.encryptPassword;
         targetSpec.serviceUuid = source.serviceUuid;
         targetSpec.thumbprint = source.thumbprint;
         targetSpec.thumbprintDigestAlgorithm = source.thumbprintDigestAlgorithm;

         specs.add(targetSpec);
      }
      return specs;
   }

   /**
    * Generates a name for the zip containing the logs.
    * @return name of the zip in the following format -
    *         "VMware-vCenter-support-<pattern>", for example -
    *         "VMware-vCenter-support-2018-02-25@02-03-50"
    */
   private String generateLogZipName() {
      final DateTimeFormatter dtf = DateTimeFormatter
            .ofPattern(LOG_FOLDER_TIME_STAMP_FORMAT_KEY);
      final LocalDateTime now = LocalDateTime.now();
      return ZIP_FILE_PREFIX + dtf.format(now);
   }

}
