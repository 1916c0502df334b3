// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.sso.client;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import com.vmware.vim.sso.PrincipalId;

/**
 * A token of the SSO server: who it was issued to (subject and groups), when it is valid and what
 * may be done with it. Tokens are made by the sign-in stand-in ({@link StandInSts}).
 */
public interface SamlToken extends Serializable {
   String getId();

   PrincipalId getSubject();

   SubjectNameId getSubjectNameId();

   List<PrincipalId> getGroupList();

   Date getStartTime();

   Date getExpirationTime();

   boolean isDelegable();

   boolean isRenewable();

   ConfirmationType getConfirmationType();

   /** The token as XML, as {@link DefaultTokenFactory} reads it. */
   String toXml();

   /** The name the subject was identified by, e.g. {@code user@domain}. */
   class SubjectNameId implements Serializable {
      private static final long serialVersionUID = 1L;

      private final String value;

      public SubjectNameId(String value) {
         this.value = value;
      }

      public String getValue() {
         return value;
      }

      @Override
      public String toString() {
         return value;
      }
   }
}
