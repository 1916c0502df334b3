/*
 * Adapts the program's request objects to Apache HttpClient. execute picks GET or PUT by the
 * request's runtime type, copies its URI and headers onto a matching Apache request, runs it on
 * the client given at construction, and wraps the result in HttpResponse. Any other request type
 * ends in an AssertionError.
 */
package com.vmware.vsphere.vcde.http.httpclient.impl;

import com.vmware.vsphere.vcde.http.httpclient.GetHttpRequest;
import com.vmware.vsphere.vcde.http.httpclient.HttpClient;
import com.vmware.vsphere.vcde.http.httpclient.HttpRequest;
import com.vmware.vsphere.vcde.http.httpclient.HttpResponse;
import com.vmware.vsphere.vcde.http.httpclient.PutHttpRequest;

import java.io.IOException;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpClientImpl implements HttpClient {

   private final DefaultHttpClient client;

   public HttpClientImpl(DefaultHttpClient client) {
      this.client = client;
   }

   /**
    * Headers are copied in the order getHeaders yields them, and addHeader appends, so repeated
    * names become separate headers.
    */
   private void setHeaders(HttpRequest inHttpRequest, HttpRequestBase outHttpRequest) {
      for (Pair<String, String> nameval : inHttpRequest.getHeaders()) {
         outHttpRequest.addHeader(nameval.getLeft(), nameval.getRight());
      }
   }

   @Override
   public HttpResponse execute(HttpRequest request) throws IOException {
      // PUT is checked first, so a request passing both type checks is sent as a PUT.
      if (request instanceof PutHttpRequest) {
         PutHttpRequest putRequest = (PutHttpRequest) request;
         HttpPut httpPut = new HttpPut(putRequest.getUri());
         
         setHeaders(putRequest, httpPut);
         
         // With no file entity the PUT is sent without a body.
         if (putRequest.getFileEntity() != null) {
            httpPut.setEntity(putRequest.getFileEntity());
         }
         // The expect-continue setting is applied to this request only, not to the shared client.
         httpPut.getParams().setParameter("http.protocol.expect-continue", putRequest.getExpectContinue());
         
         return new HttpResponse(client.execute(httpPut));
      }
      if (request instanceof GetHttpRequest){
         GetHttpRequest getRequest = (GetHttpRequest)request;
         HttpGet httpGet = new HttpGet(getRequest.getUri());
         
         setHeaders(getRequest, httpGet);
         
         return new HttpResponse(client.execute(httpGet));
      }
      // A null request gets no AssertionError here, since getClass throws NullPointerException
      // first.
      throw new AssertionError(String.format("Unrecognized request type %s", request.getClass().getName()));
   }

}
