/*
 * Runs an OVF or OVA import through a remote import-session service, keeping each deployment's
 * state in a deploy session object stored inside a list-shaped deployment context next to the OVF
 * parameter structures. newRpContext builds that context without any remote call. queryFileInfo
 * and queryOvf create the remote session when the session has no id, and queryOvf validates the
 * parameters with try-instantiate and returns a context with refreshed parameters. deployOvf
 * starts the instantiate task and, for push sources, returns upload URLs for files not yet sent.
 * Each step polls the session until it reaches the state it needs, an error or completed state, or
 * a timeout, and an error state is raised as OvfSessionError with formatted messages.
 */
package com.vmware.vsphere.client.provisioning.ovf.impl;

import com.vmware.sso.tokenmgmt.SsoDomainHelper;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.bindings.client.InvocationConfig;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcenter.ovf.ImportSession;
import com.vmware.vcenter.ovf.ImportSessionTypes;
import com.vmware.vcenter.ovf.ImportSessionTypes.Info;
import com.vmware.vcenter.ovf.ImportSessionTypes.OvfValidationResult;
import com.vmware.vcenter.ovf.ImportSessionTypes.Preview;
import com.vmware.vcenter.ovf.ImportSessionTypes.PreviewFile;
import com.vmware.vcenter.ovf.ImportSessionTypes.PushSourceContentType;
import com.vmware.vcenter.ovf.ImportSessionTypes.PushSourceOvfOption;
import com.vmware.vcenter.ovf.ImportSessionTypes.SourceType;
import com.vmware.vcenter.ovf.ImportSessionTypes.State;
import com.vmware.vcenter.ovf.OvfError;
import com.vmware.vcenter.ovf.OvfFileInfo;
import com.vmware.vcenter.ovf.OvfFileInfo.FileType;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.cis.CisIdConverter;
import com.vmware.vise.data.uri.resolve.VapiUriSchemeUtil;
import com.vmware.vise.util.ObjectUtil;
import com.vmware.vise.util.concurrent.BlockingUtil;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.vim.vapi.util.VapiUtil;
import com.vmware.vsphere.client.provisioning.ovf.OvfDeployService;
import com.vmware.vsphere.client.provisioning.ovf.OvfErrorFormatter;
import com.vmware.vsphere.client.provisioning.ovf.OvfFileInfoResult;
import com.vmware.vsphere.client.provisioning.ovf.OvfParametersUtil;
import com.vmware.vsphere.client.provisioning.ovf.OvfQueryResult;
import com.vmware.vsphere.client.provisioning.ovf.OvfSessionError;
import com.vmware.vsphere.client.vapi.tasks.VapiAsyncCallback;
import com.vmware.vsphere.client.vapi.tasks.VapiTaskMonitor;
import com.vmware.vsphere.client.vcde.util.VcdeI18nUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.CollectionUtils;

public class OvfDeployServiceImpl implements OvfDeployService {

   private static final Log _logger = LogFactory
         .getLog(OvfDeployServiceImpl.class);

   /**
    * Frequency (in ms) that we poll CL session for state transitions
    */
   private static final long CREATE_SESSION_POLL_INTERVAL = 200;

   /**
    * Session expiry period
    */
   private static final long CREATE_SESSION_POLL_TIMEOUT = 900000;

   /**
    * File types in OVF descriptor that belong to part of source. Which means,
    * these parts are copied over the network before sending it to HLM.
    */
   private static final List<OvfFileInfo.FileType> RESOURCE_FILE_TYPES =
         Arrays.asList(FileType.DISK, FileType.CONTENT, FileType.OVA,
               FileType.NVRAM);

   private Set<Class<? extends Structure>> _supportedOvfParameterTypes;
   /**
    * One import-session client serves every deployment; per-deployment data such as session id,
    * client token and target lives in the DeploySession inside each context, not in these fields.
    */
   private final ImportSession             _importSession;
   private final OvfErrorFormatter         _errorFormatter;
   private final VapiTaskMonitor           _vapiTaskMonitor;

   public OvfDeployServiceImpl(ImportSession importSession,
         VapiTaskMonitor vapiTaskMonitor,
         OvfErrorFormatter errorFormatter) {
      // Validate.notNull throws IllegalArgumentException with the given message, so a missing
      // collaborator fails at construction rather than on the first remote call.
      Validate.notNull(importSession, "importSession param is not specified.");
      Validate.notNull(errorFormatter, "errorFormatter param is not specified.");
      Validate.notNull(vapiTaskMonitor,
            "vapiTaskMonitor param is not specified.");

      _importSession = importSession;
      _vapiTaskMonitor = vapiTaskMonitor;
      _errorFormatter = errorFormatter;
   }

