package com.vmware.vsphere.client.mixed.controllers;

import com.vmware.vim.binding.vim.SearchIndex;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.GuestComponentsOutOfDate;
import com.vmware.vim.binding.vim.fault.GuestOperationsUnavailable;
import com.vmware.vim.binding.vim.fault.GuestPermissionDenied;
import com.vmware.vim.binding.vim.fault.InvalidGuestLogin;
import com.vmware.vim.binding.vim.fault.InvalidPowerState;
import com.vmware.vim.binding.vim.vm.guest.FileManager;
import com.vmware.vim.binding.vim.vm.guest.GuestOperationsManager;
import com.vmware.vim.binding.vim.vm.guest.NamePasswordAuthentication;
import com.vmware.vim.binding.vim.vm.guest.ProcessManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.http.impl.ThumbprintTrustManager;
import com.vmware.vim.vmomi.core.exception.CertificateValidationException;
import com.vmware.vise.util.http.HttpClient;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.util.io.StreamUtil;
import com.vmware.vise.vim.commons.ssl.SslThumbprintVerifier;
import com.vmware.vise.vim.commons.ssl.SslUtil;
import com.vmware.vise.vim.commons.vcservice.LoginSpec;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.commons.vcservice.impl.LinkedVcGroupImpl;
import com.vmware.vise.vim.commons.vcservice.impl.VcServiceImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.rmi.server.UID;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONAware;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Validation service that executes the vCenter Server Appliance (vCSA)
 * preupgrade checks, which are used for capturing source vCenter Server
 * requirements prior to its migration/upgrade.
 *
 */
public class CloudVMUpgradeValidator {
   private static Log _logger = LogFactory.getLog(CloudVMUpgradeValidator.class);

   private static final String OPERATION_RESULT_PROPERTY = "result";
   private static final String OPERATION_RESULT_SUCCESS = "pass";
   private static final String OPERATION_RESULT_FAILURE = "fail";

   // Keys used for parsing the result from preupgrade-tools
   private static final String ROOT_JSON_MISMATCHES = "requirementsMismatch";
   private static final String ROOT_JSON_REQUIREMENTS = "requirements";
   private static final String ROOT_JSON_OPTIONAL_DATA = "optionalData";
   private static final String ROOT_JSON_SOURCE_INFO = "sourceInfo";
   private static final String ROOT_JSON_INSTALL_PARAMETERS = "installInfo";
   private static final String JSON_ERROR_PROPERTY = "error";
   private static final String JSON_WARNING_PROPERTY = "warning";
   private static final String JSON_ERROR_TEXT_PROPERTY = "text";
   private static final String JSON_ERROR_RESOLUTION_PROPERTY = "resolution";
   private static final String JSON_ERROR_DESCRIPTION_PROPERTY = "description";
   private static final String JSON_ERROR_PROBLEM_ID_PROPERTY = "problemId";
   private static final String JSON_MESSAGE_KEY_PROPERTY = "id";
   private static final String JSON_MESSAGE_LOCALIZED_PROPERTY = "localized";
   private static final String JSON_MESSAGE_TRANSLATABLE_PROPERTY = "translatable";
   private static final String JSON_MESSAGE_ARGS_PROPERTY = "args";
   private static final String JSON_DISK_INFO = "diskInfo";
   private static final String JSON_INVENTORY_INFO = "inventoryInfo";

   // preupgrade-tools mesage keys for inventory properties
   private static final String JSON_CPU = "cpu";
   private static final String JSON_MEMORY = "memory";

   // Guest directory related constants
   private static final String PREUPGRADE_WORKING_DIRNAME = "preupgrade_checks";

   // Guest RPM package properties
   private static final String PREUPGRADE_RPM_PRODUCT =
         "vmware-upgrade-requirements";

   // The preupgrade-tool relative guest fs location
   private static final String TMP_LOCATION = "/var/tmp/";
   private static final String PREUPGRADE_TOOL_LOCATION =
         TMP_LOCATION + PREUPGRADE_RPM_PRODUCT + "/";
   private static final String PREUPGRADE_TOOL =
         PREUPGRADE_TOOL_LOCATION + "checker.sh";
   private static final String PREUPGRADE_INPUT_FILE =
         PREUPGRADE_TOOL_LOCATION + "checker_config.json";
   private static final String PREUPGRADE_OUTPUT_FILE =
         PREUPGRADE_TOOL_LOCATION + "requirements_output.json";

   // The preupgrade-tool parameters
   private static final String UPGRADE_TYPE_INPUT_PARAM = "upgradeType";
   private static final String VC_USERNAME_INPUT_PARAM = "vcUsername";
   private static final String VC_PASSWORD_INPUT_PARAM = "vcPassword";

   // The thumbprint result key
   private static final String THUMBPRINT_PROPERTY = "thumbprint";

   private static final String RESOURCE_BUNDLE_NAME =
         "CloudVMUpgradeValidator";

   // The unix file access right -r--------
   private static final long READ_ROOT_PERMISSIONS = 0400;

   // The unix file access right -r-x------
   private static final long EXECUTABLE_ROOT_PERMISSIONS = 0500;

   /**
    * The object that represent a preupgrade-tool execution return messages.
    *
    */
   private static class LocalizableMessage implements JSONAware {
      private final String _key;
      private final String[] _args;
      private final String _localizedMsg;

      public LocalizableMessage(String key, String ... args) {
         _key = key;
         _args = args;
         _localizedMsg = getLocalizedMessage(key, args);
      }

      private static String getLocalizedMessage(String key,
            String ... args) {
         String localizedMsg = ResourceUtil.getString(
               RESOURCE_BUNDLE_NAME,
               key,
               args,
               CloudVMUpgradeValidator.class.getClassLoader());
         return localizedMsg;
      }

      @Override
      @SuppressWarnings({ "unchecked", "rawtypes" })
      public String toJSONString() {
         Map mapResult = new HashMap();
         mapResult.put(JSON_MESSAGE_KEY_PROPERTY, _key);
         mapResult.put(JSON_MESSAGE_LOCALIZED_PROPERTY, _localizedMsg);
         mapResult.put(JSON_MESSAGE_TRANSLATABLE_PROPERTY, null);
         mapResult.put(JSON_MESSAGE_ARGS_PROPERTY, Arrays.asList(_args));

         String jsonResult = JSONValue.toJSONString(mapResult);
         return jsonResult;
      }

      @Override
      public int hashCode() {
         return _key.hashCode();
      }

      @Override
      public boolean equals(Object obj) {
         boolean result = obj instanceof LocalizableMessage
               && _key.equals(
                     ((LocalizableMessage)obj)._key);
         return result;
      }
   }

   /**
    * The object that represents an errors or a warning
    * emitted during a vCenter Server migration/upgrade.
    *
    */
   private static class UpgradeMismatch implements JSONAware {
      private final LocalizableMessage _text;
      private final LocalizableMessage _description;
      private final LocalizableMessage _resolution;
      private final String _problemId;

      public UpgradeMismatch(String msgId) {
         this(msgId, null);
      }

