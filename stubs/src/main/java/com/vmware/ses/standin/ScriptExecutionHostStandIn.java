// Stands in for the script-execution host (a program the project does not hold): its REST API over HTTPS
// on this machine, answered by a small interpreter of the scripts' output commands.
package com.vmware.ses.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.vmware.host.standin.HostCgiStandIn;

/**
 * The script-execution host of the power actions (041), over HTTPS on the loopback address:
 *
 * <pre>
 *   java -cp target/classes:$(cat target/classpath.txt) com.vmware.ses.standin.ScriptExecutionHostStandIn [port [trust store]]
 * </pre>
 *
 * (port 5050 by default, the one 041 calls; the host stand-in's trust store by default, to which its
 * certificate is added, as the server trusts the execution host by its trust store). Its REST API is
 * the one {@link SesRestStubHandler} calls, plus {@code POST /api/sessions}: a body with a
 * {@code saml_token} opens a session, whose id the header {@code X-SES-Authorization} carries; every
 * other call but {@code GET /api/about} needs that header (else 401).
 *
 * <p>A script run is done at once. Its parameters are the script's variables; each line is read
 * as: {@code Write-Output}, {@code echo} or a lone value (a quoted string, with {@code $name} filled
 * in between double quotes, or a {@code $name}) adds a line of output; {@code Write-Host} and
 * {@code Write-Information}, {@code Write-Warning}, {@code Write-Error}, {@code Write-Verbose} add a
 * record to that stream; {@code $name = value} sets a variable; {@code throw value} ends the run as
 * failed with that reason. A {@code param(...)} block and comments are skipped; any other command is
 * not run and is named in the verbose stream. A run ends in state {@code success} or {@code error}.
 */
public final class ScriptExecutionHostStandIn {
   static final String AUTH_HEADER = "X-SES-Authorization";
   private static final int DEFAULT_PORT = 5050;
   /**
    * A $( ) matches only a lone variable such as $($name), while PowerShell evaluates any
    * expression inside it: $(Get-Date) stays as written, and $env:HOME becomes :HOME because only
    * $env is filled in.
    */
   private static final Pattern VARIABLE = Pattern.compile("\\$\\{(\\w+)\\}|\\$\\((\\$\\w+)\\)|\\$(\\w+)");
   private static final Pattern ASSIGNMENT = Pattern.compile("^\\$(\\w+)\\s*=\\s*(.*)$");

   private final HttpServer server;
   private final Map<String, String> sessions = new ConcurrentHashMap<>();
   private final Map<String, Map<String, Run>> runspaces = new ConcurrentHashMap<>();
   private final Map<String, Run> scripts = new ConcurrentHashMap<>();
   private final AtomicInteger ids = new AtomicInteger();

   /**
    * @param trustStore the file its certificate is added to
    */
   public ScriptExecutionHostStandIn(int port, Path trustStore) throws Exception {
      server = HostCgiStandIn.makeServer(port, trustStore, "ses-standin");
      server.setExecutor(Executors.newCachedThreadPool());
      server.createContext("/api/", this::handle);
   }

   public static void main(String[] args) throws Exception {
      int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
      Path trustStore = Paths.get(args.length > 1 ? args[1] : HostCgiStandIn.DEFAULT_TRUST_STORE);
      ScriptExecutionHostStandIn host = new ScriptExecutionHostStandIn(port, trustStore);
      host.start();
      System.out.println("Script-execution host stand-in listening on https://"
            + InetAddress.getLoopbackAddress().getHostAddress() + ":" + host.getPort()
            + "; its certificate is in the trust store " + trustStore.toAbsolutePath());
   }

   public void start() {
      server.start();
   }

   public void stop() {
      server.stop(0);
   }

   public int getPort() {
      return server.getAddress().getPort();
   }

