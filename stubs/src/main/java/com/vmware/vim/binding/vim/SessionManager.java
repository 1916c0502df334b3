// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface SessionManager extends ManagedObject {
   UserSession getCurrentSession();
   UserSession loginByToken(String locale);
   void login(String userName, String password, String locale, Future<UserSession> result);
   void loginByToken(String locale, Future<UserSession> result);
   void logout();
   UserSession cloneSession(String cloneTicket);
   UserSession loginBySSPI(String base64Token, String locale);
   GenericServiceTicket acquireGenericServiceTicket(HttpServiceRequestSpec spec);
   String acquireCloneTicket();
   public static class HttpServiceRequestSpec extends DataObject {
      public String url;
      public String method;
      /**
       * The library's Method enum also lists the other HTTP verbs, such as httpPost, httpPut and
       * httpDelete; this stub has only httpGet.
       */
      public enum Method {
         httpGet;
      }
   }
   public static class GenericServiceTicket extends DataObject {
      public String sslThumbprint;
      public String hostName;
      public String id;
      public String ticketType;
      public String getId() {
         return id;
      }
      public String getTicketType() {
         return ticketType;
      }
      public enum TicketType {
         VcServiceTicket;
      }
   }
}
