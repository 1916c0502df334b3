/*
 * Mutable bean holding one session's record: its id, principal, group memberships, three
 * timestamps and the token the session acts as. Every field starts as null or zero until its
 * setter is called, and nothing here checks that the expiration comes after the creation or the
 * last access.
 */
package com.vmware.vsphere.common.sessions.impl;

import com.vmware.vapi.security.PrincipalId;
import com.vmware.vim.sso.client.SamlToken;

import java.util.List;

/**
 * A caller's session in the session store: who it is, when it was created, when it expires and
 * was last used (epoch milliseconds), and the token it acts as.
 */
public class Session {

   private String sessionId;
   private PrincipalId principalId;
   private List<PrincipalId> groups;
   /**
    * The three times are epoch milliseconds; zero means the matching setter was never called.
    */
   private long createTime;
   private long expirationTime;
   private long lastAccessTime;
   private SamlToken actAsToken;

   public String getSessionId() {
      return sessionId;
   }

   public void setSessionId(String sessionId) {
      this.sessionId = sessionId;
   }

   public PrincipalId getPrincipalId() {
      return principalId;
   }

   public void setPrincipalId(PrincipalId principalId) {
      this.principalId = principalId;
   }

   public List<PrincipalId> getGroups() {
      return groups;
   }

   /**
    * Keeps the caller's list itself rather than a copy, so later changes to that list show through
    * getGroups.
    */
   public void setGroups(List<PrincipalId> groups) {
      this.groups = groups;
   }

   public long getCreateTime() {
      return createTime;
   }

   public void setCreateTime(long createTime) {
      this.createTime = createTime;
   }

   public long getExpirationTime() {
      return expirationTime;
   }

   public void setExpirationTime(long expirationTime) {
      this.expirationTime = expirationTime;
   }

   public long getLastAccessTime() {
      return lastAccessTime;
   }

   public void setLastAccessTime(long lastAccessTime) {
      this.lastAccessTime = lastAccessTime;
   }

   public SamlToken getActAsToken() {
      return actAsToken;
   }

   public void setActAsToken(SamlToken actAsToken) {
      this.actAsToken = actAsToken;
   }
}