   private void handle(HttpExchange exchange) throws IOException {
      try {
         String method = exchange.getRequestMethod();
         String[] path = exchange.getRequestURI().getRawPath().replaceAll("/+$", "").split("/");
         for (int i = 0; i < path.length; i++) {
            path[i] = URLDecoder.decode(path[i], StandardCharsets.UTF_8);
         }
         JsonNode body = readBody(exchange);
         // path: "", "api", resource, ...
         String resource = path.length > 2 ? path[2] : "";
         if ("about".equals(resource) && "GET".equals(method)) {
            ObjectNode about = SesRestStubHandler.JSON.createObjectNode();
            about.put("name", "Script-execution host stand-in");
            about.put("version", ScriptExecutionHostStandIn.class.getPackage().getImplementationVersion() != null
                  ? ScriptExecutionHostStandIn.class.getPackage().getImplementationVersion() : "1.0");
            send(exchange, 200, about);
            return;
         }
         if ("sessions".equals(resource) && "POST".equals(method)) {
            String token = body != null && body.hasNonNull("saml_token") ? body.get("saml_token").asText() : "";
            if (token.isEmpty()) {
               sendError(exchange, 401, "A session needs the user's SAML token.");
               return;
            }
            String sessionId = UUID.randomUUID().toString();
            sessions.put(sessionId, token);
            exchange.getResponseHeaders().add(AUTH_HEADER, sessionId);
            send(exchange, 201, null);
            return;
         }
         String sessionId = exchange.getRequestHeaders().getFirst(AUTH_HEADER);
         if (sessionId == null || !sessions.containsKey(sessionId)) {
            sendError(exchange, 401, "No session: log in with POST /api/sessions first.");
            return;
         }
         switch (resource) {
            case "sessions":
               if ("DELETE".equals(method)) {
                  sessions.remove(sessionId);
                  send(exchange, 204, null);
                  return;
               }
               break;
            case "runspaces":
               handleRunspaces(exchange, method, path, body);
               return;
            case "scripts":
               handleScripts(exchange, method, path, body);
               return;
            case "powercli":
               handlePowerCli(exchange, method, path, body);
               return;
            default:
               break;
         }
         sendError(exchange, 404, "No such operation: " + method + " " + exchange.getRequestURI());
      } catch (RuntimeException e) {
         sendError(exchange, 500, e.toString());
      } finally {
         exchange.close();
      }
   }

   private void handleRunspaces(HttpExchange exchange, String method, String[] path, JsonNode body)
         throws IOException {
      if (path.length == 3 && "POST".equals(method)) {
         String id = "runspace-" + ids.incrementAndGet();
         runspaces.put(id, new ConcurrentHashMap<>());
         ObjectNode runspace = SesRestStubHandler.JSON.createObjectNode();
         runspace.put("id", id);
         send(exchange, 201, runspace);
         return;
      }
      Map<String, Run> runs = path.length > 3 ? runspaces.get(path[3]) : null;
      if (runs == null) {
         sendError(exchange, 404, "No such runspace: " + (path.length > 3 ? path[3] : ""));
         return;
      }
      if (path.length == 4 && "DELETE".equals(method)) {
         runspaces.remove(path[3]);
         send(exchange, 204, null);
      } else if (path.length == 5 && "POST".equals(method) && "script".equals(path[4])) {
         Run run = Run.execute("script-" + ids.incrementAndGet(), null, body);
         runs.put(run.id, run);
         send(exchange, 201, run.toJson());
      } else if (path.length >= 6 && "GET".equals(method) && "script".equals(path[4])) {
         Run run = runs.get(path[5]);
         if (run == null) {
            sendError(exchange, 404, "No such script run: " + path[5]);
         } else {
            send(exchange, 200, path.length == 6 ? run.toJson() : run.part(path[6]));
         }
      } else {
         sendError(exchange, 404, "No such runspace operation");
      }
   }