      public UpgradeMismatch(String msgId, String problemId) {
         this(new LocalizableMessage(msgId + ".text"),
               new LocalizableMessage(msgId + ".description"),
               new LocalizableMessage(msgId + ".resolution"),
               problemId);
      }

      public UpgradeMismatch(LocalizableMessage text) {
         this(text, null, null, null);
      }

      public UpgradeMismatch(LocalizableMessage text,
            LocalizableMessage description,
            LocalizableMessage resolution) {
         this(text, description, resolution, null);
      }

      public UpgradeMismatch(LocalizableMessage text,
            LocalizableMessage description,
            LocalizableMessage resolution,
            String problemId) {
         _text = text;
         _description = description;
         _resolution = resolution;
         _problemId = problemId;
      }

      @Override
      @SuppressWarnings({ "unchecked", "rawtypes" })
      public String toJSONString() {
         Map mapResult = new HashMap();
         mapResult.put(JSON_ERROR_TEXT_PROPERTY, _text);
         mapResult.put(JSON_ERROR_DESCRIPTION_PROPERTY, _description);
         mapResult.put(JSON_ERROR_RESOLUTION_PROPERTY, _resolution);
         mapResult.put(JSON_ERROR_PROBLEM_ID_PROPERTY, _problemId);

         String jsonResult = JSONValue.toJSONString(mapResult);
         return jsonResult;
      }
   }

   /**
    * An abstraction for the target VM guest operating system filesystem access.
    * Prerequisite: the VM has running Tools
    */
   private static class VmAccessManager {
      private final VcService _hostService;
      private final String _hostThumbprint;
      private final ManagedObjectReference _vmRef;
      private final NamePasswordAuthentication _vmAuth;
      private final String _vmUsername;
      private final String _vmPassword;

      private final FileManager _fileManager;
      private final ProcessManager _processManager;

      public VmAccessManager(VcService hostService,
            String hostThumbprint,
            ManagedObjectReference vmRef,
            String vmUsername,
            String vmPassword) {
         _hostService = hostService;
         _hostThumbprint = hostThumbprint;
         _vmRef = vmRef;
         _vmUsername = vmUsername;
         _vmPassword = vmPassword;
         _vmAuth = new NamePasswordAuthentication();
         _vmAuth.setUsername(vmUsername);
         _vmAuth.setPassword(vmPassword);
         _vmAuth.setInteractiveSession(false);

         ServiceInstanceContent content =
               hostService.getServiceInstanceContent();
         if (content == null) {
            throw new IllegalArgumentException(
                  "HostService content cannot be accessed");
         }

         // Initiate VM managers
         ManagedObjectReference guestMoref =
               content.guestOperationsManager;
         GuestOperationsManager guestManager =
               (GuestOperationsManager)hostService.getManagedObject(
                     guestMoref);
         ManagedObjectReference fileManagerMoref =
               guestManager.getFileManager();
         _fileManager = (FileManager)hostService.getManagedObject(
               fileManagerMoref);

         ManagedObjectReference processManagerMoref =
               guestManager.getProcessManager();
         _processManager = (ProcessManager)hostService.getManagedObject(
               processManagerMoref);
      }

      /**
       * Test whether this VM is available and has properly running Tools
       * @param errors - the object where error messages wil be populated upon
       * an unexpected failure
       * @return true if the guest operations are available, otherwise false
       * @throws Exception
       */
      private boolean testGuestOpsConnection(Collection<UpgradeMismatch> errors)
            throws Exception {
         try {
            // Just try to get the url to a guest file
            getFileUrlForUpload("/var/tmp/test_connection",
                  1, 0777);
            return true;
         } catch (GuestComponentsOutOfDate gcoe) {
            errors.add(new UpgradeMismatch(
                  "framework.error.sourceVCVA.guest.oldGuestOpsTools",
                  "framework.sourceVCVA.guest.oldGuestOpsTools"));
         } catch (InvalidGuestLogin igl) {
            errors.add(new UpgradeMismatch(
                  "framework.error.sourceVCVA.guest.cannotAuthenticate",
                  "framework.sourceVCVA.guest.cannotAuthenticate"));
         } catch (GuestPermissionDenied gpd) {
            errors.add(new UpgradeMismatch(
                  "framework.error.sourceVCVA.guest.permissionsDenied"));
         } catch (GuestOperationsUnavailable gou) {
            errors.add(new UpgradeMismatch(
                  "framework.error.sourceVCVA.guest.unavailbale"));
         } catch (InvalidPowerState ips) {
            errors.add(new UpgradeMismatch(
                  "framework.error.sourceVCVA.guest.powerState"));
         }
         return false;
      }

      private String getFileUrlForUpload(String filePath, long fileSize,
            long permissions) throws Exception {
         FileManager.PosixFileAttributes attr = new FileManager.PosixFileAttributes();
         attr.permissions = permissions;
         String urlToUpload = _fileManager.initiateFileTransferToGuest(_vmRef,
               _vmAuth, filePath, attr, fileSize, true);

         // Take the host name from the URL where the management service is
         // installed, because the URL returned by the InitiateFileTransferToGuest
         // call could be invalid if accessed from a different machine.
         String hostIp = new URL(_hostService.getServiceUrl()).getHost();
         return urlToUpload.replaceAll("\\*", hostIp);
      }

      /**
       * Trust the connection to the vim host by its certificate thumbprint
       */
      private static void acceptSslHostConnection(HttpURLConnection httpCon,
            String hostThumbprint) throws Exception {
         if (httpCon instanceof HttpsURLConnection) {
            SSLContext context = SSLContext.getInstance("SSL");
            // This is the current thumbprint
            SslThumbprintVerifier verifier = new SslThumbprintVerifier();
            verifier.setThumbprints(new String[] {hostThumbprint});
            ThumbprintTrustManager trustManager =
               new ThumbprintTrustManager(null, verifier);
            context.init(null, new TrustManager[] { trustManager }, null);

            HostnameVerifier hostnameVerifier =
               trustManager.new HostnameVerifier();
            SSLSocketFactory socketFactory = context.getSocketFactory();
            ((HttpsURLConnection)httpCon).setSSLSocketFactory(socketFactory);
            ((HttpsURLConnection)httpCon).setHostnameVerifier(hostnameVerifier);
         }
      }

