/*
 * Wraps an Apache response, exposing its body stream and its status mapped to HttpStatusCode.
 */
package com.vmware.vsphere.vcde.http.httpclient;

import java.io.IOException;
import java.io.InputStream;

public class HttpResponse {
   private final org.apache.http.HttpResponse httpResponse;

   public HttpResponse(org.apache.http.HttpResponse httpResponse) {
      this.httpResponse = httpResponse;
   }

   public InputStream getContentStream() throws IOException {
      return httpResponse.getEntity().getContent();
   }

   public HttpStatusCode getStatus() {
      // fromInt throws AssertionError for any code that has no constant in HttpStatusCode.
      return HttpStatusCode.fromInt(httpResponse.getStatusLine().getStatusCode());
   }
}
