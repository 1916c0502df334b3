/*
 * Sits in front of another API provider and decides, for each call, whether to forward it or
 * answer with a standard error. invoke first tags the call with an operation id and asks the
 * injected CommonServicesManager for a privilege provider. It then reads the caller's
 * authentication result from the security context and maps the operation and its input to required
 * privileges per object. Each object is then checked with the permission validator. Calls without
 * authentication data, or under an excluded package root, bypass the checks.
 * setCommonServicesManager must be called before the first invoke; setting package roots is
 * optional.
 */
package com.vmware.vsphere.common.authz.impl;

import com.vmware.vapi.ErrorValueFactory;
import com.vmware.vapi.Message;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.DecoratorApiProvider;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.InterfaceIdentifier;
import com.vmware.vapi.core.MethodIdentifier;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.ErrorDefinition;
import com.vmware.vapi.data.ErrorValue;
import com.vmware.vapi.provider.introspection.ErrorAugmentingFilter;
import com.vmware.vapi.security.AuthenticationHandler;
import com.vmware.vapi.security.PrincipalId;
import com.vmware.vapi.std.StandardDataFactory;
import com.vmware.vsphere.common.authz.CommonServicesManager;
import com.vmware.vsphere.common.authz.ConfigurationException;
import com.vmware.vsphere.common.authz.HealthStatus;
import com.vmware.vsphere.common.authz.PermissionValidator;
import com.vmware.vsphere.common.authz.PrivilegeProvider;
import com.vmware.vsphere.vcde.activation.Activation;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filter API provider, which performs role based authorization. It skips
 * authorization for operations under the configured package roots, maps the
 * method name to privileges on objects, and delegates the actual validation
 * to a server side validator.
 */
public class AuthorizationFilter extends DecoratorApiProvider {

    private static final Logger logger =
            LoggerFactory.getLogger(AuthorizationFilter.class);

    // Error definitions added to the operations of the decorated provider
    static final Set<ErrorDefinition> AUTHZ_FILTER_ERROR_DEFS =
            new HashSet<ErrorDefinition>();

    static {
        // These three standard errors are exactly those invoke can return: unauthorized on a
        // denied check, service_unavailable on configuration failure or missing privilege data,
        // and internal_server_error when the provider or validator throws.
        AUTHZ_FILTER_ERROR_DEFS.add(StandardDataFactory.createStandardErrorDefinition(
                "com.vmware.vapi.std.errors.unauthorized"));
        AUTHZ_FILTER_ERROR_DEFS.add(StandardDataFactory.createStandardErrorDefinition(
                "com.vmware.vapi.std.errors.service_unavailable"));
        AUTHZ_FILTER_ERROR_DEFS.add(StandardDataFactory.createStandardErrorDefinition(
                "com.vmware.vapi.std.errors.internal_server_error"));
    }

    /**
     * The unwrapped provider; invoke forwards here, while the superclass holds the same provider
     * wrapped in ErrorAugmentingFilter.
     */
    private final ApiProvider decoratedProvider;
    /**
     * Stays null until setCommonServicesManager is called; invoke rejects null with
     * IllegalArgumentException, and getHealthStatus would throw NullPointerException.
     */
    private CommonServicesManager commonServicesManager = null;
    /**
     * Operations whose fully qualified name starts with one of these prefixes skip authorization;
     * by default that is only the std package.
     */
    private List<String> unauthorizedPackageRoots = Arrays.asList(new String[] {"com.vmware.vapi.std."});
    /**
     * Key read from the caller's application data so an existing operation id can be reused.
     */
    private static final String OPERATION_ID = "opId";


    /**
     * Creates an authorization filter in front of the given provider.
     *
     * @param decoratedApiProvider Provider to which authorized requests are passed.
     */
    public AuthorizationFilter(ApiProvider decoratedApiProvider) {
        super(new ErrorAugmentingFilter(decoratedApiProvider,
                AUTHZ_FILTER_ERROR_DEFS));
        Validate.notNull(decoratedApiProvider);
        this.decoratedProvider = decoratedApiProvider;
    }

    /**
     * Picks the first non-null of three values: the opId property from application data,
     * Activation.getOperationId(), or a new random UUID. For example, with no application data and
     * no current id, a fresh UUID string is used.
     */
    private void setOperationId(ExecutionContext.ApplicationData applicationData) {
        // set the operation_id
        String operationId = null;
        if (applicationData != null) {
            operationId = applicationData.getProperty(OPERATION_ID);
        }

        if (operationId == null)
            operationId = Activation.getOperationId();
        if (operationId == null)
            operationId = UUID.randomUUID().toString();

        Activation.set(null, operationId);
    }

