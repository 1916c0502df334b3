/*
 * Creates, deletes, syncs, publishes, evicts, edits and validates content libraries. Each mutating
 * operation checks the library URI with getLibraryError, takes the library id and node UUID from
 * it, and builds a VapiAsyncCallback from the shared task monitor. It then starts an asynchronous
 * call on the general, local or subscribed library service and waits for the activation task, so
 * every OperationResult carries either that task or a converted error. Private helpers turn the
 * client specs into LibraryModel, PublishInfo, SubscriptionInfo and StorageBacking objects. Name
 * uniqueness is checked by querying the DataService for libraries with an equal name.
 */
package com.vmware.vsphere.client.library.impl;

import com.vmware.content.Library;
import com.vmware.content.LibraryModel;
import com.vmware.content.LocalLibrary;
import com.vmware.content.LocalLibraryTypes;
import com.vmware.content.SubscribedLibrary;
import com.vmware.content.SubscribedLibraryTypes;
import com.vmware.content.library.OptimizationInfo;
import com.vmware.content.library.PublishInfo;
import com.vmware.content.library.StorageBacking;
import com.vmware.content.library.SubscriptionInfo;
import com.vmware.sso.tokenmgmt.SsoDomainHelper;
import com.vmware.vapi.bindings.client.InvocationConfig;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.cis.CisIdConverter;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.core.model.mutation.ValidationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.data.uri.resolve.VapiUriSchemeUtil;
import com.vmware.vise.util.Version;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.vapi.util.VapiUtil;
import com.vmware.vsphere.client.error.transform.ErrorTransformUtil;
import com.vmware.vsphere.client.library.CreateLibrarySpec;
import com.vmware.vsphere.client.library.specs.DeleteLibrarySpec;
import com.vmware.vsphere.client.library.specs.EditLibraryBasicSpec;
import com.vmware.vsphere.client.library.specs.EditLibrarySpec;
import com.vmware.vsphere.client.library.specs.EvictLibrarySpec;
import com.vmware.vsphere.client.library.specs.LibraryNameValidatorSpec;
import com.vmware.vsphere.client.library.specs.PublishLibrarySpec;
import com.vmware.vsphere.client.library.specs.SubscriptionUrlValidatorSpec;
import com.vmware.vsphere.client.library.specs.SyncLibrarySpec;
import com.vmware.vsphere.client.library.util.LibraryUtil;
import com.vmware.vsphere.client.vapi.tasks.VapiAsyncCallback;
import com.vmware.vsphere.client.vapi.tasks.VapiTaskMonitor;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Mutation provider class for the library-related operations.
 */
public class LibraryMutationProvider implements MutationProvider {

    private static final Version VERSION_65 = new Version("6.5.0");
    /**
     * VERSION_66 is the threshold used by vcIsLess66 to decide whether a current publish password
     * is forwarded.
     */
    private static final Version VERSION_66 = new Version("6.6.0");
    
    private static final Log _logger = LogFactory.getLog(LibraryMutationProvider.class);

    /**
     * Used only for the whole-model get and for updates to name and description, which are common
     * to both library kinds.
     */
    private final Library _libraryService;
    /**
     * Handles create, delete, publish and update calls for local libraries.
     */
    private final LocalLibrary _localLibraryService;
    /**
     * Handles create, delete, sync, evict, update and URL probing for subscribed libraries.
     */
    private final SubscribedLibrary _subscribedLibraryService;
    /**
     * Queried both for single library properties (isLocalLibrary) and for name searches during
     * uniqueness validation.
     */
    private final DataService _dataService;
    /**
     * Not set by the constructor; it is whatever setVapiTaskMonitor last stored, and every
     * VapiAsyncCallback is built from it.
     */
    private VapiTaskMonitor _vapiTaskMonitor;

    /**
     * Marks an NFS version 4 filesystem path; encodeURL splits the path on it so only the part
     * before it is encoded.
     */
    private final String NFS4_QUERY_STRING = "?version=4";

    public void setVapiTaskMonitor(VapiTaskMonitor vapiTaskMonitor){
        _vapiTaskMonitor = vapiTaskMonitor;
    }


