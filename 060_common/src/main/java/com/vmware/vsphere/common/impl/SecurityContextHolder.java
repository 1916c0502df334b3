package com.vmware.vsphere.common.impl;

import com.vmware.vapi.security.PrincipalId;

import java.util.List;

/**
 * Holds the caller's principal and groups per thread. Values set on one thread are not seen on
 * others, so a reused thread keeps them until clear is called.
 */
public class SecurityContextHolder {

    private static final ThreadLocal<PrincipalId> principalIdThreadLocal = new ThreadLocal<PrincipalId>();
    private static final ThreadLocal<List<String>> groupNamesThreadLocal = new ThreadLocal<List<String>>();

    /**
     * Get PrincipalId
     *
     * @return PrincipalId
     */
    public static PrincipalId getPrincipalId() {
        return principalIdThreadLocal.get();
    }

    /**
     * Set PrincipalId
     */
    public static void setPrincipalId(PrincipalId principalId) {
        principalIdThreadLocal.set(principalId);
    }

    /**
     * Get group names
     *
     * @return list of group names
     */
    public static List<String> getGroupNames() {
        return groupNamesThreadLocal.get();
    }

    /**
     * set group names
     */
    public static void setGroupNames(List<String> groups) {
        groupNamesThreadLocal.set(groups);
    }

    /**
     * Clear all thread local
     */
    public static void clear() {
        // remove drops this thread's entry instead of leaving a null value behind.
        principalIdThreadLocal.remove();
        groupNamesThreadLocal.remove();
    }

    /**
     * Retrieve the fully qualified user name, or null if no principal is set.
     */
    public static String getUsername() {
        PrincipalId pi = getPrincipalId();
        if (pi == null) {
            return null;
        }
        // Unlike AuthUtility.getQualifiedName, a null domain is printed as "null", e.g.
        // "null\bob".
        String username = String.format("%s\\%s", pi.getDomain(), pi.getName());
        return username;
    }

}