   /**
    * Sets OVF parameter types supported by this service.
    */
   public void setSupportedOvfParameterTypes(
         Set<Class<? extends Structure>> types) {
      // The set reference is kept as passed. While it is null, isTypeSupported is false for every
      // class, so no OVF parameters are sent to the service and none are removed from a context.
      _supportedOvfParameterTypes = types;
   }

   /**
    * Creates a {@link DeploySession} with a resource pool as provisioning
    * target. Saves this session in a newly created deployment context and
    * returns it.
    */
   @Override
   public List<Object> newRpContext(URI source, SourceType sourceType,
         PushSourceContentType pushContentType,
         PushSourceOvfOption pushOvfOption, ManagedObjectReference rp,
         ManagedObjectReference host, ManagedObjectReference folder,
         String sslThumbprint, List<Object> additionalParameters) {

      // newSession always builds a ResourcePoolDeploySession, so this cast holds; it also rejects
      // a null rp, source or sourceType before anything else is stored.
      ResourcePoolDeploySession session = (ResourcePoolDeploySession) newSession(
         source,
         sourceType,
         rp);
      // These values are only stored on the local object; createSession reads them later when the
      // remote session is first created.
      session.host = host;
      session.folder = folder;
      session.pushContentType = pushContentType;
      session.pushOvfOption = pushOvfOption;
      session.sslThumbprint = sslThumbprint;

      // The returned context has the session at index 0, followed by any additional parameters in
      // their given order.
      return newContext(session, additionalParameters);
   }

   @Override
   public OvfFileInfoResult queryFileInfo(List<Object> deploymentContext) {
      // getSession throws IllegalArgumentException when the context holds no DeploySession.
      DeploySession session = getSession(deploymentContext);
      OvfFileInfoResult result = new OvfFileInfoResult();
      try {
         // Create session if closed
         if (session.sessionId == null) {
            // The new id is written into the session object that the caller's context also
            // references, so later calls with the same list see the created session.
            session.sessionId = createSession(session);
         }

         // Create invocation config
         String nodeUuid = getProvisioningTargetNodeUuid(session);
         // The config carries the target's server guid and the client token that createSession
         // stored on the session.
         InvocationConfig invConfig = VapiUtil.newInvocationConfig(nodeUuid,
               session.clientToken);

         // Get the session's file information
         ImportSessionTypes.Info sessionInfo = _importSession.get(
               session.sessionId, invConfig);

         result = buildFileInfo(sessionInfo);
         // The returned context is a copy of the given list with its session entry replaced by
         // this updated session, appended at the end.
         result.newContext = setSession(deploymentContext, session);
         return result;
      } catch (OvfSessionError oe) {
         _logger.error("OVF import session entered ERROR state.", oe);
         throw oe;
      } catch (Error se) {
         _logger.error("Unexpected server error occurred while trying to query OVF.",
               se);
         throw se;
      } catch (TimeoutException te) {
         _logger.error("Timed out while executing CL session operations", te);
         throw new RuntimeException(VcdeI18nUtil.text("ovfQuery.genericError"), te);
      }
   }

   /**
    * Sorts session files by type: MANIFEST, CERT and the descriptor are single URIs, so a later
    * file of the same type replaces an earlier one, and both OVF and OVA write descriptorURI.
    * Message bundles accumulate in a list. Any other type, such as a disk, is only logged.
    * Example: files [OVF a, MSG_BUNDLE m1, MSG_BUNDLE m2, DISK d] give descriptorURI a and
    * messagesURI [m1, m2].
    */
   private OvfFileInfoResult buildFileInfo(
         ImportSessionTypes.Info sessionInfo) {

      OvfFileInfoResult result = new OvfFileInfoResult();
      result.messagesURI = new ArrayList<URI>();
      for (OvfFileInfo fileInfo : sessionInfo.getFiles()) {
         if (fileInfo.getFileType().equals(FileType.MANIFEST)) {
            result.manifestURI = fileInfo.getFileUrl();
         } else if (fileInfo.getFileType().equals(FileType.CERT)) {
            result.certificateURI = fileInfo.getFileUrl();
         } else if (fileInfo.getFileType().equals(FileType.OVF)) {
            result.descriptorURI = fileInfo.getFileUrl();
         } else if (fileInfo.getFileType().equals(FileType.OVA)) {
            result.descriptorURI = fileInfo.getFileUrl();
         } else if (fileInfo.getFileType().equals(FileType.MSG_BUNDLE)) {
            result.messagesURI.add(fileInfo.getFileUrl());
         } else {
            _logger.warn("Unexpected file type returned :"
                  + fileInfo.getFileType());
         }
      }

      return result;
   }