    /**
     * All four services are required collaborators; the task monitor is injected separately
     * through its setter.
     */
    public LibraryMutationProvider(Library libraryService,
            LocalLibrary localLibraryService,
            SubscribedLibrary subscribedLibraryService,
            DataService dataService) {
        _libraryService = libraryService;
        _localLibraryService = localLibraryService;
        _subscribedLibraryService = subscribedLibraryService;
        _dataService = dataService;
    }

    /**
     * The empty-name check runs before the try block, so it throws an IllegalArgumentException to
     * the caller. Any later failure is logged and returned in result.error instead.
     */
    public OperationResult add(final CreateLibrarySpec createSpec) {
        OperationResult result = new OperationResult();
        // Generate library uuid on client side and pass it to action invoked
        String libraryId = UUID.randomUUID().toString();

        // Validate Create Library Parameters
        if (StringUtils.isEmpty(createSpec.name)) {
            throw new IllegalArgumentException(
                    LibraryUtil.getLocalizedString("error.noLibraryName"));
        }

        // Trimming before the model is built means encodeURL receives the path without surrounding
        // whitespace; a null path is left as null.
        if(createSpec.storageFileSystemPath != null) {
            createSpec.storageFileSystemPath = createSpec.storageFileSystemPath.trim();
        }

        // The callback is keyed by the target vCenter's service GUID. Its activation id is logged
        // as the client token and used to wait for the task.
        VapiAsyncCallback<String> asyncCallback =
                new VapiAsyncCallback<>(_vapiTaskMonitor, createSpec.vcServiceGuid);

        _logger.info("Initiating create library. Client token: "
                + asyncCallback.getActivationId());
        try {
            // The spec's type picks the service. A type that is neither LOCAL nor SUBSCRIBED
            // starts no create call before the wait.
            if (LibraryModel.LibraryType.LOCAL.equals(createSpec.type)) {
                _localLibraryService.create(libraryId, createLocalLibrary(createSpec),
                        asyncCallback, asyncCallback.getInvocationConfig());
            } else if (LibraryModel.LibraryType.SUBSCRIBED.equals(createSpec.type)) {
                _subscribedLibraryService.create(libraryId,
                        createSubscribedLibrary(createSpec),
                        asyncCallback, asyncCallback.getInvocationConfig());
            }

            // Blocks until the server-side task is activated; result.task is set only when neither
            // the model building nor the call throws.
            result.task = asyncCallback.waitForActivationTask();
        } catch (Exception e) {
            String errorMsg = "Create " + createSpec.type + " library failed: ";
            _logger.error(errorMsg, e);
            // Covers failures from createLocalLibrary and createSubscribedLibrary as well, e.g. an
            // unparsable subscription URL rejected by URI.create.
            result.error = ErrorTransformUtil.convertError(e);
        }
        return result;
    }

    public OperationResult remove(final URI libraryUri, DeleteLibrarySpec removeSpec)
            throws Exception {
        OperationResult result = new OperationResult();
        result.entity = libraryUri;
        // A null or empty URI short-circuits with a localized error, so no server call is made.
        result.error = getLibraryError(libraryUri);
        if (result.error != null) {
            return result;
        }
        String libraryId = VapiUriSchemeUtil.getId(libraryUri);
        // The node UUID names the server that owns the library and selects which monitor the
        // callback reports to.
        String libraryNodeUuid = VapiUriSchemeUtil.getNodeUuid(libraryUri);
        VapiAsyncCallback<Void> asyncCallback =
                new VapiAsyncCallback<>(_vapiTaskMonitor, libraryNodeUuid);

        _logger.info("Initiating delete library. Client token: "
                + asyncCallback.getActivationId());

        try {
            // The library kind is read from the data service rather than from the spec, so
            // removeSpec is not consulted to choose between the local and subscribed delete.
            Boolean isLocalLibrary =
                    (Boolean) QueryUtil.getProperty(_dataService, libraryUri,
                            "com.vmware.content.LibraryModel/isLocalLibrary");
            if (isLocalLibrary) {
                _localLibraryService.delete(libraryId, asyncCallback, asyncCallback.getInvocationConfig());

            } else {
                _subscribedLibraryService.delete(libraryId, asyncCallback, asyncCallback.getInvocationConfig());

            }
            result.task = asyncCallback.waitForActivationTask();
        } catch (Exception e) {
            _logger.error("Failed to delete library.", e);
            result.error = ErrorTransformUtil.convertError(e);
        }

        return result;
    }

