/*
 * Holds a request's URI, method and headers. The URI and method are fixed at construction, while
 * headers build up through addHeader in insertion order.
 */
package com.vmware.vsphere.vcde.http.httpclient;

import java.net.URI;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class HttpRequest {
   public static enum Method {
      GET, PUT
   }

   private final URI uri;
   private final Method method;
   /**
    * Repeated header names are kept as separate entries, not merged. getHeaders returns a
    * read-only view of this live list, so headers added later still show through it.
    */
   private final List<Pair<String, String>> headers;

   public HttpRequest(URI uri, Method method) {
      this.uri = uri;
      this.method = method;
      headers = new LinkedList<Pair<String, String>>();
   }

   public URI getUri() {
      return uri;
   }

   public Method getMethod() {
      return method;
   }

   /**
    * Add an HTTP header to the request.
    */
   public void addHeader(final String name, final String value) {
      headers.add(new ImmutablePair<String, String>(name, value));
   }

   /**
    * List of request HTTP headers, as an unmodifiable list.
    */
   public List<Pair<String, String>> getHeaders() {
      return Collections.unmodifiableList(headers);
   }

}