      /**
       * Upload a StreamFile to the guest file system
       *
       * @param inputFile - the StreamFile object to upload
       * @param guestFilePath - the guest path where to send the stream
       * @param permissions - the file access rights
       * @param errors - the object where error messages wil be populated upon
       * an unexpected failure
       * @return true if the file upload is successful
       */
      public boolean uploadStreamFile(
            StreamFile inputFile,
            String guestFilePath,
            long permissions,
            Collection<UpgradeMismatch> errors) {
         _logger.info("Start uploading file " + guestFilePath);

         // Step 1
         // get the URL
         String urlToUpload;
         OutputStream out = null;
         try {
            urlToUpload = getFileUrlForUpload(
                  guestFilePath,
                  inputFile.fileSize,
                  permissions);
         } catch (Exception e) {
            _logger.error(String.format(
                  "Upload of %s file failed. Cause: "
                  + "Cannot get a url to a VirtualMachine. Error",
                  guestFilePath), e);
            errors.add(new UpgradeMismatch(
                  new LocalizableMessage(
                        "framework.error.upload.guest.file.text")));
            return false;
         }

         try {
            // Step 2
            // Upload the file content
            URL url = new URL(urlToUpload);
            HttpURLConnection httpCon =
                  (HttpURLConnection)url.openConnection();
            try {
               acceptSslHostConnection(httpCon, _hostThumbprint);
            } catch (Exception e) {
               _logger.warn(
                     "Cannot accept SSL connection to remote peer",
                     e);
            }
            httpCon.setDoOutput(true);
            httpCon.setDoInput(true);
            httpCon.setRequestMethod("PUT");
            httpCon.setRequestProperty("Content-Type", // $NON-NLS-1$
                  "application/octet-stream"); // $NON-NLS-1$
            httpCon.setRequestProperty("Content-Length", // $NON-NLS-1$
                  Long.toString(inputFile.fileSize));
            out = httpCon.getOutputStream();
            copyStream(inputFile.inputStream, out);

            // Verify http response
            int responseCode = httpCon.getResponseCode();
            _logger.info("HTTP response code: " + responseCode);
            boolean result = responseCode == 200;
            if (result) {
               _logger.info(String.format("The file %s is successfully uploaded",
                     guestFilePath));
            } else {
               _logger.info(String.format("Upload of %s file failed.",
                     guestFilePath));
            }
            return result;
         } catch (IOException e) {
            _logger.error(String.format(
                  "Upload of %s file failed. Cause: Error writing to remote peer. Error",
                  guestFilePath), e);
            errors.add(new UpgradeMismatch(
                  new LocalizableMessage(
                        "framework.error.upload.guest.file.text")));
            return false;
         } finally {
            StreamUtil.close(inputFile);
            StreamUtil.close(out);
         }
      }

      /**
       * Command execution constants
       */
      private static final int INTERNAL_EXECUTION_ERROR = 101;

      /**
       * Execute a text command
       * @param cmdPath - the full path to the command
       * @param cmdArgs - the command arguments as they would come from the command
       * line shell
       * @param errors - the object where error messages wil be populated upon
       * an unexpected failure
       * @return the command exit code with its stdout and stderr content
       */
      public CommandResult executeCommand(String cmdPath, String cmdArgs,
            Collection<UpgradeMismatch> errors) {
         String workingDir = null;
         try {
            // Create a temporary working directory for the command output
            workingDir = _fileManager.createTemporaryDirectory(
                  _vmRef, _vmAuth, PREUPGRADE_WORKING_DIRNAME,
                  "", null);
            String operationId = new UID().toString();
            String stdoutFile = String.format("%s/stdout-%s", workingDir, operationId);
            String stderrFile = String.format("%s/stderr-%s", workingDir, operationId);
            String redirectToFiles = String.format("1>%s 2>%s", stdoutFile, stderrFile);
            String arguments = cmdArgs + " " + redirectToFiles;
            String[] envVariables = new String[0];
            ProcessManager.ProgramSpec spec = new ProcessManager.ProgramSpec(cmdPath,
                  arguments, workingDir, envVariables);
            long pid = _processManager.startProgram(_vmRef, _vmAuth, spec);
            long[] pids = { pid };
            ProcessManager.ProcessInfo[] info =
                  _processManager.listProcesses(_vmRef, _vmAuth, pids);
            if (info[0].getPid() != pid) {
               _logger.error(String.format("Expected pid %s, got %s",
                     pid, info[0].getPid()));
               errors.add(new UpgradeMismatch(
                     new LocalizableMessage(
                           "framework.error.running.guest.command.text")));
               return new CommandResult(INTERNAL_EXECUTION_ERROR, "", "");
            }
            while (info[0].getEndTime() == null) {
               try {
                  Thread.sleep(100);
               } catch(InterruptedException ex) {
                  throw new RuntimeException("The program has been interupted", ex);
               }
               info = _processManager.listProcesses(_vmRef, _vmAuth, pids);
            }
            int exitCode = info[0].getExitCode();

            // Get stdout and stderr
            String stdout = downloadFile(stdoutFile);
            String stderr = downloadFile(stderrFile);
            return new CommandResult(exitCode,
                  (stdout != null) ? stdout : "",
                  (stderr != null) ? stderr : "");
         } catch (Exception ex) {
            _logger.error("Exception while running guest command: " +
                  ex.getMessage());
            errors.add(new UpgradeMismatch(
                  new LocalizableMessage("framework.error.running.guest.command.text")));
            return new CommandResult(INTERNAL_EXECUTION_ERROR, "", "");
         } finally {
            if (workingDir != null) {
               try {
                  deleteDirectory(workingDir, true);
               } catch (Exception e) {
                  // Ignore this exception
               }
            }
         }
      }

      /**
       * Download a guest file into a client side text
       */
      public String downloadFile(String filePath) {
         try {
            String fileUrl =
                  OvfDeployController.getFileUrlForDownload(
                        _hostService, _vmRef, _vmUsername, _vmPassword, filePath);
            String fileContent = OvfDeployController.getUrlContentAsString(
                  fileUrl, _hostThumbprint);
            return fileContent;
         } catch (Exception e) {
            _logger.error(String.format(
                  "Exception occurred while downloading file %s. Error: ",
                  filePath), e);
            return null;
         }
      }

      /**
       * Delete a file from the guest file system
       * @param filePath - the filesystem path to the removed file
       * @return true per successful removal, false otherwise
       */
      public boolean deleteFile(String filePath) {
         try {
            _fileManager.deleteFile(_vmRef, _vmAuth, filePath);
            return true;
         } catch (Exception e) {
            // Ignore
         }
         _logger.warn("Cannot remove file " + filePath);
         return false;
      }

      /**
       * Delete a directory from the guest file system
       * @param directoryPath - the filesystem path to the removed directory
       * @param recursive - if true, this command will remove this directory and its
       * children.
       * @return true per successful removal, false otherwise
       */
      public boolean deleteDirectory(String directoryPath, boolean recursive) {
         try {
            _fileManager.deleteDirectory(_vmRef, _vmAuth, directoryPath, recursive);
            return true;
         } catch (Exception e) {
            // Ignore
         }
         _logger.warn("Cannot remove directory " + directoryPath);
         return false;
      }
   }

   /**
    * An object represnting file's name and size.
    *
    */
   private static class FileReference {
      protected final String fileName;
      protected final long fileSize;

      public FileReference(String fileName, long fileSize) {
         this.fileName = fileName;
         this.fileSize = fileSize;
      }
   }

   /**
    * An object that represents an inputstream file.
    *
    */
   private static class StreamFile extends FileReference implements Closeable {
      private InputStream inputStream;

      public StreamFile(String fileName, long fileSize,
            InputStream inputStream) {
         super(fileName, fileSize);
         this.inputStream = inputStream;
      }

      @Override
      public void close() {
         if (inputStream != null) {
            StreamUtil.close(inputStream);
            inputStream = null;
         }
      }
   }

   /**
    * The command execution result object
    * - the command unix exit code
    * - the stdout content
    * - the stderr content
    */
   private static class CommandResult {
      int exitCode;
      String stdout;
      String stderr;