   private void handleScripts(HttpExchange exchange, String method, String[] path, JsonNode body)
         throws IOException {
      if (path.length == 3 && "POST".equals(method)) {
         String runspaceId = body != null && body.hasNonNull("runspaceId") ? body.get("runspaceId").asText() : null;
         if (runspaceId != null && !runspaces.containsKey(runspaceId)) {
            sendError(exchange, 404, "No such runspace: " + runspaceId);
            return;
         }
         String name = body != null && body.hasNonNull("name") ? body.get("name").asText() : null;
         Run run = Run.execute("script-" + ids.incrementAndGet(), name, body);
         scripts.put(run.id, run);
         send(exchange, 201, run.toJson());
      } else if (path.length == 3 && "GET".equals(method)) {
         ArrayNode list = SesRestStubHandler.JSON.createArrayNode();
         for (Run run : scripts.values()) {
            list.add(run.toJson());
         }
         send(exchange, 200, list);
      } else if (path.length >= 4 && scripts.containsKey(path[3])) {
         Run run = scripts.get(path[3]);
         if (path.length == 5 && "POST".equals(method) && "cancel".equals(path[4])) {
            run.cancel();
            send(exchange, 204, null);
         } else if ("GET".equals(method)) {
            send(exchange, 200, path.length == 4 ? run.toJson() : run.part(path[4]));
         } else {
            sendError(exchange, 404, "No such script operation");
         }
      } else {
         sendError(exchange, 404, "No such script run: " + (path.length > 3 ? path[3] : ""));
      }
   }

   private void handlePowerCli(HttpExchange exchange, String method, String[] path, JsonNode body)
         throws IOException {
      String kind = path.length > 3 ? path[3] : "";
      if ("scripts".equals(kind) && path.length == 5 && "vclogin".equals(path[4]) && "POST".equals(method)) {
         String runspaceId = body != null && body.hasNonNull("runspaceId") ? body.get("runspaceId").asText() : null;
         if (runspaceId == null || !runspaces.containsKey(runspaceId)) {
            sendError(exchange, 404, "No such runspace: " + runspaceId);
            return;
         }
         Run run = Run.login("script-" + ids.incrementAndGet(), body);
         scripts.put(run.id, run);
         send(exchange, 201, run.toJson());
      } else if ("argumentscripts".equals(kind) && path.length == 5 && "GET".equals(method)) {
         send(exchange, 200, SesRestStubHandler.JSON.getNodeFactory().textNode(
               "& '" + path[4] + "' @args"));
      } else if ("argumentscripts".equals(kind) && path.length == 6 && "generate".equals(path[5])
            && "POST".equals(method)) {
         send(exchange, 200, SesRestStubHandler.JSON.getNodeFactory().textNode(
               generateArgumentScript(path[4], body)));
      } else {
         sendError(exchange, 404, "No such PowerCLI operation");
      }
   }

   /**
    * One call of the template per list of arguments, e.g. {@code & 'vm-by-id' -id 'vm-1','vm-2'}.
    */
   private static String generateArgumentScript(String templateId, JsonNode lists) {
      List<String> calls = new ArrayList<>();
      if (lists != null) {
         for (JsonNode list : lists) {
            StringBuilder call = new StringBuilder("& '").append(templateId).append("'");
            for (JsonNode parameter : list.path("parameters")) {
               call.append(" -").append(parameter.path("name").asText());
               List<String> values = new ArrayList<>();
               for (JsonNode value : parameter.path("value")) {
                  values.add("'" + value.asText().replace("'", "''") + "'");
               }
               call.append(' ').append(String.join(",", values));
            }
            calls.add(call.toString());
         }
      }
      return String.join("\n", calls);
   }

   private static JsonNode readBody(HttpExchange exchange) throws IOException {
      try (InputStream in = exchange.getRequestBody()) {
         byte[] bytes = in.readAllBytes();
         return bytes.length == 0 ? null : SesRestStubHandler.JSON.readTree(bytes);
      }
   }