    /**
     * Sync exists only for subscribed libraries, so it always goes to the subscribed service;
     * syncSpec's contents are not read.
     */
    public OperationResult apply(URI libraryUri, SyncLibrarySpec syncSpec) {
        OperationResult result = new OperationResult();
        result.entity = libraryUri;
        result.error = getLibraryError(libraryUri);
        if (result.error != null) {
            return result;
        }
        String libraryId = VapiUriSchemeUtil.getId(libraryUri);
        String libraryNodeUuid = VapiUriSchemeUtil.getNodeUuid(libraryUri);
        VapiAsyncCallback<Void> asyncCallback =
                new VapiAsyncCallback<>(_vapiTaskMonitor, libraryNodeUuid);

        _logger.info("Initiating sync library. Client token: "
                + asyncCallback.getActivationId());
        try {
            _subscribedLibraryService.sync(libraryId, asyncCallback, asyncCallback.getInvocationConfig());
            result.task = asyncCallback.waitForActivationTask();
        } catch (Exception e) {
            _logger.error("Sync operation failed", e);
            result.error = ErrorTransformUtil.convertError(e);
        }
        return result;
    }
    
    /**
     * Publishes a local library to the given subscriber libraries; each subscriber URI is reduced
     * to its vAPI id and wrapped in a DestinationSpec.
     */
    public OperationResult apply(URI libraryUri, PublishLibrarySpec publishSpec) {
        OperationResult result = new OperationResult();
        result.entity = libraryUri;
        result.error = getLibraryError(libraryUri);
        if (result.error != null) {
            return result;
        }
        String libraryId = VapiUriSchemeUtil.getId(libraryUri);
        String libraryNodeUuid = VapiUriSchemeUtil.getNodeUuid(libraryUri);
        List<LocalLibraryTypes.DestinationSpec> subscriptions = new ArrayList<>();
        // publishSpec.subscriptions must be non-null. The loop runs outside the try, so a failure
        // here reaches the caller rather than result.error; an empty array yields an empty
        // destination list.
        for (URI subscription : publishSpec.subscriptions) {
            subscriptions.add(new LocalLibraryTypes.DestinationSpec.Builder(VapiUriSchemeUtil.getId(subscription)).build());
        }
        VapiAsyncCallback<Void> asyncCallback =
                new VapiAsyncCallback<>(_vapiTaskMonitor, libraryNodeUuid);

        _logger.info("Initiating sync library. Client token: "
                + asyncCallback.getActivationId());
        try {
            _localLibraryService.publish(libraryId, subscriptions, asyncCallback, asyncCallback.getInvocationConfig());
            result.task = asyncCallback.waitForActivationTask();
        } catch (Exception e) {
            _logger.error("Sync operation failed", e);
            result.error = ErrorTransformUtil.convertError(e);
        }
        return result;
    }
    
    /**
     * Evicts cached content of a subscribed library; evictSpec's contents are not read.
     */
    public OperationResult apply(URI libraryUri, EvictLibrarySpec evictSpec) {
        OperationResult result = new OperationResult();
        result.entity = libraryUri;
        result.error = getLibraryError(libraryUri);
        if (result.error != null) {
            return result;
        }
        String libraryId = VapiUriSchemeUtil.getId(libraryUri);
        String libraryNodeUuid = VapiUriSchemeUtil.getNodeUuid(libraryUri);
        VapiAsyncCallback<Void> asyncCallback =
                new VapiAsyncCallback<>(_vapiTaskMonitor, libraryNodeUuid);

        _logger.info("Initiating evict on library content. Client token: "
                + asyncCallback.getActivationId());
        try {
            _subscribedLibraryService.evict(libraryId, asyncCallback, asyncCallback.getInvocationConfig());
            result.task = asyncCallback.waitForActivationTask();
        } catch (Exception e) {
            _logger.error("Evict library operation failed", e);
            result.error = ErrorTransformUtil.convertError(e);
        }
        return result;
    }
    