    @Override
    public void invoke(String serviceId,
                        String operationId,
                        DataValue input,
                        ExecutionContext ctx,
                        AsyncHandle<MethodResult> asyncHandle) {

        // The operation id is set before anything else, including the manager check, so even
        // rejected calls carry an id.
        setOperationId(ctx.retrieveApplicationData());
        Validate.notNull(commonServicesManager);

        MethodIdentifier method = new MethodIdentifier(new InterfaceIdentifier(serviceId), operationId);

        String fullyQualifiedOperName = method.getFullyQualifiedName();
        PrivilegeProvider privilegeProvider = null;
        try {
            // The provider is requested before authentication is examined, so a
            // ConfigurationException here yields service_unavailable even for calls that would
            // otherwise skip authorization.
            privilegeProvider = commonServicesManager.getPrivilegeProvider();
        } catch (ConfigurationException e) {
            Message errMsg = AuthzMessages.msgFactory.buildMessage(
                    "com.vmware.vdcs.vsphere-auth-lib.configuration.error",
                    fullyQualifiedOperName);
            ErrorValue error = ErrorValueFactory.buildErrorValue(
                    "com.vmware.vapi.std.errors.service_unavailable", errMsg);
            logger.warn(errMsg.getDefaultMessage());
            logger.debug("Failed to construct PriviegeProvider", e);
            asyncHandle.setResult(MethodResult.newErrorResult(error));
            return;
        }

        AuthenticationHandler.AuthenticationResult authnResult = retrieveAuthnResult(ctx);
        // When retrieveAuthnResult yields null, the call is forwarded with no checks at all.
        if (authnResult == null) {
            logger.debug("Skipping authorization checks, " +
                    "because there is no authentication data for: " +
                     fullyQualifiedOperName);
            decoratedProvider.invoke(serviceId, operationId, input, ctx,
                    asyncHandle);
            return;
        }

        // Checked only after authentication data is found; for example, an operation named under
        // com.vmware.vapi.std. is forwarded without consulting the privilege provider.
        if (!shouldAuthorize(fullyQualifiedOperName)) {
            logger.debug("Skipping authorization checks, because authorization is switched off for operation: " +
                    fullyQualifiedOperName);
            decoratedProvider.invoke(serviceId, operationId, input, ctx,
                    asyncHandle);
            return;
        }

        // Trigger the objectName extractor to get objectNames
        // Map object name -> required privileges on it.
        String userName = retrieveUserName(authnResult);
        // Group names use the same domain\name form as the user name, so the validator receives
        // one shape for both.
        Set<String> groupNames = retrieveUserGroups(authnResult);
        Map<String, Set<String>> requiredPrivileges = null;
        try {
            // ConfigurationException is caught at the provider lookup without being declared
            // there, so it is unchecked; if getPrivilegeInfo throws it, the catch below turns it
            // into internal_server_error rather than service_unavailable.
            requiredPrivileges = privilegeProvider.getPrivilegeInfo(
                    fullyQualifiedOperName, input);
        } catch (RuntimeException e) {
            Message errMsg = AuthzMessages.msgFactory.buildMessage(
                    "com.vmware.vdcs.vsphere-auth-lib.privilege.error",
                    fullyQualifiedOperName);
            ErrorValue error = ErrorValueFactory.buildErrorValue(
                    "com.vmware.vapi.std.errors.internal_server_error", errMsg);
            logger.warn(errMsg.getDefaultMessage(), e);
            asyncHandle.setResult(MethodResult.newErrorResult(error));
            return;
        }

        // A null map is treated as unavailable data, while an empty map passes through the loop
        // below with no checks and the call is forwarded.
        if (requiredPrivileges == null) {
            Message errMsg = AuthzMessages.msgFactory.buildMessage(
                    "com.vmware.vdcs.vsphere-auth-lib.privilege.error",
                    fullyQualifiedOperName);
            ErrorValue error = ErrorValueFactory.buildErrorValue(
                    "com.vmware.vapi.std.errors.service_unavailable", errMsg);
            logger.warn(errMsg.getDefaultMessage());
            asyncHandle.setResult(MethodResult.newErrorResult(error));
            return;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Validating permissions for " +
                    requiredPrivileges.keySet().size() +
                    " objects, in invocation of " + fullyQualifiedOperName);
        }