   @Override
   public OvfQueryResult queryOvf(List<Object> deploymentContext) {
      DeploySession session = getSession(deploymentContext);
      try {
         // Create session if closed
         if (session.sessionId == null) {
            // Same lazy creation as in queryFileInfo; the id lands on the shared session object.
            session.sessionId = createSession(session);
         }

         // Query OVF
         List<Structure> ovfParameters = convertToApiParameters(
               deploymentContext);
         // May replace session.sessionId if the remote session is gone, which is why the session
         // lives in the context that createQueryResult copies.
         ImportSessionTypes.OvfValidationResult tryResult =
               tryInstantiate(session, ovfParameters);

         // Create new context/result
         OvfQueryResult result = createQueryResult(tryResult, deploymentContext);
         return result;
      } catch (OvfSessionError oe) {
         _logger.error("OVF import session entered ERROR state.", oe);
         throw oe;
      } catch (Error se) {
         _logger.error("Unexpected server error occurred while trying to query OVF.",
               se);
         throw se;
      } catch (Exception e) {
         _logger.error("Unable to query OVF.", e);
         throw new RuntimeException(VcdeI18nUtil.text("ovfQuery.genericError"), e);
      }
   }

   @Override
   public OvfFileInfoResult checkOvfForMsg(List<Object> deploymentContext) {

      // The result stays null for pull and content-library sources, and for push sources whose
      // session reaches the awaited state with no files listed.
      DeploySession session = getSession(deploymentContext);

      OvfFileInfoResult result = null;
      try {

         // Uses the session id from an earlier query; only push sessions are polled here, until
         // IMPORT_MSG_BUNDLES_TRANSFER. waitForSession may also return early in the COMPLETED
         // state, and its files are then reported the same way.
         if (session.sourceType.equals(ImportSessionTypes.SourceType.PUSH_SOURCE)) {
            String nodeUuid = getProvisioningTargetNodeUuid(session);
            ImportSessionTypes.Info sessionInfo = waitForSession(
                  session.sessionId, nodeUuid,
                  ImportSessionTypes.State.IMPORT_MSG_BUNDLES_TRANSFER,
                  CREATE_SESSION_POLL_INTERVAL, CREATE_SESSION_POLL_TIMEOUT);
            if (ImportSessionTypes.State.IMPORT_ERROR
                  .equals(sessionInfo.getState())) {
               List<OvfError> errors = sessionInfo.getErrors();
               throw new OvfSessionError(_errorFormatter.format(errors), errors);
            } else if (!CollectionUtils.isEmpty(sessionInfo.getFiles())) {
               result = buildFileInfo(sessionInfo);
            }

            _logger.debug(session.sessionId
                  + " entered IMPORT_MSG_BUNDLES_TRANSFER state");
         }

         return result;
      } catch (OvfSessionError oe) {
         _logger.error("OVF import session entered ERROR state.", oe);
         throw oe;
      } catch (Error se) {
         _logger.error("Unexpected server error occurred while trying to query OVF.",
               se);
         throw se;
      } catch (Exception e) {
         _logger.error("Unable to deploy OVF.", e);
         throw new RuntimeException(VcdeI18nUtil.text("ovfDeploy.genericError"), e);
      }
   }

   @Override
   public OvfFileInfoResult deployOvf(List<Object> deploymentContext) {
      DeploySession session = getSession(deploymentContext);
      OvfFileInfoResult result = new OvfFileInfoResult();
      try {
         // Invoke instantiate
         List<Structure> ovfParameters = convertToApiParameters(
               deploymentContext);
         // instantiate may first create a new remote session, so the push branch below reads
         // session.sessionId only after this call.
         result.task = instantiate(session, ovfParameters);

         // For push sources the client uploads the data, so the method waits until the session is
         // ready for file transfer before reporting where the files go.
         if (session.sourceType
               .equals(ImportSessionTypes.SourceType.PUSH_SOURCE)) {
            String nodeUuid = getProvisioningTargetNodeUuid(session);
            ImportSessionTypes.Info sessionInfo = waitForSession(
                  session.sessionId, nodeUuid,
                  ImportSessionTypes.State.IMPORT_FILE_TRANSFER,
                  CREATE_SESSION_POLL_INTERVAL, CREATE_SESSION_POLL_TIMEOUT);
            if (ImportSessionTypes.State.IMPORT_ERROR
                  .equals(sessionInfo.getState())) {
               List<OvfError> errors = sessionInfo.getErrors();
               throw new OvfSessionError(_errorFormatter.format(errors), errors);
            }

            _logger.debug(session.sessionId
                  + " entered IMPORT_FILE_TRANSFER state");

            // Maps file name to upload URL for resource files with nothing transferred yet; for
            // other source types fileByUri is left unset.
            result.fileByUri = extractFiles(sessionInfo);
         }
         return result;
      } catch (OvfSessionError oe) {
         _logger.error("OVF import session entered ERROR state.", oe);
         throw oe;
      } catch (Error se) {
         _logger.error("Unexpected server error occurred while trying to query OVF.",
               se);
         throw se;
      } catch (Exception e) {
         _logger.error("Unable to deploy OVF.", e);
         throw new RuntimeException(VcdeI18nUtil.text("ovfDeploy.genericError"), e);
      }
   }