    /**
     * Sends a sparse LibraryModel holding only the changed basic fields. An empty name is left
     * unset and not sent. A description is sent whenever it is non-null, so an empty string clears
     * it; e.g. name "" and description "" updates only the description to "".
     */
    public OperationResult apply(URI libraryUri, EditLibraryBasicSpec editSpec) {
        OperationResult result = new OperationResult();
        result.entity = libraryUri;
        result.error = getLibraryError(libraryUri);
        if (result.error != null) {
            return result;
        }
        
        String libraryId = VapiUriSchemeUtil.getId(libraryUri);
        
        LibraryModel library = new LibraryModel();
        if (StringUtils.isNotEmpty(editSpec.name)) {
            library.setName(editSpec.name);
        }
        
        if (editSpec.description != null) {
            library.setDescription(editSpec.description);
        }
        
        String libraryNodeUuid = VapiUriSchemeUtil.getNodeUuid(libraryUri);
        VapiAsyncCallback<Void> asyncCallback =
                new VapiAsyncCallback<>(_vapiTaskMonitor, libraryNodeUuid);
        
        _logger.info("Initiating udpate library. Client token: "
                + asyncCallback.getActivationId());
        try {
            _libraryService.update(libraryId,
                    library,
                    asyncCallback, asyncCallback.getInvocationConfig());
            result.task = asyncCallback.waitForActivationTask();
        } catch (Exception e) {
            _logger.error("Edit operation failed", e);
            result.error = ErrorTransformUtil.convertError(e);
        }
        return result;
    }

    /**
     * Reads the full current model, changes it through updateLocalLibrary or
     * updateSubscribedLibrary, and writes it back. The initial get runs before the try, so its
     * exceptions reach the caller.
     */
    public OperationResult apply(final URI libraryUri, final EditLibrarySpec editSpec) {
        OperationResult result = new OperationResult();
        result.entity = libraryUri;
        result.error = getLibraryError(libraryUri);
        if (result.error != null) {
            return result;
        }
        String libraryId = VapiUriSchemeUtil.getId(libraryUri);
        String libraryNodeUuid = VapiUriSchemeUtil.getNodeUuid(libraryUri);
        
        VapiAsyncCallback<Void> asyncCallback = new VapiAsyncCallback<>(
                _vapiTaskMonitor, libraryNodeUuid);

        //we need the existing Library Model in order to modify it
        LibraryModel library = _libraryService.get(libraryId, asyncCallback.getInvocationConfig());
        
        _logger.info("Initiating update library. Client token: "
                + asyncCallback.getActivationId());
        try {
            // The spec, not a fresh query, decides whether the local or subscribed update path and
            // service are used.
            if(editSpec.isLocalLibrary) {
                _localLibraryService.update(libraryId,
                        updateLocalLibrary(editSpec, library),
                        asyncCallback, asyncCallback.getInvocationConfig());
            } else {
                _subscribedLibraryService.update(libraryId,
                        updateSubscribedLibrary(editSpec, library),
                        asyncCallback, asyncCallback.getInvocationConfig());
            }
            result.task = asyncCallback.waitForActivationTask();
        } catch (Exception e) {
            _logger.error("Edit operation failed", e);
            result.error = ErrorTransformUtil.convertError(e);
        }
        return result;
    }

    public ValidationResult validate(final URI libraryUri,
            final SubscriptionUrlValidatorSpec subscribeUrlSpec) {
        ValidationResult result = new ValidationResult();

        try {
            URL url = new URL(subscribeUrlSpec.subscriptionUrl);
            URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(),
                    url.getPort(), url.getPath(), url.getQuery(), url.getRef());

            // createLocalCopy is fixed to false only because createSubscriptionInfo requires a
            // value; the probe is about reachability and credentials.
            SubscriptionInfo subscribeInfo = createSubscriptionInfo(
                    uri, subscribeUrlSpec.sslThumbprint,
                    subscribeUrlSpec.isAuthBasic, subscribeUrlSpec.username,
                    subscribeUrlSpec.password, false);

            InvocationConfig invConfig = VapiUtil.newInvocationConfig(
                    SsoDomainHelper.getLocal());

            SubscribedLibraryTypes.ProbeResult probeResult =
                    _subscribedLibraryService.probe(subscribeInfo, invConfig);

            result.result = probeResult;
        } catch (URISyntaxException e) {
            String errMsg =
                    LibraryUtil.getLocalizedString("error.invalidUrl");
            _logger.error(errMsg);
            result.error = ErrorTransformUtil.convertError(errMsg);
        }  catch (Exception e) {
            _logger.error("Failed to validate subscription information.", e);
            result.error = ErrorTransformUtil.convertError(e);
        }