      public CommandResult(int exitCode, String stdout, String stderr) {
         this.exitCode = exitCode;
         this.stdout = stdout;
         this.stderr = stderr;
      }
   }

   /**
    * The inventory service of data that is used by the preupgrade-tool.
    *
    */
   private static class SourceVCInventoryService {
      private final VirtualMachine _vm;

      public SourceVCInventoryService(VcService hostService,
            ManagedObjectReference vmRef) {
         if (hostService != null && vmRef != null) {
            _vm = (VirtualMachine)hostService.getManagedObject(vmRef);
         } else {
            _vm = null;
         }
      }

      public float getVmMemory() {
         if (_vm == null) {
            // Return 0 per unavailable data
            return 0;
         }
         int mb = (_vm == null)
               ? 0 : _vm.getSummary().getConfig().memorySizeMB;
         double gb = mb / 1024.0;
         float roundedResult = (long)(gb * 100) / 100.0f;
         return roundedResult;
      }

      public int getCpu() {
         if (_vm == null) {
            // Return 0 per unavailable data
            return 0;
         }
         int result = _vm.getSummary().getConfig().numCpu;
         return result;
      }
   }

   /**
    * Get the vim reference of a VM provided with its hostname in the guest OS.
    * @param hostService - the managing host/vc instance
    * @param guestVmHostname - the guest OS hostname
    * @param errors - the object where error messages wil be populated upon
    * an unexpected failure
    * @return the VM vim reference
    */
   private static ManagedObjectReference guestIPToVM(VcService hostService,
         String guestVmHostname, Collection<UpgradeMismatch> errors) {
      String guestIP = guestVmHostname;
      try {
         // Resolve the hostname to an IP address
         InetAddress guestAddr = InetAddress.getByName(
               guestVmHostname);
         guestIP = guestAddr.getHostAddress();
      } catch (Exception ex) {
         _logger.warn(String.format(
               "Failed to look up guest hostname %s. Error: %s",
               guestVmHostname, ex.getMessage()));
         errors.add(new UpgradeMismatch(
               new LocalizableMessage(
                     "framework.error.sourceVCVA.cannotLookupHostname.text",
                     guestVmHostname),
               new LocalizableMessage(
                     "framework.error.sourceVCVA.cannotLookupHostname.description"),
               new LocalizableMessage(
                     "framework.error.sourceVCVA.cannotLookupHostname.resolution"),
               "framework.sourceVCVA.cannotLookupHostname"));
      }
      ManagedObjectReference searchServiceMor =
            hostService.getServiceInstance().getContent().getSearchIndex();
      SearchIndex searchService = (SearchIndex)hostService.getManagedObject(
            searchServiceMor);
      ManagedObjectReference vmRef =
            searchService.findByIp(null, guestIP, true);
      return vmRef;
   }

   /**
    * Connect to a ESX/VC host.
    *
    * @param ip - the host IP
    * @param thumbprint - the host thumbprint
    * @param username - the host admin name
    * @param password - the host admin password
    * @return the start-up VC service of the logged in group
    */
   private static VcService connectToVC(String ip, String thumbprint,
         String username, String password) throws Exception {
      LoginSpec hostLoginSpec = new LoginSpec();
      hostLoginSpec.userName = username;
      hostLoginSpec.password = password;
      hostLoginSpec.serviceUrl = ip;
      hostLoginSpec.thumbprint = thumbprint;
      hostLoginSpec.isSingleServerLogin = true;
      hostLoginSpec.isHostClient = false;
      LinkedVcGroupImpl linkedService = new LinkedVcGroupImpl(hostLoginSpec);
      linkedService.login();
      VcService vcService = linkedService.getStartUpVcService();
      return vcService;
   }

   /**
    * Get host thumbprint from the certificate validation failure
    *
    * @param ip the host IP
    * @return the host thumbprint, or null if none was reported
    */
   private static String getThumbprint(String ip) throws Exception {
      String thumbprint = null;
      try {
         LoginSpec hostLoginSpec = new LoginSpec();
         hostLoginSpec.serviceUrl = ip;
         new VcServiceImpl(hostLoginSpec);
      } catch (CertificateValidationException ex) {
         thumbprint = ex.getThumbprint();
      }
      return thumbprint;
   }

   /**
    * The method for getting thumbprint for managing hosts
    *
    * @param hostIP the host IP to get thumbprint from
    * @return a JSON object
    * {
    *    "result": "pass",
    *    "error": [],
    *    "thumbprint": {
    *       "ip1": "tp1",
    *       "ip2": "tp2"
    *    }
    * }
    */
   @SuppressWarnings({"unchecked"})
   public JSONObject getThumbprints(String hostIP) {
      String validationResult = OPERATION_RESULT_SUCCESS;

      // Step 1 get the host thumbprint
      // Note: In this case the thumbprint errors are always kept locally.
      // In more elaborate case those errors could be moved to the result
      // error array
      List<LocalizableMessage> errors = new ArrayList<LocalizableMessage>();
      Map<String, String> thumbprints = new HashMap<String, String>();
      try {
         String thumbprint = getThumbprint(hostIP);
         thumbprints.put(hostIP, thumbprint);
      } catch (Exception ex) {
         _logger.error("Failed to obtain thumbprint for vc "
               + hostIP + " : " + ex.getMessage());
         errors.add(new LocalizableMessage(
               "framework.error.host.thumbprint.text"));
         validationResult = OPERATION_RESULT_FAILURE;
         thumbprints.put(hostIP, "");

      }

      // Merge the result together
      Map<String, Object> result = new HashMap<String, Object>();
      result.put(JSON_ERROR_PROPERTY, errors);
      result.put(THUMBPRINT_PROPERTY, thumbprints);
      result.put(OPERATION_RESULT_PROPERTY, validationResult);
      JSONObject jsonResult = new JSONObject(result);
      return jsonResult;
   }

