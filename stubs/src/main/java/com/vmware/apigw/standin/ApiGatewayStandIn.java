// Stands in for the API gateway's REST side (the sidecar the developer center's API explorer proxies to): answers each call with what it asked.
package com.vmware.apigw.standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.HttpRequestHandler;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Answers the REST calls below {@code <route>/apigw/rest} on this server. A call without the session
 * header {@code vmware-api-session-id} is refused with 401, as the gateway refuses a call of no session;
 * any other is answered 200 with a JSON object of what it asked: the method, the resource path below
 * {@code /apigw/rest}, the query parameters, the vCenter Server it names ({@code vapi-ctx-vcenter-id}),
 * and its body (as JSON when it is sent as JSON, else as text). Other paths answer 404.
 */
public class ApiGatewayStandIn implements HttpRequestHandler {

   private static final String REST_PATH = "/apigw/rest";
   private static final String SESSION_ID_HEADER = "vmware-api-session-id";
   private static final String VCENTER_ID_HEADER = "vapi-ctx-vcenter-id";

   private final ObjectMapper _mapper = new ObjectMapper();

   private final String _route;

   /**
    * @param route the path the stand-in is mapped at, e.g. "/apigw-standin"
    */
   public ApiGatewayStandIn(String route) {
      _route = route;
   }

   @Override
   public void handleRequest(HttpServletRequest request, HttpServletResponse response)
         throws IOException {
      String path = request.getRequestURI().substring(request.getContextPath().length());
      if (!path.startsWith(_route + REST_PATH)) {
         response.sendError(HttpServletResponse.SC_NOT_FOUND);
         return;
      }
      String sessionId = request.getHeader(SESSION_ID_HEADER);
      ObjectNode answer = _mapper.createObjectNode();
      if (sessionId == null || sessionId.isEmpty()) {
         response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
         answer.put("error_type", "UNAUTHENTICATED");
         write(response, answer);
         return;
      }
      // the body first, so that a form body is not taken for query parameters
      String body = readBody(request.getInputStream());
      answer.put("method", request.getMethod());
      answer.put("path", path.substring(_route.length() + REST_PATH.length()));
      ObjectNode query = answer.putObject("query");
      for (Map.Entry<String, String[]> parameter : request.getParameterMap().entrySet()) {
         query.set(parameter.getKey(), _mapper.valueToTree(Arrays.asList(parameter.getValue())));
      }
      answer.put("vcenter", request.getHeader(VCENTER_ID_HEADER));
      if (!body.isEmpty()) {
         String contentType = request.getContentType();
         if (contentType != null && contentType.contains("json")) {
            try {
               answer.set("body", _mapper.readTree(body));
            } catch (JsonProcessingException e) {
               response.sendError(HttpServletResponse.SC_BAD_REQUEST, "The body is not JSON");
               return;
            }
         } else {
            answer.put("body", body);
         }
      }
      response.setStatus(HttpServletResponse.SC_OK);
      write(response, answer);
   }

   private static String readBody(InputStream in) throws IOException {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
   }

   private void write(HttpServletResponse response, ObjectNode answer) throws IOException {
      response.setContentType("application/json");
      response.setCharacterEncoding("UTF-8");
      response.getWriter().write(_mapper.writeValueAsString(answer));
   }
}
