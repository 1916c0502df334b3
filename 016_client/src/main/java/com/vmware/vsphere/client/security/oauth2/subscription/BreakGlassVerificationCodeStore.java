/*
 * Generates time-limited verification codes per user and reports whether one is still valid.
 */
package com.vmware.vsphere.client.security.oauth2.subscription;

import javax.annotation.Nullable;

public interface BreakGlassVerificationCodeStore {
   long generateCode(String username, @Nullable String remoteAddress);

   boolean hasCode(@Nullable String username, @Nullable String remoteAddress);
}