   /**
    * Parse the ovf xml content in order to find out what is the name and size of the
    * remote preupgrade check executable RPM.
    * @param ovfStream - the ovf inputstream
    * @param ovfOvaPath - the ovf/ova string path. Used for logging only.
    * @param errors - the object where error messages wil be populated upon
    * an unexpected failure
    * @return the file reference, or null if it cannot be found
    */
   private static FileReference getUpgradeRequirementsFileRef(final InputStream ovfStream,
         final String ovfOvaPath,
         Collection<UpgradeMismatch> errors) {

      FileReference result = null;
      try {
         DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
         // Do not resolve external entities of the downloaded document
         dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
         dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         dbFactory.setXIncludeAware(false);
         dbFactory.setExpandEntityReferences(false);
         DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

         Document doc = dBuilder.parse(ovfStream);

         XPath xPath =  XPathFactory.newInstance().newXPath();
         String requirementsExpression ="/Envelope/MigrationUpgradeRequisitesSection/Requisite[@purpose='requirements']";

         Node requirementFileNode = (Node)xPath.compile(requirementsExpression).evaluate(
               doc, XPathConstants.NODE);
         if (requirementFileNode == null) {
            _logger.info(String.format( "Selected OVF/OVA path '%s' does not support " +
            		"preupgrade-checks", ovfOvaPath));
            errors.add(new UpgradeMismatch("framwork.error.ovfova.unsupported"));
         } else {
            String requirementFileRef = requirementFileNode.getAttributes().getNamedItem
                  ("ovf:fileRef").getNodeValue();
            // Look for the file reference
            String fileNameRef = String.format("/Envelope/References/File[@id='%s']",
                  requirementFileRef);
            Node fileRefNode = (Node)xPath.compile(fileNameRef).evaluate(doc,
                  XPathConstants.NODE);
            if (fileRefNode == null) {
               _logger.error(String.format(
                     "Invalid ovfOva %s path. There is no a file referenced as %s",
                     ovfOvaPath, fileNameRef));
               errors.add(new UpgradeMismatch("framwork.error.invalid.ovfova"));
            } else {
               String fileName = fileRefNode.getAttributes().getNamedItem
                     ("ovf:href").getNodeValue();
               long fileSize = Long.parseLong(
                     fileRefNode.getAttributes().getNamedItem
                     ("ovf:size").getNodeValue());
               result = new FileReference(fileName, fileSize);
            }
         }
      } catch (Exception e) {
         _logger.error("Unexpected exception occurs: ", e);
         // No message is added to the errors here
      }
      return result;
   }

   /**
    * Validate whether the file path is an URL or a absolute client file system path.
    * @param url
    * @return
    */
   private static final boolean isHttpUrl(String url) {
      boolean result = url.toLowerCase().startsWith("http");
      return result;
   }

   /**
    * Get a remote Http or a local File as an InputStream buffer.
    *
    * @param url - the file path
    * @return the file inputstream with set file size and name
    * @throws IOException
    */
   private static StreamFile getStreamFile(String url) throws IOException {
      StreamFile streamFile = null;
      if (isHttpUrl(url)) {
         HttpClient client = SslUtil.getHttpClient((String[])null);
         InputStream is = client.executeMethodResponseAsStream(
               url, null, null);
         long fileSize = client.getContentLength();
         int separatorIndex = Math.max(
               url.lastIndexOf('\\'),
               url.lastIndexOf('/'));
         String fileName = url.substring(separatorIndex + 1);
         streamFile = new StreamFile(fileName, fileSize, is);
      } else {
         File preupgradeToolFile = new File(url);
         InputStream is = new FileInputStream(preupgradeToolFile);
         long fileSize = preupgradeToolFile.length();
         streamFile = new StreamFile(preupgradeToolFile.getName(),
               fileSize, is);
      }
      return streamFile;
   }

   /**
    * If the passed filePath is an absolute path, return this path.
    * If the the passed filePath is a relative path (eg does not start with
    * a fs root or is not a url), return parentPath + fileSeparator + filePath.
    * @param filePath - the file path
    * @param relativeParent - the directory path where an relative path will be calculated
    * @param fileSeparator - the file system separator
    * @return the absolute path
    */
   private static String getAbsoluteFilePath(String filePath, String relativeParent,
         char fileSeparator) {
      String result = filePath;
      if (!isHttpUrl(filePath)) {
         boolean isAbsolute = new File(filePath).isAbsolute();
         if (!isAbsolute) {
            result = String.format("%s%s%s",
                  relativeParent,
                  fileSeparator,
                  filePath);
         }
      }
      return result;
   }

   /**
    * Copy an inputstream to the outputstream.
    * @param is
    * @param os
    * @throws IOException
    */
   private static void copyStream(InputStream is, OutputStream os)
         throws IOException {
      final int BUFFER_SIZE = 128*1024; // 128K
      byte[] data = new byte[BUFFER_SIZE];
      int bytesRead = 0;
      while ((bytesRead = is.read(data)) > 0) {
         os.write(data, 0, bytesRead);
      }
   }

   /**
    * Get a file from an OVA archive.
    * @param ovaInputStream - the OVA input stream
    * @param filePattern - the file regexpattern
    * @return the filestream, or null if no entry matches
    * @throws IOException
    */
   private static StreamFile getOvaFile(InputStream ovaInputStream, String filePattern)
         throws IOException {
      TarArchiveInputStream tais = null;
      try {
         tais = new TarArchiveInputStream(ovaInputStream);

         while (true) {
            TarArchiveEntry tarFileEntry;
            if ((tarFileEntry = tais.getNextTarEntry()) == null) {
               return null;
            }
            String filePath = tarFileEntry.getName().trim();
            // Extract the matching entry
            if (filePath.matches(filePattern)) {
               ByteArrayOutputStream baos = new ByteArrayOutputStream();
               copyStream(tais, baos);
               int separatorIndex = Math.max(
                     filePath.lastIndexOf('\\'),
                     filePath.lastIndexOf('/'));
               String fileName = filePath.substring(separatorIndex + 1);
               return new StreamFile(fileName, baos.size(),
                     new ByteArrayInputStream(baos.toByteArray()));
            }
         }
      } finally {
         if (tais != null) {
            StreamUtil.close(tais);
         }
      }
   }

