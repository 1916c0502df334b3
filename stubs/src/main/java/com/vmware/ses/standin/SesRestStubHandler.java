// Stands in for the maker's library: the REST transport of the script-execution host's service stubs
// (com.vmware.ses), over HTTP to the host that the client's URL names.
package com.vmware.ses.standin;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vapi.bindings.StubConfiguration;
import com.vmware.vapi.bindings.client.RetryPolicy;
import com.vmware.vapi.client.exception.TransportProtocolException;
import com.vmware.vapi.protocol.HttpConfiguration;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.Error;
import com.vmware.vapi.std.errors.InternalServerError;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vapi.std.errors.Unauthenticated;

/**
 * The handler of a stub of the script-execution host's services: each operation is one HTTP request
 * (see {@link #route}) with the headers of the client's headers provider, its structure argument as
 * the JSON body; the JSON answer is the result. HTTP 401 is {@link Unauthenticated}, 404
 * {@link NotFound}, 400 {@link InvalidArgument}, any other failure {@link InternalServerError}; a
 * request that cannot be sent is a {@link TransportProtocolException}. A failed operation is offered
 * to the retry policy of the stub configuration, and made again while the policy gives a retry spec.
 */
public final class SesRestStubHandler implements InvocationHandler {
   private static final String SERVICE_PACKAGE = "com.vmware.ses";
   private static final Duration TIMEOUT = Duration.ofSeconds(10);
   static final ObjectMapper JSON = new ObjectMapper()
         .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

   private final Class<?> service;
   private final String url;
   private final StubConfiguration config;
   private final HttpConfiguration http;
   private final HttpClient client = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();

   private SesRestStubHandler(Class<?> service, String url, StubConfiguration config, HttpConfiguration http) {
      this.service = service;
      this.url = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
      this.config = config;
      this.http = http;
   }

   /** @return whether the service is one of the script-execution host's */
   public static boolean serves(Class<?> service) {
      return service.getPackage() != null && SERVICE_PACKAGE.equals(service.getPackage().getName());
   }

   public static <T> T newStub(Class<T> service, String url, StubConfiguration config, HttpConfiguration http) {
      return service.cast(Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[] { service },
            new SesRestStubHandler(service, url, config, http)));
   }

   @Override
   public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      if (method.getDeclaringClass() == Object.class) {
         switch (method.getName()) {
            case "equals":
               return proxy == args[0];
            case "hashCode":
               return System.identityHashCode(proxy);
            default:
               return "REST stub of " + service.getName() + " at " + url;
         }
      }
      Object[] callArgs = args == null ? new Object[0] : args;
      RetryPolicy retryPolicy = config == null ? null : config.getRetryPolicy();
      for (int attempt = 0;; attempt++) {
         try {
            return call(method, callArgs);
         } catch (RuntimeException e) {
            if (retryPolicy == null
                  || retryPolicy.onInvocationError(e, new RetryPolicy.RetryContext(null), attempt) == null) {
               throw e;
            }
         }
      }
   }

   private Object call(Method method, Object[] args) {
      String[] route = route(service.getSimpleName(), method.getName(), args);
      Object body = null;
      for (Object arg : args) {
         if (arg != null && !(arg instanceof String)) {
            body = arg;
         }
      }
      HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url + route[1])).timeout(TIMEOUT)
            .header("Content-Type", "application/json");
      Iterable<HttpConfiguration.Header> headers = http == null || http.getHeadersProvider() == null
            ? Collections.<HttpConfiguration.Header>emptyList() : http.getHeadersProvider().getHeaders();
      for (HttpConfiguration.Header header : headers) {
         if (header.getValue() != null) {
            request.header(header.getName(), header.getValue());
         }
      }
      HttpResponse<String> response;
      try {
         String json = body == null ? "" : JSON.writeValueAsString(body);
         request.method(route[0], body == null && !"POST".equals(route[0])
               ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
         response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
      } catch (IOException e) {
         throw new TransportProtocolException("Cannot reach the script-execution host at " + url, e);
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
         throw new TransportProtocolException("Interrupted while calling " + url, e);
      }
      if (response.statusCode() / 100 != 2) {
         throw toError(response);
      }
      Type resultType = method.getGenericReturnType();
      if (resultType == void.class || response.body().isEmpty()) {
         return null;
      }
      try {
         return JSON.readValue(response.body(), JSON.getTypeFactory().constructType(resultType));
      } catch (IOException e) {
         throw new TransportProtocolException("Unreadable answer of " + url + route[1], e);
      }
   }

   /**
    * @return the HTTP method and path of an operation of a service of the host
    */
   static String[] route(String service, String operation, Object[] args) {
      String id = args.length > 0 && args[0] instanceof String ? encode((String) args[0]) : null;
      String scriptId = args.length > 1 && args[1] instanceof String ? encode((String) args[1]) : null;
      switch (service + "." + operation) {
         case "About.get":
            return new String[] { "GET", "/api/about" };
         case "Sessions.logout":
            return new String[] { "DELETE", "/api/sessions" };
         case "Runspaces.create":
            return new String[] { "POST", "/api/runspaces" };
         case "Runspaces.delete":
            return new String[] { "DELETE", "/api/runspaces/" + id };
         case "RunspaceScript.start":
            return new String[] { "POST", "/api/runspaces/" + id + "/script" };
         case "RunspaceScript.get":
            return new String[] { "GET", "/api/runspaces/" + id + "/script/" + scriptId };
         case "RunspaceScript.getStreams":
            return new String[] { "GET", "/api/runspaces/" + id + "/script/" + scriptId + "/streams" };
         case "RunspaceScript.getOutput":
            return new String[] { "GET", "/api/runspaces/" + id + "/script/" + scriptId + "/output" };
         case "Scripts.start":
            return new String[] { "POST", "/api/scripts" };
         case "Scripts.list":
            return new String[] { "GET", "/api/scripts" };
         case "Scripts.get":
            return new String[] { "GET", "/api/scripts/" + id };
         case "Scripts.cancel":
            return new String[] { "POST", "/api/scripts/" + id + "/cancel" };
         case "Scripts.getStreams":
            return new String[] { "GET", "/api/scripts/" + id + "/streams" };
         case "Scripts.getOutput":
            return new String[] { "GET", "/api/scripts/" + id + "/output" };
         case "PowercliScripts.vcLogin":
            return new String[] { "POST", "/api/powercli/scripts/vclogin" };
         case "PowercliArgumentScripts.get":
            return new String[] { "GET", "/api/powercli/argumentscripts/" + id };
         case "PowercliArgumentScripts.generate":
            return new String[] { "POST", "/api/powercli/argumentscripts/" + id + "/generate" };
         default:
            throw new UnsupportedOperationException(service + "." + operation);
      }
   }

   private static String encode(String value) {
      return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
   }

   private static RuntimeException toError(HttpResponse<String> response) {
      Error error;
      switch (response.statusCode()) {
         case 401:
            error = new Unauthenticated();
            break;
         case 404:
            error = new NotFound();
            break;
         case 400:
            error = new InvalidArgument();
            break;
         default:
            error = new InternalServerError();
      }
      String message = "HTTP " + response.statusCode();
      try {
         JsonNode answer = JSON.readTree(response.body());
         if (answer != null && answer.hasNonNull("message")) {
            message = answer.get("message").asText();
         }
      } catch (IOException e) {
         // the status alone describes the error
      }
      error.setMessages(Collections.singletonList(new LocalizableMessage(
            "com.vmware.ses.error", message, Collections.<String>emptyList())));
      return error;
   }
}
