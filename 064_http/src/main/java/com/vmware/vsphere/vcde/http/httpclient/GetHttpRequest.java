/*
 * A request for the given URI whose method is fixed to GET, with headers added through
 * HttpRequest.
 */
package com.vmware.vsphere.vcde.http.httpclient;

import java.net.URI;

public class GetHttpRequest extends HttpRequest {

   public GetHttpRequest(URI uri) {
      super(uri, HttpRequest.Method.GET);
   }
}