   /**
    * Get the preupgrade executable .rpm descriptor of the preupgrade checks.
    *
    * @param ovfOvaPath - absolute or relative path to the source OVF or OVA file
    * @param errors - the object where error messages wil be populated upon
    * an unexpected failure
    * @return the descriptor of the found rpm
    */
   private static StreamFile getPreupgradeToolFile(final String ovfOvaPath,
         final Collection<UpgradeMismatch> errors) {
      // Allocate the ovfPath reference
      int separatorIndex = Math.max(
            ovfOvaPath.lastIndexOf('\\'),
            ovfOvaPath.lastIndexOf('/'));
      char fileSeparator = (separatorIndex >= 0)
            ? ovfOvaPath.charAt(separatorIndex) : File.separatorChar;
      String relativeDir = (separatorIndex >= 0)
            ? ovfOvaPath.substring(0, separatorIndex) : ".";

      InputStream ovfStream = null;

      boolean isOvaArchive = false;
      if (!ovfOvaPath.toLowerCase().endsWith(".ovf")) {
         // Ova archive
         isOvaArchive = true;
         try {
            InputStream ovaStream = getStreamFile(ovfOvaPath).inputStream;
            StreamFile ovfFile = getOvaFile(ovaStream, "(.*OVF|.*ovf)");
            ovfStream = (ovfFile != null) ? ovfFile.inputStream : null;
            if (ovfStream == null) {
               // Invalid OVA archive. It does not have an OVF in it
               _logger.error("Cannot find OVF in OVA archive: " + ovfOvaPath);
               errors.add(new UpgradeMismatch("framwork.error.invalid.ovfova"));
               return null;
            }
         } catch (IOException e) {
            _logger.error("Cannot download the ova file. Error: ", e);
            errors.add(new UpgradeMismatch("framwork.error.network.ovfova"));
            return null;
         }
      } else {
         try {
            // Load the ovf xml content
            ovfStream = getStreamFile(ovfOvaPath).inputStream;
         } catch (IOException e) {
            _logger.error("Cannot download the ovf file. Error: ", e);
            errors.add(new UpgradeMismatch("framwork.error.network.ovfova"));
            return null;
         }
      }

      StreamFile result = null;

      // Get the recorded file name and size from the ovf file
      FileReference preupgradeToolRef = getUpgradeRequirementsFileRef(
            ovfStream, ovfOvaPath, errors);
      StreamUtil.close(ovfStream);
      if (preupgradeToolRef != null) {
         // Input: get or download
         String preupgradeToolUrl =
               getAbsoluteFilePath(preupgradeToolRef.fileName, relativeDir, fileSeparator);
         try {
            StreamFile preupgradeCheckFile = null;
            if (isOvaArchive) {
               if (preupgradeToolUrl.equals(preupgradeToolRef.fileName)) {
                  // Case: reference in the ovf file was an absolute path or url,
                  // Action: the preupgrade tool is loaded from that location
                  preupgradeCheckFile = getStreamFile(preupgradeToolUrl);
               } else {
                  InputStream ovaStream = getStreamFile(ovfOvaPath).inputStream;
                  preupgradeCheckFile = getOvaFile(ovaStream, String.format(".*%s",
                        preupgradeToolRef.fileName));
               }
            } else {
               preupgradeCheckFile = getStreamFile(preupgradeToolUrl);
            }

            long preupgradeCheckFileSize = (preupgradeCheckFile != null)
                  ? preupgradeCheckFile.fileSize
                  : -1;
            if (preupgradeToolRef.fileSize == preupgradeCheckFileSize) {
               result = preupgradeCheckFile;
            } else {
               _logger.error(String.format(
                     "Expected preupgrade-tool to be %s bytes big, got %s. " +
                     "We are not sure in the file provider, hence that file will " +
                     "not be executed.",
                     preupgradeToolRef.fileSize, preupgradeCheckFileSize));
               errors.add(new UpgradeMismatch(
                           new LocalizableMessage("framwork.error.invalid.filesize.text"),
                           new LocalizableMessage("framwork.error.invalid.filesize.description",
                                 preupgradeToolRef.fileName,
                                 Long.toString(preupgradeToolRef.fileSize),
                                 Long.toString(preupgradeCheckFileSize)),
                           new LocalizableMessage("framwork.error.invalid.filesize.resolution")));
               StreamUtil.close(preupgradeCheckFile);
            }
         } catch(IOException e) {
            _logger.warn("Cannot download the preupgade-tool file. Error: ", e);
            errors.add(new UpgradeMismatch("framwork.error.network.preupgradeTool"));
         } finally {
            StreamUtil.close(ovfStream);
         }
      }
      return result;
   }

   /**
    * Uninstall an rpm package located in the guest file system
    *
    * @param vmAccessManager - the guest OS filesystem access proxy
    * @param rpmProduct - the rpm product name
    * @param messages - the object where error messages wil be populated upon
    * an unexpected failure
    * @return true per successful uninstallation, otherwise false
    */
   private static boolean uninstallRpm(VmAccessManager vmAccessManager,
         String rpmProduct,
         Collection<UpgradeMismatch> messages) {
      _logger.info("Start uninstalling product " + rpmProduct);
      String cmdPath = "/bin/rpm";
      String cmdArgs = String.format("-e %s", rpmProduct);
      CommandResult result = vmAccessManager.executeCommand(
            cmdPath, cmdArgs, messages);
      _logger.info("The rpm installation stdout: " + result.stdout.trim());
      _logger.info("The rpm installation stderr: " + result.stderr.trim());
      boolean success = result.exitCode == 0;
      _logger.info(String.format("Uninstalling product %s was %s",
            rpmProduct, success ? "successful" : "unsuccessful"));
      return success;
   }

   /**
    * Execute the guest rpm package installer just by running
    * rpm -U rpm_file_name
    *
    * @param vmAccessManager - the guest OS filesystem access proxy
    * @param rpmPath - the guest OS filesystem path of the installed RPM archive
    * @param messages - the object where error messages wil be populated upon
    * an unexpected failure
    * @return true per successful installation, otherwise false
    */
   private static boolean installRpm(VmAccessManager vmAccessManager,
         String rpmPath,
         Collection<UpgradeMismatch> messages) {
      _logger.info("Start installing rpm " + rpmPath);
      String cmdPath = "/bin/rpm";
      String cmdArgs = String.format("-U %s", rpmPath);
      CommandResult result = vmAccessManager.executeCommand(cmdPath, cmdArgs, messages);
      _logger.info("The rpm installation stdout: " + result.stdout.trim());
      _logger.info("The rpm installation stderr: " + result.stderr.trim());
      boolean success = result.exitCode == 0;
      _logger.info(String.format("Installing rpm %s was %s",
            rpmPath, success ? "successful" : "unsuccessful"));
      return success;
   }

   /**
    * Setup the remote preupgrade tool input json configuration file.
    *
    * @param vmAccessManager - the guest OS filesystem access proxy
    * @param upgradeType - the upgradeType parameter
    * @param sourceVcUsername - the source VC username parameter
    * @param sourceVcPassword - the source VC password parameter
    * @param guestFilePath - the guest OS filesystem path to the configuration
    *    file
    * @param errors - the object where error messages wil be populated upon
    * an unexpected failure
    * @return true per successful upload, otherwise false
    */
   @SuppressWarnings({ "unchecked", "rawtypes" })
   private static boolean setupPreupgradeToolConfigFile(VmAccessManager vmAccessManager,
         String upgradeType, String sourceVcUsername, String sourceVcPassword,
         String guestFilePath, Collection<UpgradeMismatch> errors) {
      Map<String, String> content = new HashMap<String, String>();
      content.put(UPGRADE_TYPE_INPUT_PARAM, upgradeType);
      content.put(VC_USERNAME_INPUT_PARAM, sourceVcUsername);
      content.put(VC_PASSWORD_INPUT_PARAM, sourceVcPassword);

      byte[] fileContent = JSONValue.toJSONString(content).getBytes();
      StreamFile inputFile = new StreamFile(
            null, fileContent.length, new ByteArrayInputStream(fileContent));

      _logger.info("Start uploading preupgrade-tool config file " + guestFilePath);
      boolean result = vmAccessManager.uploadStreamFile(
            inputFile, guestFilePath, READ_ROOT_PERMISSIONS, errors);
      _logger.info(String.format(
            "File %s creation was %s",
            guestFilePath,
            result ? "successful" : "unsuccessful"));
      return result;
   }

   /**
    * Execute the preupgrade-tool executable.
    *
    * @param vmAccessManager - the guest OS filesystem access proxy
    * @param inputFile - the guest OS filesystem path to the input configuration
    * json file
    * @param outputFile  - the guest OS filesystem path to which the preupgrade-tool
    * output file will be saved
    * @param errors - the object where error messages wil be populated upon
    * an unexpected failure
    * @return true per successful execution, otherwise false
    */
   private static boolean executePreupgradeTool(VmAccessManager vmAccessManager,
         String inputFile, String outputFile, Collection<UpgradeMismatch> errors) {
      _logger.info(String.format("Start executing preupgrade-tool with %s %s",
            inputFile, outputFile));
      String cmdPath = PREUPGRADE_TOOL;
      String cmdArgs = String.format("%s %s",
            inputFile, outputFile);
      CommandResult result = vmAccessManager.executeCommand(cmdPath, cmdArgs, errors);
      _logger.info("The remote preupgrade check stdout: " + result.stdout.trim());
      _logger.info("The remote preupgrade check stderr: " + result.stderr.trim());
      boolean success = result.exitCode == 0;
      _logger.info(String.format("preupgrade-tool execution was %s",
            success ? "successful" : "unsuccessful"));
      return success;
   }

