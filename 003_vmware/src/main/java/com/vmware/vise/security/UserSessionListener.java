package com.vmware.vise.security;

/**
 * Older name of {@link com.vmware.vise.security.session.UserSessionListener};
 * listeners of both names are told of session start and end.
 */
public interface UserSessionListener extends com.vmware.vise.security.session.UserSessionListener {
}