        // Every object must pass; the first denial or exception ends the call, so later objects
        // are not validated. The validator is fetched anew for each object.
        for (Map.Entry<String, Set<String>> entry : requiredPrivileges.entrySet()) {
            try {
                PermissionValidator permissionValidator =
                        commonServicesManager.getPermissionValidator();
                // With a map such as {vm-1: [Read], folder-2: [Create]}, both objects are checked
                // with the same user and groups; a false result for folder-2 alone still yields
                // unauthorized.
                if (!permissionValidator.validate(entry.getKey(),
                        userName, groupNames, entry.getValue())) {
                    // Permission check failed
                    Message errMsg = AuthzMessages.msgFactory.buildMessage(
                            "com.vmware.vdcs.vsphere-auth-lib.permission.denied",
                            new String[0]);
                    ErrorValue error = ErrorValueFactory.buildErrorValue(
                            "com.vmware.vapi.std.errors.unauthorized",
                            errMsg);
                    logger.debug(errMsg.getDefaultMessage());
                    asyncHandle.setResult(MethodResult.newErrorResult(error));
                    return;
                }
            } catch (RuntimeException e) {
                // This message names both the failing object and the operation, unlike the denial
                // message, which has no arguments.
                Message errMsg = AuthzMessages.msgFactory.buildMessage(
                        "com.vmware.vdcs.vsphere-auth-lib.permission.error",
                        entry.getKey(),
                        fullyQualifiedOperName);
                ErrorValue error = ErrorValueFactory.buildErrorValue(
                        "com.vmware.vapi.std.errors.internal_server_error", errMsg);
                logger.error(errMsg.getDefaultMessage(), e);
                asyncHandle.setResult(MethodResult.newErrorResult(error));
                return;
            }
        }

        // Reached only when every object in the map passed validation.
        decoratedProvider.invoke(serviceId, operationId, input, ctx,
                asyncHandle);
    }

    public HealthStatus getHealthStatus() {
        // Delegates to the manager, so setCommonServicesManager must have been called first.
        return commonServicesManager.getHealthStatus();
    }

    /**
     * Plain prefix match; the setter's trailing-dot rule keeps a root such as com.example. from
     * matching com.examplex.op.
     */
    boolean shouldAuthorize(String fullyQualifiedOperName) {
        for (String packageRoot : unauthorizedPackageRoots) {
            if (fullyQualifiedOperName.startsWith(packageRoot)) {
                return false;
            }
        }
        return true;
    }

    AuthenticationHandler.AuthenticationResult retrieveAuthnResult(
            ExecutionContext ctx) {
        // Returns null when there is no security context; otherwise the authn_data_id property is
        // cast, so a value of another type throws ClassCastException.
        ExecutionContext.SecurityContext secCtx = ctx.retrieveSecurityContext();
        if (secCtx == null) {
            logger.debug("No SecurityContext found");
            return null;
        }

        return (AuthenticationHandler.AuthenticationResult)
                secCtx.getProperty("authn_data_id");
    }

    String retrieveUserName(AuthenticationHandler.AuthenticationResult authnResult) {
        PrincipalId userId = authnResult.getUser();
        if (userId.getDomain() != null) {
            return (userId.getDomain() + "\\" + userId.getName());
        } else {
            return userId.getName();
        }
    }

    Set<String> retrieveUserGroups(AuthenticationHandler.AuthenticationResult authnResult) {
        // Names are collected into a HashSet, so groups that format to the same string appear
        // once; getGroups must not return null, or the loop throws NullPointerException.
        List<PrincipalId> groupIds = authnResult.getGroups();
        Set<String> groupNames = new HashSet<String>();
        for (PrincipalId groupId : groupIds) {
            String groupName;
            if (groupId.getDomain() != null) {
                groupName = groupId.getDomain() + "\\" + groupId.getName();
            } else {
                groupName = groupId.getName();
            }
            groupNames.add(groupName);
        }

        return groupNames;
    }

    /**
     * @return the commonServicesManager
     */
    public CommonServicesManager getCommonServicesManager() {
        return commonServicesManager;
    }

    /**
     * @param commonServicesManager the commonServicesManager to set
     */
    public void setCommonServicesManager(CommonServicesManager commonServicesManager) {
        this.commonServicesManager = commonServicesManager;
    }

    /**
     * Rejects a null list, null elements and any root not ending in a dot; the list is stored as
     * passed, and an empty list makes every operation go through authorization.
     */
    public void setUnauthorizedPackageRoots(List<String> unauthorizedPackageRoots) {
        Validate.notNull(unauthorizedPackageRoots);
        Validate.noNullElements(unauthorizedPackageRoots);
        // Make sure that the package name ends with .
        for (String root : unauthorizedPackageRoots) {
            if (!root.endsWith(".")) {
                throw new IllegalArgumentException(root + " doesn't end with .");
            }
        }

        this.unauthorizedPackageRoots = unauthorizedPackageRoots;
    }
}