   /**
    * Download the preupgrade-tool output file.
    *
    * @param vmAccessManager - the guest OS filesystem access proxy
    * @param outputFile  - the guest OS filesystem path to the preupgrade-tool
    * output file will be saved
    * @param errors - the object where error messages wil be populated upon
    * an unexpected failure
    * @return the downloaded a preupgrade-tool json output
    */
   private static String downloadPreupgradeToolOutput(
         VmAccessManager vmAccessManager, String outputFile,
         Collection<UpgradeMismatch> errors) {
      _logger.info(String.format("Start downloading preupgrade-tool results from %s",
            outputFile));
      String resultOutput = vmAccessManager.downloadFile(outputFile);
      if (resultOutput != null) {
         _logger.info(String.format("Preupgrade-tool results from file %s was successfully downloaded",
               outputFile));
      } else {
         _logger.warn(String.format("Preupgrade-tool results from file %s was not downloaded",
               outputFile));
         errors.add(new UpgradeMismatch("framework.error.internal", "framework.internal"));
      }
      return resultOutput;
   }

   /**
    * Upload the preupgrade tool to the source VM, run the tool and collect the results.
    * @param vmAccessManager
    * @param ovfOvaPath
    * @param upgradeType
    * @param sourceVcUsername
    * @param sourceVcPassword
    * @param errors
    * @return the preupgrade-tool json output, or null if it is not available
    */
   private static String runPreupgradeChecksRemotely(
         VmAccessManager vmAccessManager, String ovfOvaPath, String upgradeType,
         String sourceVcUsername, String sourceVcPassword,
         Collection<UpgradeMismatch> errors) {

      // Step 1 Download the rpm installation package on VCSA and copy the
      // rpm contents to the memeory.

      StreamFile preupgradeInputRpm = getPreupgradeToolFile(ovfOvaPath, errors);
      if (preupgradeInputRpm == null) {
         return null;
      }

    // Uninstall a stale RPM
      _logger.info("Uninstall preupgrade-tool rpm in case of stale data");
      Collection<UpgradeMismatch> ignoreErrors = new LinkedList<UpgradeMismatch>();
      uninstallRpm(vmAccessManager, PREUPGRADE_RPM_PRODUCT, ignoreErrors);

      // Step 2 Upload RPM contents on the target VM
      String preupgradeRpmLocation = TMP_LOCATION + preupgradeInputRpm.fileName;
      boolean uploadResult = vmAccessManager.uploadStreamFile(
            preupgradeInputRpm,
            preupgradeRpmLocation,
            EXECUTABLE_ROOT_PERMISSIONS, errors);
    preupgradeInputRpm.close();
      if (uploadResult) {
         _logger.info("preupgrade-tool rpm was succesffully uploaded");
      } else {
         _logger.warn("preupgrade-tool rpm was not uploaded");
      }

      // Step 3 Install / uninstall RPM on the target VM
      boolean installResult = uploadResult
            ? installRpm(vmAccessManager, preupgradeRpmLocation, errors)
            : false;
      if (installResult) {
         _logger.info("preupgrade-tool rpm was successfully installed");
      } else {
         _logger.warn("preupgrade-tool rpm was not installed");
      }

      // Step 3 Upload config file
      boolean createConfigResult = installResult
            ? setupPreupgradeToolConfigFile(vmAccessManager,
                  upgradeType, sourceVcUsername, sourceVcPassword,
                  PREUPGRADE_INPUT_FILE, errors)
            : false;
      if (createConfigResult) {
         _logger.info("preupgrade-tool config file was successfully uploaded");
      } else {
         _logger.warn("preupgrade-tool config file was not uploaded");
      }

      // Step 4 Run preupgrade tool and gather results
      boolean executeTool = createConfigResult
            ? executePreupgradeTool(vmAccessManager,
                  PREUPGRADE_INPUT_FILE, PREUPGRADE_OUTPUT_FILE, errors)
            : false;
      if (executeTool) {
         _logger.info("preupgrade-tool was successfully executed");
      } else {
         _logger.warn("preupgrade-tool was not executed");
      }

      // Step 5 Download preupgrade results
      String preupgradeResults = executeTool
            ? downloadPreupgradeToolOutput(vmAccessManager,
                  PREUPGRADE_OUTPUT_FILE, errors)
            : null;
      if (preupgradeResults != null) {
         _logger.info("Preupgrade results: " + preupgradeResults);
      } else {
         _logger.warn("Preupgrade results were not downloaded");
      }

      // Step 6 Cleanup on the target VM
      if (installResult) {
         vmAccessManager.deleteFile(preupgradeRpmLocation);
         vmAccessManager.deleteFile(PREUPGRADE_INPUT_FILE);
         vmAccessManager.deleteFile(PREUPGRADE_OUTPUT_FILE);
         if (uninstallRpm(vmAccessManager, PREUPGRADE_RPM_PRODUCT, errors)) {
            _logger.info("The preupgrade-tool rpm was successfully uninstalled");
         } else {
            _logger.warn("The preupgrade-tool rpm was not uninstalled");
         }
      }
      return preupgradeResults;
   }

   /**
    * Add source VC inventory data to the preupgrade-tool results and merge it
    * with any errors encountered during the preupgrade checks execution.
    *
    * @param preupgradeResult - the raw json input as received from
    * the remote preupgrade check tool
    * @param inventoryService - the source inventory data
    * @param errors - the object where error messages wil be populated upon
    * an unexpected failure
    * @return the full json merged data.
    */
   @SuppressWarnings("unchecked")
   private JSONObject mergeResults(final String preupgradeResult,
         SourceVCInventoryService inventoryService,
         Collection<UpgradeMismatch> errors) {
      // Append the source vc inventory data to the specified result
      JSONObject remoteResults = null;
      if (preupgradeResult != null) {
         try {

            remoteResults =
                  (JSONObject)new JSONParser().parse(preupgradeResult);
         } catch (Exception e) {
            _logger.error("Remote preupgrade results are not in valid json format. Error",
                  e);
            errors.add(new UpgradeMismatch("framework.error.internal", "framework.internal"));
         }
      }
      if (remoteResults == null) {
         // Provide dummy data in order to fill the ui with data
         Map<String, Object> mismatches = new HashMap<String, Object>();
         mismatches.put(JSON_WARNING_PROPERTY, new ArrayList<Object>());
         mismatches.put(JSON_ERROR_PROPERTY, new ArrayList<Object>());
         Map<String, Object> sourceInfo = new HashMap<String, Object>();
         sourceInfo.put(JSON_DISK_INFO, new ArrayList<Object>());
         sourceInfo.put(JSON_INVENTORY_INFO, new HashMap<String, Object>());
         Map<String, Object> dummyResult = new HashMap<String, Object>();
         dummyResult.put(ROOT_JSON_MISMATCHES, mismatches);
         dummyResult.put(ROOT_JSON_REQUIREMENTS, new HashMap<String, Object>());
         dummyResult.put(ROOT_JSON_OPTIONAL_DATA, new ArrayList<Object>());
         dummyResult.put(ROOT_JSON_SOURCE_INFO, sourceInfo);
         dummyResult.put(ROOT_JSON_INSTALL_PARAMETERS, new HashMap<String, Object>());
         remoteResults = new JSONObject(dummyResult);
      }

      // Step 1 Merge inventory data
      Map<String, Object> sourceInfo =
            (Map<String, Object>)remoteResults.get(ROOT_JSON_SOURCE_INFO);
      Map<String, Object> inventoryInfoJson =
            (Map<String, Object>)sourceInfo.get(JSON_INVENTORY_INFO);
      inventoryInfoJson.put(JSON_CPU, inventoryService.getCpu());
      inventoryInfoJson.put(JSON_MEMORY, inventoryService.getVmMemory());

      // Step 2 Merge errors
      Map<String, Object> mismatches =
            (Map<String, Object>)remoteResults.get(ROOT_JSON_MISMATCHES);
      List<Object> mismatchErrors =
            (List<Object>)mismatches.get(JSON_ERROR_PROPERTY);
      mismatchErrors.addAll(errors);

      // Done
      return remoteResults;
   }

