package com.vmware.vsphere.client.h5.perspective.util;

import com.vmware.vim.binding.sso.PrincipalId;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.h5.perspective.exception.PerspectiveException;

/**
 * Holds only static helpers and no state.
 */
public abstract class PerspectiveUtil {
    private static final String RESOURCE_BUNDLE_NAME = "h5perspectiveservice";
    /**
     * The bundle is looked up through this class's own loader, not the caller's.
     */
    private static final ClassLoader CLASS_LOADER = PerspectiveUtil.class.getClassLoader();
    
    /**
     * Get the method fault to be used to indicate an error based on an exception.
     * @param e the exception.
     */
    public static MethodFault getMethodFault(Exception e) {
        // A PerspectiveException already carries a localized message. Any other exception gets the
        // generic "error.general" message, with the original kept as the cause.
        if (e instanceof PerspectiveException) {
            return MixedUtil.getMethodFault(((PerspectiveException)e).getLocalizedException());
        } else {
            return MixedUtil.getMethodFault(getLocalizedException("error.general", e));
        }
    }
    
    /**
     * Construct a localized exception.
     * @param localizationKey the localization key.
     * @return the localized exception.
     */
    public static Exception getLocalizedException(String localizationKey) {
        return new Exception(getLocalizedString(localizationKey));
    }
    
    /**
     * Construct a localized exception with a cause.
     * @param localizationKey the localization key.
     * @param cause the cause of the exception.
     * @return the localized exception.
     */
    public static Exception getLocalizedException(String localizationKey, Exception cause) {
        return new Exception(getLocalizedString(localizationKey), cause);
    }
    
    /**
     * Retrieves the value corresponding to the passed in key. 
     * @param localizationKey the localization key.
     */
    public static String getLocalizedString(String localizationKey) {
        // A call with only a key picks this fixed-arity overload over the varargs one below.
        return ResourceUtil.getString(RESOURCE_BUNDLE_NAME, localizationKey, CLASS_LOADER);
    }
    
    /**
     * Get a string from the perspective service resource bundle
     * @param localizationKey the localization key.
     * @param attributes list of String attributes to substitute
     */
    public static String getLocalizedString(String localizationKey, String... attributes) {
        return ResourceUtil.getString(RESOURCE_BUNDLE_NAME, localizationKey, attributes, CLASS_LOADER);
    }
    
    /**
     * Retrieves the sso domain part for a sso based principal id.
     * @param principalId a sso-based principal id formatted as unqualifiedName@domain
     * @return the domain part starting with the '@' or null if the principal id is malformed.
     */
    public static String getDomain(String principalId) {
        if (principalId != null && principalId.contains("@")) {
            return principalId.substring(principalId.indexOf("@"));
        } else {
            return null;
        }
    }
    
    
    /**
     * Converts a string to a {@link PrincipalId}.
     * @param assignee a string assignee that should be converted to a principal id.
     * @return the principal id instance or null if the assignee string is malformed.
     */
    public static PrincipalId toPrincipalId(String assignee) {
        if (assignee != null && assignee.contains("@")) {
            String[] principalIdParts = assignee.split("@");
            if (principalIdParts.length < 2) {
                return null;
            }
            PrincipalId principalId = new PrincipalId();
            principalId.name = principalIdParts[0];
            principalId.domain = principalIdParts[1];
            return principalId;
        } else {
            return null;
        }
    }
    
    /**
     * Converts a {@link PrincipalId} to a string.
     * @param principalId the principal id instance that should be converted to a string.
     * @return the string representation of the sso-based principal or null if the principal id is null.
     */
    public static String toString(PrincipalId principalId) {
        if (principalId == null) {
            return null;
        }
        // Produces "name@domain". A null name or domain is printed as the text "null".
        return String.format("%s@%s", principalId.getName(), principalId.getDomain());
    }
    
    /**
     * Normalizes an sso-based assignee by converting the domain portion to lower case.
     * @param assignee an assignee string that should be normalized.
     * @return the normalized assignee string or the original assignee string if the assignee string is malformed.
     */
    public static String normalizeAssignee(String assignee) {
        // retrieve the principal id instance from the assignee.
        PrincipalId principalId = toPrincipalId(assignee);
        // Null input, or input without an '@', is returned unchanged, so null in gives null out.
        if (principalId == null) {
            return assignee;
        }
        
        // since the assignee is SSO-based, we should normalize the domain portion of the assignee.
        PrincipalId normalizedPrincipalId = new PrincipalId();
        normalizedPrincipalId.setName(principalId.getName());
        normalizedPrincipalId.setDomain(principalId.getDomain().toLowerCase());
        
        // get a string representation of the normalized assignee.
        return toString(normalizedPrincipalId);
    }
}