   private static void send(HttpExchange exchange, int status, JsonNode answer) throws IOException {
      byte[] bytes = answer == null ? new byte[0] : SesRestStubHandler.JSON.writeValueAsBytes(answer);
      exchange.getResponseHeaders().add("Content-Type", "application/json");
      exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
      if (bytes.length > 0) {
         try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
         }
      }
   }

   private static void sendError(HttpExchange exchange, int status, String message) throws IOException {
      ObjectNode error = SesRestStubHandler.JSON.createObjectNode();
      error.put("message", message);
      send(exchange, status, error);
   }

   /** A script run: its state, output and streams. */
   private static final class Run {
      final String id;
      final String name;
      volatile String state = "running";
      volatile String reason;
      final Calendar startTime = Calendar.getInstance();
      volatile Calendar endTime;
      final List<String> output = new ArrayList<>();
      final Map<String, List<Object[]>> streams = new LinkedHashMap<>();

      private Run(String id, String name) {
         this.id = id;
         this.name = name;
         for (String stream : new String[] { "error", "warning", "information", "verbose" }) {
            streams.put(stream, new ArrayList<>());
         }
      }

      /** Runs the request's script with its parameters as the variables. */
      static Run execute(String id, String name, JsonNode request) {
         Run run = new Run(id, name);
         Map<String, String> variables = new LinkedHashMap<>();
         for (JsonNode parameter : request == null ? SesRestStubHandler.JSON.createArrayNode()
               : request.path("scriptParameters")) {
            JsonNode value = parameter.get("value");
            String text;
            if (value == null || value.isNull()) {
               text = parameter.path("script").asText("");
            } else if (value.isArray()) {
               List<String> values = new ArrayList<>();
               value.forEach(v -> values.add(v.asText()));
               // An array value is joined with a comma and a space, so the values a and b later
               // expand as "a, b", while PowerShell joins an array inside double quotes with a
               // space and gives "a b".
               text = String.join(", ", values);
            } else {
               text = value.asText();
            }
            // Names keep their case and lookups are exact, so $Name and $name are two variables
            // here, while PowerShell ignores case in variable names.
            variables.put(parameter.path("name").asText(), text);
         }
         String script = request == null ? "" : request.path("script").asText("");
         if (script.trim().isEmpty()) {
            run.end("error", "The request has no script.");
         } else {
            run.interpret(script, variables);
         }
         return run;
      }

      /** The login of a runspace to the user's server, with the user's token. */
      static Run login(String id, JsonNode request) {
         Run run = new Run(id, "vcLogin");
         String server = request.path("server").asText("");
         if (request.path("samlToken").asText("").isEmpty()) {
            run.end("error", "The login request has no SAML token.");
         } else if (server.isEmpty()) {
            run.end("error", "The login request names no server.");
         } else {
            run.output.add("Connected to " + server
                  + (request.path("allLinked").asBoolean(false) ? " and its linked servers" : ""));
            run.end("success", null);
         }
         return run;
      }

      private void interpret(String script, Map<String, String> variables) {
         int paramDepth = 0;
         // Each line is one statement, unlike PowerShell: Write-Output a; Write-Output b outputs
         // the single line "a; Write-Output b", and a trailing backtick does not join lines.
         for (String rawLine : script.split("\\r?\\n")) {
            String line = rawLine.trim();
            // Skipping the block also drops its default values, so a parameter the request does
            // not pass expands to an empty string, where PowerShell would use the default.
            if (paramDepth > 0 || line.toLowerCase().matches("^param\\s*\\(.*")) {
               paramDepth += count(line, '(') - count(line, ')');
               continue;
            }
            // Only lines that start with # are dropped, while PowerShell ignores both of the
            // following: the lines of a <# block comment fall through to the commands below, and
            // Write-Output 'a' # note outputs 'a' # note with its quotes, where PowerShell outputs
            // a.
            if (line.isEmpty() || line.startsWith("#")) {
               continue;
            }
            Matcher assignment = ASSIGNMENT.matcher(line);
            if (assignment.matches()) {
               // The right side is filled in, never evaluated: $n = 1 + 2 stores "1 + 2" and $n =
               // Get-Date stores the text Get-Date, where PowerShell adds the numbers or runs the
               // command.
               variables.put(assignment.group(1), value(assignment.group(2), variables));
               continue;
            }
            String[] words = line.split("\\s+", 2);
            String command = words[0].toLowerCase();
            // The rest of the line is one value with no parameter binding: Write-Output 'a' 'b'
            // gives the one line a' 'b, not PowerShell's two objects a and b.
            String argument = words.length > 1 ? value(words[1], variables) : "";
            switch (command) {
               case "write-output":
               case "echo":
                  output.add(argument);
                  break;
               case "write-host":
               case "write-information":
                  record("information", argument);
                  break;
               case "write-warning":
                  record("warning", argument);
                  break;
               case "write-error":
                  record("error", argument);
                  break;
               case "write-verbose":
                  record("verbose", argument);
                  break;
               case "throw":
                  // A bare throw ends the run with an empty reason here, while PowerShell reports
                  // ScriptHalted.
                  end("error", argument);
                  return;
               // Control flow is not read: an if ($false) { line only goes to the verbose stream,
               // and the lines inside it still run, unlike PowerShell.
               default:
                  if (line.startsWith("\"") || line.startsWith("'") || line.startsWith("$")) {
                     // The line is filled in, not evaluated: "a" + "b" gives a" + "b, and $vm.Name
                     // gives vm-1.Name when vm is vm-1, where PowerShell gives ab and the Name
                     // property.
                     output.add(value(line, variables));
                  } else {
                     record("verbose", "Not run by the stand-in: " + line);
                  }
            }
         }
         end("success", null);
      }

      /** A quoted string (variables filled in between double quotes), a variable or a word. */
      private static String value(String expression, Map<String, String> variables) {
         String text = expression.trim();
         if (text.length() >= 2 && text.startsWith("'") && text.endsWith("'")) {
            return text.substring(1, text.length() - 1).replace("''", "'");
         }
         // Backtick escapes are not read: `n stays as two characters and `$x is still filled in,
         // where PowerShell gives a newline and a literal $x.
         if (text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"")) {
            text = text.substring(1, text.length() - 1);
         }
         Matcher matcher = VARIABLE.matcher(text);
         StringBuffer filled = new StringBuffer();
         while (matcher.find()) {
            String name = matcher.group(1) != null ? matcher.group(1)
                  : matcher.group(2) != null ? matcher.group(2).substring(1) : matcher.group(3);
            String value = variables.get(name);
            matcher.appendReplacement(filled, Matcher.quoteReplacement(value != null ? value : ""));
         }
         matcher.appendTail(filled);
         return filled.toString();
      }

      private static int count(String text, char c) {
         return (int) text.chars().filter(ch -> ch == c).count();
      }

      private void record(String stream, String message) {
         streams.get(stream).add(new Object[] { Calendar.getInstance(), message });
      }

      private void end(String endState, String endReason) {
         reason = endReason;
         endTime = Calendar.getInstance();
         state = endState;
      }

      void cancel() {
         if ("running".equals(state)) {
            end("canceled", "Canceled.");
         }
      }

      ObjectNode toJson() {
         ObjectNode json = SesRestStubHandler.JSON.createObjectNode();
         json.put("id", id);
         json.put("name", name);
         json.put("state", state);
         json.put("reason", reason);
         json.put("startTime", startTime.getTimeInMillis());
         if (endTime != null) {
            json.put("endTime", endTime.getTimeInMillis());
         }
         return json;
      }

      /** The output lines or the streams of the run. */
      JsonNode part(String part) {
         if ("output".equals(part)) {
            ArrayNode lines = SesRestStubHandler.JSON.createArrayNode();
            output.forEach(line -> lines.add(line + "\n"));
            return lines;
         }
         if (!"streams".equals(part)) {
            throw new IllegalArgumentException("No such part of a script run: " + part);
         }
         ObjectNode json = SesRestStubHandler.JSON.createObjectNode();
         for (Map.Entry<String, List<Object[]>> stream : streams.entrySet()) {
            ArrayNode records = json.putArray(stream.getKey());
            for (Object[] record : stream.getValue()) {
               ObjectNode node = records.addObject();
               node.put("time", ((Calendar) record[0]).getTimeInMillis());
               node.put("message", (String) record[1]);
            }
         }
         return json;
      }
   }
}