   /**
    * Finds names the descriptor refers to that are absent from the given references. The
    * descriptor is gzip-compressed and Base64-encoded for the preview call, then each previewed
    * file name is matched against every reference.
    */
   @Override
   public List<String> checkOvfReferences(String[] references,
         String descriptorContents) {

      List<String> missingFiles = new ArrayList<String>();

      // Fixing UTF-8 here keeps non-ASCII file names in the descriptor intact regardless of the
      // platform default charset.
      byte[] bytes = descriptorContents.getBytes(StandardCharsets.UTF_8);

      try (
            ByteArrayOutputStream byteStream =
                  new ByteArrayOutputStream(bytes.length);
            GZIPOutputStream compressorStream =
                  new GZIPOutputStream(byteStream);) {
         compressorStream.write(bytes);
         // Closing the gzip stream before reading the buffer writes the remaining compressed data
         // and the gzip trailer; reading before this would give an incomplete archive.
         compressorStream.close();
         byte[] compressed = byteStream.toByteArray();
         // Base64 output is plain ASCII, so building the String with the default charset does not
         // alter it.
         String encodedOvf = new String(Base64.encodeBase64(compressed));

         // No deployment session exists for this call, so the config targets the local SSO domain
         // instead of a node uuid.
         InvocationConfig invConfig = VapiUtil
               .newInvocationConfig(SsoDomainHelper.getLocal());
         Preview preview = _importSession.preview(encodedOvf, invConfig);

         // A file counts as found when a reference equals its name or URL-decoded name ignoring
         // case, or equals its raw name exactly after NFC or NFKC normalization. Example:
         // reference "Disk1.VMDK" matches "disk1.vmdk", and "my disk.vmdk" matches
         // "my%20disk.vmdk" after decoding to "my disk.vmdk". References with no previewed file
         // are ignored.
         for (PreviewFile file : preview.getFiles()) {
            boolean found = false;
            for (String reference : references) {
               if (reference.equalsIgnoreCase(file.getName())
                     || reference.equalsIgnoreCase(
                           URLDecoder.decode(file.getName(), StandardCharsets.UTF_8.name()))) {
                  found = true;
                  break;
               }

               // Non-ASCII file names may come in a different Unicode
               // normalization form. Normalize the reference name in NFC and
               // NFKC form and compare again.
               String strNormalizedNFC = Normalizer.normalize(reference,
                     Normalizer.Form.NFC);

               String strNormalizedNFKC = Normalizer.normalize(reference,
                     Normalizer.Form.NFKC);

               if (strNormalizedNFC.equals(file.getName())
                     || strNormalizedNFKC.equals(file.getName())) {
                  found = true;
                  break;
               }
            }

            if (!found) {
               missingFiles.add(file.getName());
            }
         }
      } catch (InvalidArgument e) {
         _logger.error("Failed to preview OVF descriptor", e);
         throw e;
      } catch (IOException e) {
         _logger.error("Failed to preview OVF descriptor", e);
      }

      return missingFiles;
   }

   /**
    * Extracts files from session based on allowed file types
    */
   @SuppressWarnings("boxing")
   private Map<String, URI> extractFiles(Info sessionInfo) {
      // Keeps only DISK, CONTENT, OVA and NVRAM files with zero or negative bytes transferred.
      // Example: a disk at 0 bytes is kept, a disk at 1024 bytes and any manifest are dropped. A
      // repeated name keeps the last URL.
      Map<String, URI> result = new HashMap<String, URI>();
      for (OvfFileInfo fileInfo : sessionInfo.getFiles()) {
         if (RESOURCE_FILE_TYPES.contains(fileInfo.getFileType())
               && fileInfo.getBytesTransferred() <= 0) {
            // This represents a file corresponding to an entry
            // in the OVF descriptor
            result.put(fileInfo.getName(), fileInfo.getFileUrl());
         }
      }

      return result;
   }