   /**
    * Execute the preupgrade checks.
    *
    * @param ovfController - the ovf depoy controller
    * @param hostIP - the host IP where the preupgrade checks will be executed
    * @param hostThumbprint - the host thumbprint
    * @param hostUsername - the host admin username
    * @param hostPassword - the host admin password
    * @param sourceVMUsername - the source vCenter Server VM guest username
    * @param sourceVMPassword - the source vCenter Server VM guest password
    * @param sourceVmIp - the source vCenter Server VM guest IP or hostname
    * @param sourceVcUsername - the source vCenter Server username
    * @param sourceVcPassword - the source vCenter Server password
    * @param ovfOvaPath - the source vCenter Server OVA/OVF file path.
    * @param upgradeType - the upgradeType parameter
    *
    * @return JSON object that has the following structure
    * {
    *    "sourceInfo": {
    *       "inventoryInfo": {
    *          "cpu": 2,
    *          "memory": 3.0
    *       },
    *       "diskInfo": [
    *          {
    *             "mountPoint": "/",
    *             "size": 35831808,
    *             "used": 0
    *          }
    *       ]
    *    },
    *    "requirements": {
    *       "distributedPortGroups": 1,
    *       "dbSize": 691777536,
    *       "diskSpaceDetails": [
    *          {
    *             "mountPoint": "/",
    *             "size": 10850039808,
    *             "used": 6029967360
    *          }
    *       ],
    *       "totalDiskSize": 7414616064,
    *       "clusterComputeResources": 0,
    *       "esxHosts": 2,
    *       "totalDiskSpace": 10850039808,
    *       "virtualMachines": 5,
    *       "distributedSwitches": 1
    *    },
    *    "optionalData": {
    *       "users": [],
    *       "displayedVCInformation": {
    *          "ip": "127.0.0.2",
    *          "buildNumber": "123456789",
    *          "productName": "Mock Center Server",
    *          "releaseName": "Monkey"
    *       }
    *    },
    *    "requirementsMismatch": {
    *       "warning": [
    *          {
    *             "text": "Test Warning Text #1",
    *             "description": "Test Warning Description #1",
    *             "resolution": "Test Warning Resolution #1"
    *          }
    *       ],
    *       "error": [
    *          {
    *             "text": "Test Error Text #1",
    *             "description": "Test Error Description #1",
    *             "resolution": "Test Error Resolution #1"
    *          }
    *       ]
    *    }
    * }
    */
   public JSONObject executePreupgradeChecks(OvfDeployController ovfController,
         String hostIP, String hostThumbprint,
         String hostUsername, String hostPassword,
         String sourceVMUsername, String sourceVMPassword,
         String sourceVmIp,
         String sourceVcUsername, String sourceVcPassword,
         String ovfOvaPath, String upgradeType) {

      Collection<UpgradeMismatch> errors = new HashSet<UpgradeMismatch>();

      // Step 1 Connect to VCSA
      VcService hostService = null;
      try {
         hostService = connectToVC(hostIP, hostThumbprint, hostUsername, hostPassword);
      } catch (Exception ex) {
         _logger.error(String.format(
               "Failed to connect to managing host %s. Error: %s", hostIP,
               ex.getMessage()));
         errors.add(new UpgradeMismatch(
               "framework.error.sourceVCVA.host.cannotAuthenticate",
               "framework.sourceVCVA.host.cannotAuthenticate"));
      }

      // Step 2 Get an vim accessor for the source vCenter Server VM
      ManagedObjectReference vmRef = (hostService != null)
            ? guestIPToVM(hostService, sourceVmIp, errors)
            : null;
      VmAccessManager vmAccessManager = null;
      if (vmRef != null) { // Some host is found
         // Verify connection to the VM hosted service
         try {
            VmAccessManager vmam = new VmAccessManager(hostService, hostThumbprint,
                  vmRef, sourceVMUsername, sourceVMPassword);
            if (vmam.testGuestOpsConnection(errors)) {
               vmAccessManager = vmam;
            }
         } catch (Exception e) {
            _logger.error("Cannot get VM Accessor. Error: ", e);
            errors.add(new UpgradeMismatch(
                  new LocalizableMessage("framework.error.vmAccessor.creation.text")));
         }
      } else if (hostService != null) {
         _logger.error(String.format("There is no vCenterServer %s managed by %s",
               sourceVmIp, hostIP));
         errors.add(new UpgradeMismatch(
               new LocalizableMessage(
                     "framework.error.source.vc.unavailable.text", sourceVmIp,
                     hostIP)));
      }

      // Step 3 Execute preupgrade-tools on the remote VM
      String preupgradeResult = null;
      if (vmAccessManager != null) {
         try {
            preupgradeResult = runPreupgradeChecksRemotely(vmAccessManager,
                  ovfOvaPath, upgradeType,
                  sourceVcUsername, sourceVcPassword, errors);
         } catch (Exception e) {
            _logger.error("Unhandled error: ", e);
            errors.add(new UpgradeMismatch("framework.error.internal", "framework.internal"));
         }
         // Make sure that the preupgradeResult is not silently ignored
         if (errors.size() == 0 && preupgradeResult == null) {
            errors.add(new UpgradeMismatch(
                  new LocalizableMessage(
                        "framework.error.execute.preupgradechecks.text")));
         }
      }

      // Step 4 Merge inventory + preupgrade-tools results
      SourceVCInventoryService srcInventoryService =
            new SourceVCInventoryService(hostService, vmRef);
      JSONObject jsonResult = mergeResults(preupgradeResult,
            srcInventoryService, errors);
      _logger.info("The preupgrade checks return " + jsonResult.toString());
      return jsonResult;
   }
}
