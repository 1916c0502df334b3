// Stands in for the maker's library: only what this project calls.
package com.vmware.identity.websso.client;

import org.w3c.dom.Document;

/** What a successful authentication gives: the subject and the token. */
public class AuthnData {

   private final SubjectData subjectData;
   private final Document token;

   public AuthnData(SubjectData subjectData, Document token) {
      this.subjectData = subjectData;
      this.token = token;
   }

   public SubjectData getSubjectData() {
      return subjectData;
   }

   public Document getToken() {
      return token;
   }

   public static class SubjectData {

      private final String subject;

      public SubjectData(String subject) {
         this.subject = subject;
      }

      public String getSubject() {
         return subject;
      }
   }
}