   /**
    * Create an import session
    */
   private String createSession(DeploySession session)
         throws OvfSessionError, TimeoutException {
      // Builds a create spec for the session's source type, creates the remote session for the
      // resource pool and blocks until it reaches the state the source type needs. Returns the new
      // id, and the new client token is left on the session.
      String sessionId = null;
      ImportSessionTypes.Info sessionInfo = null;
      ImportSessionTypes.CreateSpec parameters =
            new ImportSessionTypes.CreateSpec();
      parameters.setSourceType(session.sourceType);
      // Pull and content-library sessions are awaited until parameters can be selected; push
      // sessions only until IMPORT_OVF_TRANSFER, and tryInstantiate later waits for the parameter
      // state itself.
      ImportSessionTypes.State requiredState = State.IMPORT_SELECTING_OVF_PARAMS;
      if (session.sourceType.equals(ImportSessionTypes.SourceType.PULL_SOURCE)) {
         // Pull sources pass the URI and the SSL thumbprint stored by newRpContext; the thumbprint
         // is not sent for other source types.
         parameters.setPullSource(session.source);
         parameters.setSslCertificateThumbprint(session.sslThumbprint);
      } else if (session.sourceType
            .equals(ImportSessionTypes.SourceType.CONTENT_LIBRARY_SOURCE)) {
         // Content-library sources send the item id parsed from the source URI instead of the URI
         // itself.
         parameters.setContentLibraryItem(
               VapiUriSchemeUtil.getId(session.source));
      } else if (session.sourceType
            .equals(ImportSessionTypes.SourceType.PUSH_SOURCE)) {
         PushSourceContentType contentType = session.pushContentType;
         parameters.setPushSourceContentType(contentType);
         // The push OVF option is only sent when the content is not an OVA.
         if (session.pushContentType != ImportSessionTypes.PushSourceContentType.OVA_SOURCE) {
            PushSourceOvfOption ovfOption = session.pushOvfOption;
            parameters.setPushSourceOvfOption(ovfOption);
         }
         requiredState = State.IMPORT_OVF_TRANSFER;
      }
      parameters.setLocale(ResourceUtil.getLocale().toString());
      parameters.setImportFlags(new ArrayList<>());
      // A fresh client token is stored on the session before the remote call, and later calls
      // build their invocation config from it; each re-creation replaces it.
      String activationId = VapiUtil.newClientToken();
      session.clientToken = activationId;
      String nodeUuid = getProvisioningTargetNodeUuid(session);

      try {
         _logger.debug("Creating ovf import session. Client token: "
               + activationId);

         if (session instanceof ResourcePoolDeploySession) {
            InvocationConfig invConfig =
                  VapiUtil.newInvocationConfig(nodeUuid, activationId);
            ResourcePoolDeploySession rpss =
                  (ResourcePoolDeploySession) session;
            // getManagedObjectId turns each reference into a global id and yields null for a host
            // or folder that is null or not a reference.
            sessionId = _importSession.createForResourcePool(activationId,
                  getManagedObjectId(rpss.provisioningTarget),
                  getManagedObjectId(rpss.host),
                  getManagedObjectId(rpss.folder), parameters, invConfig);
         }

         // Wait for session to transition to the required state
         sessionInfo = waitForSession(sessionId, nodeUuid, requiredState,
               CREATE_SESSION_POLL_INTERVAL, CREATE_SESSION_POLL_TIMEOUT);

         // Check for error
         if (ImportSessionTypes.State.IMPORT_ERROR.equals(sessionInfo.getState())) {
            List<OvfError> errors = sessionInfo.getErrors();
            throw new OvfSessionError(_errorFormatter.format(errors), errors);
         }

         _logger.debug(String.format(
               "Successfully created OVF import session. Client token: %s. Session id %s",
               session.clientToken, sessionId));

         return sessionId;
      } catch (TimeoutException error) {
         _logger.error(String.format(
               "Failed to create OVF import session.\nClient token: %s\nSession id: %s\nSession info: %s\n",
               session.clientToken, sessionId, sessionInfo), error);
         if (sessionId != null) {
            deleteSession(sessionId, nodeUuid);
         }

         throw error;
      }
   }