        return result;
    }

    /**
     * Builds the model for a new local library, including publish settings and storage backings.
     * Optimization info is added only for externally published libraries on vCenter 6.1 or later.
     */
    private LibraryModel createLocalLibrary(CreateLibrarySpec createSpec) {
        LibraryModel library = new LibraryModel();
        library.setDescription(createSpec.description);
        library.setServerGuid(createSpec.vcServiceGuid);
        library.setName(createSpec.name);
        library.setType(LibraryModel.LibraryType.LOCAL);

        library.setPublishInfo(createPublishInfo(createSpec.isExternallyPublished,
                createSpec.isAuthBasic, createSpec.localPublishedUsername,
                createSpec.localPublishedPassword));
        library.setStorageBackings(getStorageBackings(createSpec));

        if(createSpec.securityPolicyId != null) {
            library.setSecurityPolicyId(createSpec.securityPolicyId);
        }

        if (createSpec.isExternallyPublished &&
                VcServiceUtil.isVc61OrLater(createSpec.vcServiceGuid)) {
            OptimizationInfo optimizationInfo = new OptimizationInfo();
            optimizationInfo.setOptimizeRemotePublishing(createSpec.isStreamOptimized);
            library.setOptimizationInfo(optimizationInfo);
        }
        return library;
    }

    /**
     * Publish settings and security policy are touched only when isPublished is non-null;
     * otherwise the fetched model goes back unchanged.
     */
    private LibraryModel updateLocalLibrary(EditLibrarySpec editSpec, LibraryModel library) {
        if (editSpec.isPublished != null) {
            // On servers below 6.6 the current password is dropped; e.g. a service version of
            // "6.5.0" compares below "6.6.0", so currentPassword becomes null and is never set on
            // the PublishInfo.
            String currentPassword = vcIsLess66(library.getServerGuid()) ? null : editSpec.publishCurrentPassword;
            library.setPublishInfo(updatePublishInfo(library.getPublishInfo(),
                    editSpec.isPublished,
                    editSpec.isAuthBasic,
                    editSpec.publishUsername,
                    editSpec.passwordHasChanged,
                    editSpec.publishPassword,
                    currentPassword));
            
            if(editSpec.securityPolicyId != null) {
                library.setSecurityPolicyId(editSpec.securityPolicyId);
            }

            if(editSpec.unsetSecurityPolicyId != null) {
                library.setUnsetSecurityPolicyId(editSpec.unsetSecurityPolicyId);
            }
        }
        return library;
    }

    /**
     * Looks up the session's VcService for the GUID and parses its reported service version string
     * into a comparable Version.
     */
    private Version getVcVersion(String guid) {
        String serverGuid = guid;
        final VcService vcService = VimSessionUtil.getService(serverGuid);
        Version vcVersion = new Version(vcService.getServiceVersion());
        return vcVersion;
    }

    private Boolean vcIsLess66(String guid) {
        Version vcVersion = getVcVersion(guid);
        return vcVersion.compareTo(VERSION_66) < 0;
    }


    /**
     * isPublished is unboxed, so it must be non-null. When published, password must be non-null
     * because setPublishAuthMethod converts it to a char array. When not published, no credentials
     * are set and the method is NONE.
     */
    private PublishInfo createPublishInfo(Boolean isPublished, Boolean isAuthBasic,
            String username, String password) {
        PublishInfo publishInfo = new PublishInfo();
        publishInfo.setPublished(isPublished);
        if (isPublished) {
            setPublishAuthMethod(publishInfo, isAuthBasic, username, password);
        } else {
            publishInfo.setAuthenticationMethod(PublishInfo.AuthenticationMethod.NONE);
        }
        return publishInfo;
    }

    /**
     * Changes the existing PublishInfo in place and returns the same object. There are three
     * cases: published, which may rewrite credentials; unpublished with a password, which sends
     * credentials; and unpublished without one, which clears passwords.
     */
    private PublishInfo updatePublishInfo(PublishInfo publishInfo,
            Boolean isPublished, Boolean isAuthBasic, String username,
            Boolean passwordHasChanged, String password,
            String currentPassword) {
        publishInfo.setPublished(isPublished);
        if (isPublished) {
            // Credentials are rewritten when a basic-auth password changed, when no method is set
            // yet, or when the current method differs from the requested one. The null test comes
            // first so equals is never called on a null method. E.g. current BASIC with
            // isAuthBasic false gives true != false, so it switches to NONE; current NONE with
            // isAuthBasic false and no password change leaves it as is.
            if (((passwordHasChanged && isAuthBasic)
                    || (publishInfo.getAuthenticationMethod() == null))
                    || ((publishInfo.getAuthenticationMethod().equals(
                            PublishInfo.AuthenticationMethod.BASIC)) != isAuthBasic)) {
                setPublishAuthMethod(
                        publishInfo, isAuthBasic, username, password,
                        currentPassword);
            }
        } else if (!isPublished && StringUtils.isNotEmpty(password)){ // disable auth but pass the given credentials
            publishInfo.setUserName(username);
            publishInfo.setPassword(password.toCharArray());
            if (StringUtils.isNotEmpty(currentPassword)) {
                publishInfo.setCurrentPassword(currentPassword.toCharArray());
            }
            publishInfo.setAuthenticationMethod(PublishInfo.AuthenticationMethod.NONE);
        } else { // disable auth and clear the passwords
            publishInfo.setUserName(username);
            publishInfo.setPassword(null);
            publishInfo.setCurrentPassword(null);
            publishInfo.setAuthenticationMethod(PublishInfo.AuthenticationMethod.NONE);
        }
        return publishInfo;
    }

    /**
     * The username and password are always stored, even when the method becomes NONE; password
     * must be non-null because of toCharArray.
     */
    private void setPublishAuthMethod(PublishInfo publishInfo, Boolean isAuthBasic,
            String username, String password) {
        publishInfo.setUserName(username);
        publishInfo.setPassword(password.toCharArray());
        if (isAuthBasic) {
            publishInfo.setAuthenticationMethod(PublishInfo.AuthenticationMethod.BASIC);
        } else {
            publishInfo.setAuthenticationMethod(PublishInfo.AuthenticationMethod.NONE);
        }
    }

    /**
     * Adds the current password only when it is non-empty, then delegates to the four-argument
     * variant for the rest.
     */
    private void setPublishAuthMethod(PublishInfo publishInfo, Boolean isAuthBasic,
            String username, String password, String currentPassword) {
        if (StringUtils.isNotEmpty(currentPassword)) {
            publishInfo.setCurrentPassword(currentPassword.toCharArray());
        }
        setPublishAuthMethod(publishInfo, isAuthBasic, username, password);
    }

    /**
     * Builds the model for a new subscribed library with the current time as creation time.
     * URI.create throws IllegalArgumentException on an invalid subscriptionUrl, which add catches
     * and converts.
     */
    private LibraryModel createSubscribedLibrary(final CreateLibrarySpec createSpec) {
        LibraryModel library = new LibraryModel();
        library.setCreationTime(Calendar.getInstance());
        library.setServerGuid(createSpec.vcServiceGuid);
        library.setDescription(createSpec.description);
        library.setName(createSpec.name);
        library.setType(LibraryModel.LibraryType.SUBSCRIBED);
        library.setStorageBackings(getStorageBackings(createSpec));

        if(createSpec.securityPolicyId != null) {
            library.setSecurityPolicyId(createSpec.securityPolicyId);
        }

        library.setSubscriptionInfo(createSubscriptionInfo(
                URI.create(createSpec.subscriptionUrl),
                createSpec.sslThumbprint, createSpec.isAuthBasic,
                createSpec.subscribedUsername, createSpec.subscribedPassword, createSpec.createLocalCopy));
        return library;
    }

    /**
     * Unlike the local path, the subscription info is always rebuilt here, whatever the edit flags
     * are; security policy set and unset are applied independently.
     */
    private LibraryModel updateSubscribedLibrary(EditLibrarySpec editSpec, LibraryModel library) {
        library.setSubscriptionInfo(updateSubscriptionInfo(library.getSubscriptionInfo(),
                editSpec.isSubscribed,
                editSpec.modifiedSubscriptionUrl,
                editSpec.sslThumbprint,
                editSpec.isAuthBasic,
                editSpec.subscribeUsername,
                editSpec.passwordHasChanged,
                editSpec.subscribePassword,
                editSpec.createLocalCopy));
        
        if(editSpec.securityPolicyId != null) {
            library.setSecurityPolicyId(editSpec.securityPolicyId);
        }

        if (editSpec.unsetSecurityPolicyId != null) {
            library.setUnsetSecurityPolicyId(editSpec.unsetSecurityPolicyId);
        }

        return library;
    }

    /**
     * onDemand is the inverse of createLocalCopy; e.g. createLocalCopy true gives onDemand false,
     * so content is downloaded at sync. Automatic sync is always enabled on creation, and
     * createLocalCopy must be non-null to unbox.
     */
    private SubscriptionInfo createSubscriptionInfo(URI subscriptionUrl,
            String sslThumbprint, Boolean isAuthBasic, String username,
            String password, Boolean createLocalCopy) {
        SubscriptionInfo subscriptionInfo  = new SubscriptionInfo();
        subscriptionInfo.setSubscriptionUrl(subscriptionUrl);
        subscriptionInfo.setOnDemand(!createLocalCopy);
        subscriptionInfo.setAutomaticSyncEnabled(true);
        subscriptionInfo.setSslThumbprint(sslThumbprint);
        setSubscribedAuthMethod(subscriptionInfo, isAuthBasic, username, password);
        return subscriptionInfo;
    }

    /**
     * Automatic sync follows isSubscribed. The SSL thumbprint is always overwritten, even with
     * null, while the URL changes only when a non-empty replacement is given.
     */
    private SubscriptionInfo updateSubscriptionInfo(SubscriptionInfo subscriptionInfo,
            Boolean isSubscribed, String subscriptionUrl, String sslThumbprint,
            Boolean isAuthBasic, String username, Boolean passwordHasChanged,
            String password, Boolean createLocalCopy) {
        subscriptionInfo.setOnDemand(!createLocalCopy);
        subscriptionInfo.setAutomaticSyncEnabled(isSubscribed);
        subscriptionInfo.setSslThumbprint(sslThumbprint);
        if (StringUtils.isNotEmpty(subscriptionUrl)) {
            subscriptionInfo.setSubscriptionUrl(URI.create(subscriptionUrl));
        }
        // Same rule as for publishing, except that a password change alone forces a rewrite even
        // when basic auth is not requested; in that case the credentials are cleared.
        if (passwordHasChanged ||
                subscriptionInfo.getAuthenticationMethod() == null ||
            subscriptionInfo.getAuthenticationMethod().equals(SubscriptionInfo.AuthenticationMethod.BASIC) != isAuthBasic) {
            setSubscribedAuthMethod(subscriptionInfo, isAuthBasic, username,
                    password);
        }
        return subscriptionInfo;
    }

    /**
     * Basic auth stores the username and password (password must be non-null). Any other choice
     * clears both and sets NONE.
     */
    private void setSubscribedAuthMethod(SubscriptionInfo subscriptionInfo,
            Boolean isAuthBasic, String username, String password) {
        if(isAuthBasic) {
            subscriptionInfo.setUserName(username);
            subscriptionInfo.setPassword(password.toCharArray());
            subscriptionInfo.setAuthenticationMethod(SubscriptionInfo.AuthenticationMethod.BASIC);
        } else {
            subscriptionInfo.setUserName(null);
            subscriptionInfo.setPassword(null);
            subscriptionInfo.setAuthenticationMethod(SubscriptionInfo.AuthenticationMethod.NONE);
        }
    }

    private URI encodeURL(String url) {
        URI uriFormatted = null;

        if(url.contains(NFS4_QUERY_STRING)){
            String path = url.substring(0,
                    url.indexOf(NFS4_QUERY_STRING));
            String encodedUrl =
                    UriComponentsBuilder.fromUriString(path).build().encode().toString();
            uriFormatted = URI.create(encodedUrl + NFS4_QUERY_STRING);
        }
        else{
            uriFormatted = UriComponentsBuilder.fromUriString(url).build().encode().toUri();
        }
        return uriFormatted;
    }


    /**
     * The datastore list replaces the initial empty list, and a filesystem backing is appended
     * after it. Both flags can be on together, and with neither the list is empty.
     */
    private List<StorageBacking> getStorageBackings(CreateLibrarySpec createSpec) {
        List<StorageBacking> storageBackings = new ArrayList<StorageBacking>();

        if (createSpec.useDatastore) {
            storageBackings =
                    getStorageBackingList(createSpec.datastoreRefs);
        }

        if (createSpec.useFilesystem) {
            StorageBacking sb = new StorageBacking();
            sb.setStorageUri(encodeURL(createSpec.storageFileSystemPath));
            sb.setType(StorageBacking.Type.OTHER);
            storageBackings.add(sb);
        }
        return storageBackings;
    }

    private List<StorageBacking> getStorageBackingList(
            ManagedObjectReference[] datastoreMorefs) {
        List<StorageBacking> storageBackingsList = new ArrayList<StorageBacking>();
        // datastoreRefs must be non-null when useDatastore is set. Each reference is converted to
        // a global CIS id using its own server GUID, so the datastores may sit on different
        // vCenters.
        for (ManagedObjectReference moref : datastoreMorefs) {
            StorageBacking sb = new StorageBacking();
            String morefId = CisIdConverter.toGlobalCisId(
                    moref, moref.getServerGuid());
            sb.setDatastoreId(morefId);
            sb.setType(StorageBacking.Type.DATASTORE);
            storageBackingsList.add(sb);
        }
        return storageBackingsList;
    }

    /**
     * Validates a name for a new library: it is unique only if no library has that name.
     */
    public ValidationResult validate(final LibraryNameValidatorSpec spec) {
        return validateLibraryNameInternal(null, spec);
    }

    /**
     * Validates a name for an existing library, where a match on the library itself does not count
     * as a conflict.
     */
    public ValidationResult validate(final URI libraryUri, final LibraryNameValidatorSpec spec) {
        return validateLibraryNameInternal(libraryUri, spec);
    }

    /**
     * The result defaults to true and becomes false only on a confirmed conflict. On an exception,
     * including an empty name, the error is set and result stays true, so callers must check error
     * first.
     */
    private ValidationResult validateLibraryNameInternal(final URI libraryUri, final LibraryNameValidatorSpec spec) {
        ValidationResult validationResult = new ValidationResult();

        validationResult.entity = libraryUri;
        // set initial result to true
        validationResult.result = true;

        try {
            if (!isLibraryNameUnique(libraryUri, spec.libraryName)) {
                // library name validation has failed
                validationResult.result = false;
            }
        } catch (Exception e) {
            _logger.error("Error when validating library name uniqueness", e);
            validationResult.error = MixedUtil.getMethodFault(e);
        }

        return validationResult;
    }

    /**
     * The name is trimmed before both the emptiness check and the query, so " Lib " is searched as
     * "Lib".
     */
    private Boolean isLibraryNameUnique(URI libraryUri, String name) throws Exception {
        Boolean isNameUnique = true;

        String libraryName = StringUtils.trim(name);

        if (StringUtils.isEmpty(libraryName)) {
            throw new IllegalArgumentException(
                    LibraryUtil.getLocalizedString("error.noLibraryName"));
        }

        PropertyConstraint libraryNameConstraint = QueryUtil.createPropertyConstraint("com.vmware.content.Library",
                "com.vmware.content.LibraryModel/name", Comparator.EQUALS, libraryName);

        QuerySpec qs = QueryUtil.buildQuerySpec(libraryNameConstraint,
                new String[]{"com.vmware.content.LibraryModel/name"});

        ResultSet resultSet = QueryUtil.getData(_dataService, qs);

        // With no URI, any match is a conflict. With a URI, only a match naming a different
        // library counts; e.g. renaming library A to its own name returns one item equal to A, so
        // the name stays unique.
        if (libraryUri == null) {
            isNameUnique = resultSet.items.length == 0;
        } else if (resultSet.items.length > 0) {
            for (ResultItem item : resultSet.items) {
                URI library = (URI) item.resourceObject;
                if (!library.equals(libraryUri)) {
                    isNameUnique = false;
                    break;
                }
            }
        }

        return isNameUnique;
    }

    /**
     * Returns a converted localized error for a null URI or one whose string form is empty, and
     * null otherwise; it checks only that the URI is present, not that the library exists.
     */
    private Exception getLibraryError(URI libraryUri) {
        Exception error = null;
        if (libraryUri == null || StringUtils.isEmpty(libraryUri.toString())) {
            String errMsg = LibraryUtil.getLocalizedString("error.noLibraryURI");
            _logger.error(errMsg);
            error =  ErrorTransformUtil.convertError(errMsg);
        }
        return error;
    }
}