   /**
    * Call {@link ImportSession} try-instantiate operation
    */
   private ImportSessionTypes.OvfValidationResult tryInstantiate(
         DeploySession session, List<Structure> ovfParameters)
   throws Exception {
      ImportSessionTypes.OvfValidationResult tryResult;

      String nodeUuid = getProvisioningTargetNodeUuid(session);
      // This first config carries no client token; only the retry below uses the session's token.
      InvocationConfig invConfig = VapiUtil.newInvocationConfig(nodeUuid);
      try {
         // createSession waits for push sessions only until IMPORT_OVF_TRANSFER, so the session
         // must reach IMPORT_SELECTING_OVF_PARAMS before try-instantiate may run.
         if (session.sourceType
               .equals(ImportSessionTypes.SourceType.PUSH_SOURCE)) {
            _logger.debug(
                  "waiting for session state to be ready to call tryInstantiate()");
            ImportSessionTypes.Info sessionInfo = waitForSession(
                  session.sessionId, nodeUuid,
                  ImportSessionTypes.State.IMPORT_SELECTING_OVF_PARAMS,
                  CREATE_SESSION_POLL_INTERVAL, CREATE_SESSION_POLL_TIMEOUT);
            if (ImportSessionTypes.State.IMPORT_ERROR
                  .equals(sessionInfo.getState())) {
               List<OvfError> errors = sessionInfo.getErrors();
               throw new OvfSessionError(_errorFormatter.format(errors), errors);
            }

            _logger.debug(
                  "session state is ready...about to call tryInstantiate()");
         }

         _logger.debug(
               String.format("Invoking try-instantiate with parameters:\n%s",
                     ObjectUtil.prettyPrint(ovfParameters)));
         tryResult = _importSession.tryInstantiate(session.sessionId,
               ovfParameters, invConfig);
      } catch (
            com.vmware.vapi.std.errors.NotFound
                  nf) {
         // The session is recreated once with a new client token and the call is retried; a second
         // NotFound propagates to queryOvf.
         session.sessionId = createSession(session);
         invConfig = VapiUtil.newInvocationConfig(nodeUuid, session.clientToken);
         tryResult = _importSession.tryInstantiate(session.sessionId,
               ovfParameters, invConfig);
      }

      _logger.debug(String.format("Finished try-instantiate. Result:\n%s",
            ObjectUtil.prettyPrint(tryResult)));

      return tryResult;
   }

   /**
    * Invokes instantiate operation on the cl session
    */
   private ManagedObjectReference instantiate(
         DeploySession session,
         List<Structure> ovfParameters) throws Exception {
      _logger.debug(String.format("Invoking instantiate with parameters:\n%s",
            ObjectUtil.prettyPrint(ovfParameters)));

      final String nodeUuid = getProvisioningTargetNodeUuid(session);
      // A session is recreated when the existing one is in the error state or no longer found, so
      // instantiate never runs on a failed session.
      boolean newSessionRequired;
      try {
         final InvocationConfig invConfig =
               VapiUtil.newInvocationConfig(nodeUuid, session.clientToken);
         final Info nfo = _importSession.get(session.sessionId, invConfig);
         newSessionRequired = State.IMPORT_ERROR.equals(nfo.getState());
      } catch (final NotFound nf) {
         newSessionRequired = true;
      }

      if (newSessionRequired) {
         session.sessionId = createSession(session);
      }

      // The callback is built after any re-creation, so it picks up the current client token;
      // waitForActivationTask blocks until the asynchronous instantiate yields its task reference.
      final VapiAsyncCallback<Void> asyncCallback = new VapiAsyncCallback<>(session.clientToken, _vapiTaskMonitor, nodeUuid);
      _importSession.instantiate(session.sessionId,
            ovfParameters,
            asyncCallback,
            asyncCallback.getInvocationConfig());

      final ManagedObjectReference taskRef =
            asyncCallback.waitForActivationTask();
      return taskRef;
   }

   /**
    * Call {@link ImportSession#delete(String, InvocationConfig) delete} method
    * with passed in sessionId and nodeUuid
    *
    * @param sessionId
    * @param nodeUuid
    */
   public boolean deleteSession(String sessionId, String nodeUuid) {
      // Returns false without a remote call when either argument is null, and false when the
      // delete throws, after logging; true only after a delete call that returned normally.
      try {
         if (sessionId == null || nodeUuid == null) {
            return false;
         }

         InvocationConfig invConfig = VapiUtil.newInvocationConfig(nodeUuid);

         _importSession.delete(sessionId, invConfig);

         _logger.debug(String.format(
               "Successfully deleted import session. Session Id: %1s, Node Uuid: %2s. ",
               sessionId, nodeUuid));
         return true;
      } catch (Exception error) {
         _logger.error("Unable to destroy session.", error);
         return false;
      }
   }

   @Override
   public ImportSessionTypes.ProbeResult probe(URI uri,
         String sslThumbprint, String nodeUuid) {

      // Stays null when uri is null, because no remote probe is made.
      ImportSessionTypes.ProbeResult result = null;

      try {
         if (uri != null) {
            // Without a node uuid the probe goes to the local SSO domain.
            InvocationConfig invConfig = StringUtils.isNotEmpty(nodeUuid) ?
                  VapiUtil.newInvocationConfig(nodeUuid) :
                  VapiUtil.newInvocationConfig(SsoDomainHelper.getLocal());

            result = _importSession.probe(uri, sslThumbprint, invConfig);
         }
      } catch (Exception e) {
         // Any failure becomes a ProbeResult with status UNKNOWN_ERROR instead of an exception;
         // this path is reached only when uri was non-null.
         result = new ImportSessionTypes.ProbeResult();
         result.setStatus(
               ImportSessionTypes.ProbeResult.Status.UNKNOWN_ERROR);

         _logger.error(
               "Unable to probe uri: '" + uri.toString() + "'", e);
      }

      return result;
   }

   private boolean isTypeSupported(Class<?> parameterType) {
      // Matches exact classes only, because Class equality is identity, so a subclass of a
      // supported type is not treated as supported.
      return _supportedOvfParameterTypes != null
            && _supportedOvfParameterTypes
                  .contains(parameterType);
   }

   /**
    * Waits for the session (identified by id) to enter a successful end state
    * before continuing execution. If session enters error state, returns with
    * Info.State set to error.
    *
    * @param sessionId
    *           Session id
    * @param nodeUuid
    *           optional nodeUuid. Set null if not found globally.
    * @param expectedState
    *           Expected State
    * @param pollInterval
    *           Interval between polls. In Milliseconds
    * @param pollTimeout
    *           Total time to wait before timing out. In Milliseconds
    * @return The Session Info.
    */
   private Info waitForSession(
         String sessionId,
         String nodeUuid,
         ImportSessionTypes.State expectedState,
         long pollInterval, long pollTimeout) throws TimeoutException {
      // Sleeps before every poll, so even a session already in the expected state costs one
      // interval. Only sleep time is subtracted from the budget, so time spent in remote calls
      // adds to the real wait. With 200 ms and 900000 ms the loop makes at most 4500 polls. ERROR
      // or COMPLETED ends the wait at once, whatever state was expected, and callers check for
      // ERROR themselves.
      Info refreshedSession;
      long timeToWait = pollTimeout;

      boolean isReady = false;
      // Built without a client token; nodeUuid may be null when the session has no usable target.
      final InvocationConfig invConfig = VapiUtil.newInvocationConfig(nodeUuid);
      do {
         BlockingUtil.sleep(pollInterval);

         // Refresh latest session information
         refreshedSession =
               _importSession.get(sessionId, invConfig);
         timeToWait -= pollInterval;

         if (ImportSessionTypes.State.IMPORT_ERROR.equals(refreshedSession.getState())) {
            _logger.warn("waitForSession : reached terminal state ERROR while waiting for "
                  + expectedState.toString());
            return refreshedSession;
         }
         if (ImportSessionTypes.State.IMPORT_COMPLETED
               .equals(refreshedSession.getState())) {
            _logger.debug("waitForSession : reached terminal state COMPLETED while waiting for "
                  + expectedState.toString());
            return refreshedSession;
         }

         isReady = expectedState.equals(refreshedSession.getState());
      } while (!isReady && timeToWait > 0);

      // Reaching the expected state on the last poll, when timeToWait has just hit 0, still counts
      // as success.
      if (!isReady) {
         throw new TimeoutException(
               "Session did not enter state: " + expectedState.getEnumValue().toString());
      }
      return refreshedSession;
   }

   private static String getManagedObjectId(Object obj) {
      String id = null;
      // Anything other than a reference, null included, yields a null id; a reference is converted
      // with its own server guid.
      if (obj instanceof ManagedObjectReference) {
         ManagedObjectReference mor = (ManagedObjectReference) obj;
         id = CisIdConverter.toGlobalCisId(mor, mor.getServerGuid());
      }

      return id;
   }

   private List<Structure> convertToApiParameters(List<Object> parameters) {
      List<Structure> apiParams = new ArrayList<Structure>();

      // A null context yields an empty list, so the service receives no parameters.
      if (parameters == null) {
         return apiParams;
      }

      for (Object param : parameters) {
         if (param instanceof Structure
               && isTypeSupported(((Structure) param).getClass())) {
            apiParams.add(OvfParametersUtil
                  .toDynamicStructure((Structure) param));
         }
      }

      return apiParams;
   }

   /**
    * New ovf result:
    *
    * Keeps any non OVF parameters found in passed in deployment context. For
    * OVF parameters, looks up parameter types supported by this service
    * instance and generates new parameters that belong to same class.
    *
    */
   @SuppressWarnings("unchecked")
   private OvfQueryResult createQueryResult(OvfValidationResult tryResult,
         List<Object> oldContext) {
      // Replaces the OVF parameters in a copy of the old context with those returned by
      // try-instantiate, converted back to the supported static classes. Non-parameter entries
      // such as the session stay in place. Example: [session, A(old), X] with only A's class
      // supported becomes [session, X, A(new)].
      OvfQueryResult ovfResult = new OvfQueryResult();

      List<Structure> newParameters = OvfParametersUtil
            .convertToStaticStructureParams(tryResult.getParameters(),
                  _supportedOvfParameterTypes);

      List<Object> contextCopy = new ArrayList<>(oldContext);

      // remove all OVF parameters (since they might have changed) and add all
      // OVF parameters from new results.
      List<Object> oldParameters = new ArrayList<>();
      for (Object object : contextCopy) {
         if (isTypeSupported(object.getClass())) {
            oldParameters.add(object);
         }
      }

      // removeAll drops every entry equal to a collected parameter, then the new parameters are
      // appended at the end.
      contextCopy.removeAll(oldParameters);
      contextCopy.addAll(newParameters);

      ovfResult.newContext = contextCopy;
      // Errors, warnings and information are passed through from the validation result unchanged.
      ovfResult.errors = tryResult.getErrors();
      ovfResult.warnings = tryResult.getWarnings();
      ovfResult.infos = tryResult.getInformation();

      return ovfResult;
   }

   /**
    * Gets reference to the deployment session in the deployment context
    */
   private static DeploySession getSession(List<Object> deploymentContext) {
      // Returns the first DeploySession in the list; a null or empty context, or one without a
      // session, throws IllegalArgumentException.
      DeploySession session = null;
      if (deploymentContext != null && deploymentContext.size() > 0) {
         for (Object obj : deploymentContext) {
            if (obj instanceof DeploySession) {
               session = (DeploySession) obj;
               break;
            }
         }
      }

      if (session == null) {
         throw new IllegalArgumentException(
               "DeploySession not found in deploymentContext.");
      }

      return session;
   }

   private List<Object> setSession(List<Object> deploymentContext,
         DeploySession newSession) {
      // Unlike getSession, the loop has no break, so the last DeploySession is replaced; one
      // matching entry is removed and the new session goes at the end. Example: [S, P] becomes [P,
      // S'].
      DeploySession existingSession = null;

      if (deploymentContext != null && deploymentContext.size() > 0) {
         List<Object> result = new ArrayList<Object>(deploymentContext);

         for (Object sessionElement : result) {
            if (sessionElement instanceof DeploySession) {
               existingSession = (DeploySession) sessionElement;
            }
         }

         if (existingSession != null) {
            result.remove(existingSession);
         }

         result.add(newSession);
         return result;
      } else {
         throw new IllegalArgumentException("Passed an invalid deployment context");
      }
   }

   private static DeploySession newSession(
         URI source, SourceType sourceType,
         Object provisioningTarget) {
      validateSessionParameters(source, sourceType, provisioningTarget);

      // The session type is fixed to a resource-pool session; getProvisioningTargetNodeUuid and
      // createSession both depend on that.
      DeploySession session = new ResourcePoolDeploySession();
      session.source = source;
      session.sourceType = sourceType;
      session.provisioningTarget = provisioningTarget;

      return session;
   }

   private static List<Object> newContext(DeploySession session,
         List<Object> additionalParameters) {
      // Placing the session first lets getSession find it on its first pass over the list.
      List<Object> newContext = new ArrayList<Object>();
      newContext.add(session);
      if (additionalParameters != null && additionalParameters.size() > 0) {
         newContext.addAll(additionalParameters);
      }

      return newContext;
   }

   private static void validateSessionParameters(URI source,
         SourceType sourceType,
         Object provisioningTarget) {

      // Checks run in order target, source, source type, so only the first missing value is
      // reported; only pull, push and content-library sources are accepted.
      if (provisioningTarget == null) {
         throw new IllegalArgumentException("provisioningTarget not set.");
      } else if (source == null) {
         throw new IllegalArgumentException("source not set.");
      } else if (sourceType == null) {
         throw new IllegalArgumentException("sourceType not set.");
      } else if (!sourceType.equals(SourceType.PULL_SOURCE)
            && !sourceType.equals(SourceType.PUSH_SOURCE)
            && !sourceType.equals(SourceType.CONTENT_LIBRARY_SOURCE)) {
         throw new IllegalArgumentException(
               "Unsupported sourceType: " + sourceType.toString());
      }
   }

   /**
    * Gets the Node Uuid for the current Provisioning target
    *
    * @param deploySession
    *
    * @pre provisioning target available as param on {@code deploySession}
    */
   private static String getProvisioningTargetNodeUuid(
         DeploySession deploySession) {
      // Returns null for other session types or a missing target, and that null then flows into
      // invocation configs. The node uuid is the server guid of the target reference, and a target
      // of another type fails the cast with ClassCastException.
      if (!(deploySession instanceof ResourcePoolDeploySession)) {
         _logger.error("Unexpected deploy session: " + deploySession);
         return null;
      }

      ResourcePoolDeploySession rpss =
            (ResourcePoolDeploySession) deploySession;
      String nodeUuid = null;
      ManagedObjectReference provTarget =
            (ManagedObjectReference) rpss.provisioningTarget;
      if (provTarget == null) {
         _logger.error("Unexpected provisioning target: " + provTarget);
         return null;
      }
      nodeUuid = provTarget.getServerGuid();

      return nodeUuid;
   }

}
