package com.vmware.vsphere.client.h5.poweractions.execution;

import com.vmware.ses.model.About;
import com.vmware.ses.model.ArgumentScriptParameter;
import com.vmware.ses.model.ArgumentScriptParametersList;
import com.vmware.ses.model.RunspaceResponse;
import com.vmware.ses.model.RunspaceScriptExecutionRequest;
import com.vmware.ses.model.ScriptExecutionRequest;
import com.vmware.ses.model.ScriptExecutionResponse;
import com.vmware.ses.model.ScriptExecutionStreams;
import com.vmware.ses.model.StreamRecord;
import com.vmware.ses.model.VCLoginScriptExecutionRequest;
import com.vmware.vapi.std.errors.InternalServerError;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcenter.apigw.api.sso.SsoService;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vise.security.ClientSessionEndListener;
import com.vmware.vise.usersession.UserSessionService;
import com.vmware.vise.util.client.configuration.ConfigurationService;
import com.vmware.vise.util.feature.FeatureStateService;
import com.vmware.vise.util.feature.names.Feature;
import com.vmware.vsphere.client.h5.poweractions.ExecutionHostApiClientProvider;
import com.vmware.vsphere.client.h5.poweractions.ExecutionHostClient;
import com.vmware.vsphere.client.h5.poweractions.model.ArgumentScript;
import com.vmware.vsphere.client.h5.poweractions.model.ExecuteScriptResult;
import com.vmware.vsphere.client.h5.poweractions.model.ExecutionHostDetails;
import com.vmware.vsphere.client.h5.poweractions.model.ScriptContent;
import com.vmware.vsphere.client.h5.poweractions.model.ScriptExecutionOutput;
import com.vmware.vsphere.client.h5.poweractions.model.StreamMessage;
import com.vmware.vsphere.client.h5.poweractions.specs.ExecuteScriptSpec;
import com.vmware.vsphere.client.h5.poweractions.specs.ParamSpec;
import com.vmware.vsphere.client.h5.poweractions.specs.ScriptSpec;
import com.vmware.vsphere.client.h5.poweractions.utils.PowerActionsUtil;
import com.vmware.vsphere.client.h5.poweractions.utils.ScriptParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * Also registered as a session-end listener, so the runspace and host login tied to a client
 * session are released when that session ends.
 */
public class ScriptExecutionServiceImpl implements ScriptExecutionService,
      ClientSessionEndListener {

   private static final Log _logger =
         LogFactory.getLog(ScriptExecutionServiceImpl.class);

   /**
    * Sent as the output objects format on both persistent and non-persistent script requests.
    */
   private static final String SCRIPT_OBJECT_FORMAT = "text";

   private static final String ABOUT_INFO_API_ENDPOINT = "/api/about";

   /**
    * Milliseconds; applied to both the connect timeout and the connection-request timeout of the
    * reachability probe only, not to the API client calls.
    */
   private static final int HOST_CONNECTION_TIMEOUT = 10000; // 10 seconds

   /**
    * Status reported when the host answers with InternalServerError; every other failure in
    * executeScript reports the status "error" instead.
    */
   private static final String INTERNAL_SERVER_ERROR = "serverError";

   /**
    * Argument name that carries the object ids in a vCenter object transformation request.
    */
   private static final String ID_ARGUMENT_NAME = "id";

   /**
    * Argument name that carries the server guid of the object ids in the same request.
    */
   private static final String SERVER_GUID_ARGUMENT_NAME = "server_instance_uuid";

   /**
    * Argument name for a single date value in a datetime transformation request.
    */
   private static final String DATE_ARGUMENT_NAME = "value";

   // Mapping between a client session full guid and its
   // default runspace id in the execution host
   private static Map<String, String> _runspaceIdPerSessionId =
         new ConcurrentHashMap<String, String>();

   // We ensure that in each default runspace we
   // login on the connected vCenter only once per client session
   private static Set<String> _vcLoggedRunspaces =
         new CopyOnWriteArraySet<String>();

   /**
    * Configuration key for the execution host address; when it is unset, the address is null and
    * every availability check throws the localized "no execution host IP" error.
    */
   private static final String EXECUTION_HOST_IP_ADDRESS_PROPERTY =
         "poweractions.executionHostIp";

   private final SsoService _ssoService;
   private final UserSessionService _userSessionService;
   private final ConfigurationService _configurationService;
   private final ExecutionHostApiClientProvider _apiClientProvider;
   private final FeatureStateService _featureStateService;
   /**
    * Filled with _executionHostAddress to form the base URL used both for the API client and for
    * the reachability probe.
    */
   private final String _executionHostUrlTemplate = "https://%s:5050";
   private final String _executionHostAddress;

   public ScriptExecutionServiceImpl(
         SsoService ssoService,
         UserSessionService userSessionService,
         ConfigurationService configurationService,
         ExecutionHostApiClientProvider apiClientProvider,
         FeatureStateService featureStateService) {

      _ssoService = ssoService;
      _userSessionService = userSessionService;
      _apiClientProvider = apiClientProvider;
      _configurationService = configurationService;
      _featureStateService = featureStateService;
      // Read once here; because the field is final, a changed property takes effect only for a
      // newly constructed service.
      _executionHostAddress =
            _configurationService.getProperty(EXECUTION_HOST_IP_ADDRESS_PROPERTY);
   }

   @Override
   public ExecuteScriptResult getPersistentScriptExecutionResult(ScriptSpec spec) {
      // Looks the script up in the scripts service by id alone; the runspace id in the result is
      // copied from the spec, not from the host.
      ScriptExecutionResponse scriptExecutionResponse = getClient()
            .getScriptsService()
            .get(spec.scriptId);

      return buildExecuteScriptResult(spec.runspaceId, scriptExecutionResponse);
   }

   @Override
   public ExecuteScriptResult getNonPersistentScriptExecutionResult(
         ScriptSpec spec) {
      // Non-persistent scripts live inside a runspace, so both the runspace id and the script id
      // are needed to find them.
      ScriptExecutionResponse scriptExecutionResponse =
            getClient().getRunspaceScriptService()
                  .get(spec.runspaceId, spec.scriptId);
      return buildExecuteScriptResult(spec.runspaceId, scriptExecutionResponse);
   }

   @Override
   public ExecuteScriptResult executeScript(ExecuteScriptSpec spec) {
      // Created up front so that the early return and both error branches still carry the script
      // name the caller sent.
      ExecuteScriptResult executionScriptResult = new ExecuteScriptResult();

      if (spec.script != null && spec.script.name != null) {
         executionScriptResult.name = spec.script.name;
      }

      try {
         // The check returns true or throws, so an unreachable host or missing address ends in the
         // generic catch below with status "error" and the localized message.
         if (!isExecutionHostAvailable()) {
            return executionScriptResult;
         }

         String clientId = _userSessionService.getUserSession().clientId;
         // The runspace is already logged into vCenter when prepareRunspace returns.
         String runspaceId = prepareRunspace(clientId, spec.runInNewRunspace);

         ScriptExecutionResponse scriptExecutionResponse = null;
         try {
            // A NotFound here means the cached runspace no longer exists on the host; dropping the
            // session's cache entry makes prepareRunspace create, cache and log in a fresh default
            // runspace.
            scriptExecutionResponse = runScript(spec, runspaceId);
         } catch (NotFound notFoundException) {
            // This means that we are trying to use a runspace that doesnt exist.
            // In this case we have to invalidate our cache and try again
            _runspaceIdPerSessionId.remove(clientId);

            // Retried once only; a second NotFound falls through to the generic catch and is
            // reported as status "error".
            runspaceId = prepareRunspace(clientId, spec.runInNewRunspace);
            scriptExecutionResponse = runScript(spec, runspaceId);
         }

         // Replaces the pre-built result, so name, status and times now come from the host's
         // response.
         executionScriptResult =
               buildExecuteScriptResult(runspaceId, scriptExecutionResponse);
      } catch (InternalServerError internalError) {
         // InternalServerError is caught before the general Exception so the host's error code is
         // turned into a localized message.
         executionScriptResult.status = INTERNAL_SERVER_ERROR;
         executionScriptResult.error =
               PowerActionsUtil.getLocalizedErrorMessageByCode(internalError);
         _logger.error(internalError);
      } catch (Exception exp) {
         _logger.error("Script execution failed.", exp);
         executionScriptResult.status = "error";
         executionScriptResult.error = exp.getLocalizedMessage();
      }

      return executionScriptResult;
   }

   @Override
   public void stopScriptExecution(String scriptId) {
      // Cancels through the scripts service, which holds persistent scripts.
      getClient().getScriptsService().cancel(scriptId);
   }

   @Override
   public ScriptExecutionResponse[] retrieveScriptsExecutions() {
      // The host's list is copied into an array; an empty list gives an empty array.
      return getClient().getScriptsService().list()
            .toArray(new ScriptExecutionResponse[0]);
   }

   @Override
   public ScriptExecutionStreams getScriptExecutionStreams(String scriptId) {
      return getClient().getScriptsService().getStreams(scriptId);
   }

   @Override
   public ScriptExecutionOutput getScriptExecutionOutput(String scriptId) {
      // Streams and text output are fetched in two separate host calls and merged into one result.
      return getPersistentScriptOutput(scriptId);
   }

   @Override
   public ScriptExecutionOutput getConsoleExecutionOutput(String scriptId) {
      String clientSessionId = _userSessionService.getUserSession().clientId;
      // Console scripts run in the session's default runspace; if none has been cached yet, a null
      // runspace id is passed to the host.
      String defaultRunspaceId =
            _runspaceIdPerSessionId.get(clientSessionId);

      return getNonPersistentScriptOutput(defaultRunspaceId, scriptId);
   }

   @Override
   public ArgumentScript getArgumentScript(ParamSpec spec) {
      ArgumentScript argumentScript = new ArgumentScript();

      // Simple-typed parameters get an empty ArgumentScript with neither a template nor a
      // transformation.
      if (ScriptParser.isSimpleTypeParameter(spec.type)) {
         // No need to evaluate the argument script
         // if this simple type parameter was passed
         return argumentScript;
      }
      // The template id is derived from the parameter type and is also used below to generate the
      // transformation.
      String argumentScriptTemplateId =
            PowerActionsUtil.getArgumentScriptTemplateIdByType(spec.type);

      // The template is fetched from the host only when the caller did not send one back, which
      // spares a round trip on repeated calls for the same parameter.
      if (spec.scriptTemplate == null) {
         String scriptTemplate = getClient()
               .getPowerCliArgumentsService()
               .get(argumentScriptTemplateId);
         argumentScript.scriptTemplate = scriptTemplate;
      } else {
         argumentScript.scriptTemplate = spec.scriptTemplate;
      }
      // If no param value was set, no transformation is available
      if (!ScriptParser.hasParamValueSet(spec.value)) {
         return argumentScript;
      }

      // Reached only for a non-simple parameter with a value, for example a VM picked in the UI.
      argumentScript.scriptTransformation =
            getScriptTransformation(argumentScriptTemplateId, spec);

      return argumentScript;
   }

   @Override
   public void destroyDefaultRunspace() {
      String clientSessionId = _userSessionService.getUserSession().clientId;
      // Resolves the current session's client id and reuses the per-session cleanup that
      // sessionEnded also calls.
      destroyDefaultRunspace(clientSessionId);
   }

   @Override
   public void destroyRunspace(String runspaceId) {
      // Delete failures are logged and swallowed, so cleanup callers always continue past this
      // step.
      try {
         getClient().getRunspacesService().delete(runspaceId);
      } catch (Exception exp) {
         _logger.error("Cannot delete runspace: " + runspaceId, exp);
      }
   }

   @Override
   public ExecutionHostDetails retrieveExecutionHostDetails() {
      ExecutionHostDetails hostDetails = new ExecutionHostDetails();
      // Starts as unavailable with the generic init error; only a host reply that includes a
      // version clears the error and marks the host available.
      hostDetails.hostIpAddress = _executionHostAddress;
      hostDetails.isAvailable = false;
      hostDetails.errorMessage =
            PowerActionsUtil.getLocalizedString("executionHost.error.initExecutionHostServices");

      try {
         if (!isExecutionHostAvailable()){
            return hostDetails;
         }

         About versionInfo = getClient().getVersionService().get();
         // A null About object or a null version keeps the default unavailable state and message.
         if (versionInfo != null && versionInfo.getVersion() != null) {
            hostDetails.hostName = versionInfo.getName();
            hostDetails.hostVersion = versionInfo.getVersion();
            hostDetails.isAvailable = true;
            hostDetails.errorMessage = null;
         }
      } catch (Exception ex) {
         _logger.error(ex);
         // The exception message replaces the default text, for example the missing-address
         // message thrown by the availability check.
         hostDetails.errorMessage = ex.getLocalizedMessage();
      }
      return hostDetails;
   }

   /**
    * This method is invoked when user session has ended
    * It should do some cleanup
    */
   @Override
   public void sessionEnded(String clientSessionId) {
      // Cleanup runs only when the feature is on and the provider reports this session as
      // authenticated with the host; otherwise nothing is touched.
      if (isPowerActionsFeatureEnabled() && _apiClientProvider.isAuthenticated(clientSessionId)) {
         // The runspace is released first, while the host login is still valid for the delete
         // call.
         destroyDefaultRunspace(clientSessionId);
         // Logout the client
         try {
            getClient().getSessionsService().logout();
         } catch (Exception e) {
            // Logout failures are ignored; the auth state is cleared below anyway
         }

         // Cleared whether or not logout succeeded, so the provider no longer treats this session
         // as authenticated.
         _apiClientProvider.clearAuthState(clientSessionId);
      }
      // else do nothing. H5 UI wasn't used to execute scripts
   }

   private void destroyDefaultRunspace(String clientSessionId) {
      // A null session id has no cache entry to clean up, so return early.
      if (clientSessionId == null) {
         return;
      }

      String runspaceId = _runspaceIdPerSessionId.get(clientSessionId);
      if (runspaceId != null) {
         // Cache entries are dropped before the remote delete; since destroyRunspace swallows
         // errors, a failed delete still leaves the session with no cached runspace, and the next
         // default-runspace request creates a new one.
         _runspaceIdPerSessionId.remove(clientSessionId);
         _vcLoggedRunspaces.remove(runspaceId);
         destroyRunspace(runspaceId);
      }
   }

   private ExecutionHostClient getClient() {
      // The provider is given the base URL and this class's class loader; whether a client is
      // reused between calls is decided there.
      return _apiClientProvider.getClient(
            String.format(_executionHostUrlTemplate, _executionHostAddress),
            this.getClass().getClassLoader());
   }

   /**
    * Returns true or throws; the null-address case is checked first, so no HTTP request is made
    * without an address.
    */
   private boolean isExecutionHostAvailable() throws Exception {
      // Check first do we have the executions host service network address
      if (_executionHostAddress == null) {
         throw new Exception(
               PowerActionsUtil.getLocalizedString("executionHost.error.noExecutionHostIp"));
      }
      // Check second is the host reachable
      RequestConfig.Builder requestBuilder = RequestConfig.custom();
      // Both limits are 10 seconds, so an unreachable address fails the probe after roughly that
      // long instead of hanging on connect.
      requestBuilder.setConnectTimeout(HOST_CONNECTION_TIMEOUT);
      requestBuilder.setConnectionRequestTimeout(HOST_CONNECTION_TIMEOUT);

      HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();
      httpClientBuilder.setDefaultRequestConfig(requestBuilder.build());

      HttpGet httpGet = new HttpGet(String.format(_executionHostUrlTemplate,
            _executionHostAddress) + ABOUT_INFO_API_ENDPOINT);

      httpGet.addHeader("Content-Type", "application/json");

      // A new HTTP client is built for every probe and closed in the finally block even when
      // execute throws.
      CloseableHttpClient client = httpClientBuilder.build();

      HttpResponse response;
      try {
         response = client.execute(httpGet);
      } finally {
         client.close();
      }

      // Any status other than 200, for example 401 or 503, is treated as an unavailable host and
      // raises the localized init error.
      if (response == null || response.getStatusLine().getStatusCode() != 200) {
         throw new Exception(
               PowerActionsUtil.getLocalizedString("executionHost.error.initExecutionHostServices"));
      }

      return true;
   }

   private String prepareRunspace(String clientId, boolean newRunspace)
         throws Exception {
      // Get the runspace id
      String runspaceId = getRunspaceId(clientId, newRunspace);

      // If runspace has not logged on to any VC, do it
      if (!_vcLoggedRunspaces.contains(runspaceId)) {
         // Each runspace not yet recorded is logged in here: every freshly created runspace and a
         // default runspace on first use.
         loginAllVcenterServers(runspaceId);

         // Only default runspaces are recorded; a runspace made for runInNewRunspace is not cached
         // in the session map, so its id is not added to the set.
         if (!newRunspace) {
            // We need to make sure we login the VC only
            // once in each client runspace
            _vcLoggedRunspaces.add(runspaceId);
         }
      }

      return runspaceId;
   }

   private String getRunspaceId(String clientId, boolean newRunspace)
         throws Exception {
      // The id is resolved either from a fresh runspace or from the session's default runspace,
      // depending on newRunspace.
      String runspaceId = null;

      if (newRunspace) {
         // For each new runspace we login to the target VC servers
         runspaceId = createNewRunspace();
      } else {
         runspaceId = getDefaultRunspaceForClient(clientId);
      }

      // A null id, from an empty create response, becomes the localized runspace error.
      if (runspaceId == null) {
         throw new Exception(
               PowerActionsUtil.getLocalizedString("executionHost.error.powerCliRunspace"));
      }

      return runspaceId;
   }

   /**
    * Gets the current default runspace for the session
    * @param clientId client session id
    * @return runspaceId
    * @throws Exception
    */
   private String getDefaultRunspaceForClient(String clientId)
         throws Exception {

      // Fast path: a runspace already cached for the session is returned with no host call.
      String runspaceId = _runspaceIdPerSessionId.get(clientId);

      if (runspaceId == null) {
         runspaceId = createNewRunspace();

         if (runspaceId == null) {
            return null;
         }

         // Two concurrent requests for the same session may both create a runspace; putIfAbsent
         // keeps only the first one stored, and the loser deletes its own runspace and adopts the
         // stored one, so each session ends with a single default runspace.
         String existingRunspaceId =
               _runspaceIdPerSessionId.putIfAbsent(clientId, runspaceId);
         if (existingRunspaceId != null) {
            destroyRunspace(runspaceId);
            runspaceId = existingRunspaceId;
         }
      }

      return runspaceId;
   }

   private String createNewRunspace() throws Exception {
      RunspaceResponse runspaceResponse =
            getClient().getRunspacesService().create();
      // A null response yields a null id, which getRunspaceId turns into an exception.
      return (runspaceResponse != null) ? runspaceResponse.getId() : null;
   }

   private void loginAllVcenterServers(String runspaceId) throws Exception {
      // The certificate setting is applied first so it is already in effect in the runspace when
      // the vCenter login script runs in it.
      executeIgnoreCertificateScript(runspaceId);
      executeVcLoginScript(runspaceId);
   }

   private ScriptExecutionResponse executeIgnoreCertificateScript(
         String runspaceId) throws Exception {
      // Always use session scope for ignore certificate PowerCli configuration
      String certificatePatchCommand =
            "Set-PowerCLIConfiguration -InvalidCertificateAction Ignore -Scope Session -Confirm:$false";

      // The command has no parameters, so no transformations are requested.
      RunspaceScriptExecutionRequest scriptRequest =
            createNonPersistentScriptRequestSpec(certificatePatchCommand, null);

      ScriptExecutionResponse response =
            executeNonPersistentScriptRequest(runspaceId, scriptRequest);

      // The start response is used only for its script id; the final state comes from polling.
      response = waitNonPersistentExecutionToComplete(runspaceId, response.getId());

      // Only the state "error" raises; any other finished state is returned to the caller.
      if (response != null && "error".equals(response.getState())) {
         throw new Exception("Set-PowerCLIConfiguration operation failed: "
               + response.getReason());
      }

      return response;
   }

   /*
    * Execute the script to connect the runspace to the VC servers
    * using the current user's SAML bearer token and waits for it to complete.
    */
   private ScriptExecutionResponse executeVcLoginScript(String runspaceId)
         throws Exception {

      // The request carries the runspace id, the server connection info and the user's SAML token.
      VCLoginScriptExecutionRequest loginRequestSpec =
            createLoginRequestSpec(runspaceId);

      ScriptExecutionResponse vcLoginResult =
            getClient().getPowerCliVcLoginService().vcLogin(loginRequestSpec);

      // The login is started through a login service but is polled through the persistent scripts
      // service by its script id.
      ScriptExecutionResponse response =
            waitPersistentExecutionToComplete(vcLoginResult.getId());

      // A failed login aborts runspace preparation, so the user script is not started in a
      // runspace that lacks a vCenter connection.
      if (response != null && "error".equals(response.getState())) {
         throw new Exception("VC Login operation failed: "
               + response.getReason());
      }

      return response;
   }

   private String getScriptTransformation(String argumentScriptTemplateId,
         ParamSpec paramSpec) {
      // Each inner list becomes one host generate call, and the generated scripts are concatenated
      // in order.
      List<List<ArgumentScriptParametersList>> transformationSpecs =
            new ArrayList<>();

      // Dates may produce several transformations, one per value; every other non-simple type
      // produces exactly one.
      if (ScriptParser.isDateParameter(paramSpec.type)) {
         transformationSpecs = buildDateTimeTransformationSpec(paramSpec);
      } else {
         transformationSpecs.add(buildVcObjectTransformationSpec(paramSpec));
      }

      StringBuilder scriptTransformation = new StringBuilder();
      for (List<ArgumentScriptParametersList> spec : transformationSpecs) {
         String generatedTransformation =
               generateScriptTransformation(argumentScriptTemplateId, spec);
         scriptTransformation.append(generatedTransformation);
         // With more than one spec, every piece, including the last, is followed by a newline; for
         // two dates t1 and t2 the result is "t1\nt2\n", while a single spec adds no newline.
         if (transformationSpecs.size() > 1) {
            scriptTransformation.append("\n");
         }
      }

      return scriptTransformation.toString();
   }

   /**
    * Generate a script transformation for provided argument script params list
    * @param argumentScriptTemplateId
    * @param argScriptParamsLists
    * @return
    */
   private String generateScriptTransformation(
         String argumentScriptTemplateId,
         List<ArgumentScriptParametersList> argScriptParamsLists) {
      String scriptTransformation = "";

      try {

         // The host builds the script from the template id and the argument lists.
         scriptTransformation =
               getClient().getPowerCliArgumentsService().generate(
                     argumentScriptTemplateId, argScriptParamsLists);
      } catch (Exception ex) {
         _logger.error("Cannot generate a script params transformation:", ex);
         // Wrapped as an unchecked exception; when this happens during executeScript, the generic
         // catch reports status "error" with this message.
         throw new RuntimeException(
               "Cannot generate a script params transformation", ex);
      }
      return scriptTransformation;
   }

   /**
    * Build transformation specs for a datetime parameter.
    * An array parameter value is split into single values and
    * each value gets its own datetime object transformation.
    * @param spec
    * @return
    */
   private List<List<ArgumentScriptParametersList>> buildDateTimeTransformationSpec(ParamSpec spec) {
      List<List<ArgumentScriptParametersList>> specsList = new ArrayList<>();

      // Non-date types yield an empty list, which makes getScriptTransformation return an empty
      // string.
      if (ScriptParser.isDateParameter(spec.type)) {

         List<String> dateParamsArray = new ArrayList<>();
         // Only the first value element is used
         if (ArrayUtils.isNotEmpty(spec.value)) {
            String dateParamValue = spec.value[0];

            // For an array parameter the single string is split into separate values by
            // ScriptParser; otherwise it is used as one value.
            if (spec.isArray) {
               dateParamsArray =
                     Arrays.asList(ScriptParser.splitParamValues(dateParamValue));
            } else {
               dateParamsArray.add(dateParamValue);
            }
         }

         // Each date gets its own spec: one parameter list with one "value" argument holding one
         // date, so two dates mean two generate calls.
         for (String paramValue : dateParamsArray) {
            ArgumentScriptParameter valueArgument =
                  ScriptParser.buildArgumentScriptParameter(DATE_ARGUMENT_NAME,
                        Arrays.asList(paramValue));

            List<ArgumentScriptParameter> transformationArguments =
                  Collections.singletonList(valueArgument);

            ArgumentScriptParametersList dateScriptParamsList =
                  new ArgumentScriptParametersList();
            dateScriptParamsList.setParameters(transformationArguments);
            List<ArgumentScriptParametersList> argScriptParamsLists =
                  Collections.singletonList(dateScriptParamsList);

            specsList.add(argScriptParamsLists);
         }
      }

      return specsList;
   }

   private List<ArgumentScriptParametersList> buildVcObjectTransformationSpec(ParamSpec spec) {

      ArrayList<ArgumentScriptParametersList> argScriptParamsLists =
            new ArrayList<ArgumentScriptParametersList>();

      // Object ids are grouped by the server guid they belong to, so ids from two vCenter servers
      // produce two parameter lists in a single spec.
      Map<String, Set<String>> objectIdsByServerGuid =
            ScriptParser.buildServerGuidToObjectIdsMap(spec.value);

      for (Map.Entry<String, Set<String>> entry : objectIdsByServerGuid.entrySet()) {
         ArrayList<ArgumentScriptParameter> argScriptParameters = new ArrayList<ArgumentScriptParameter>();
         ArgumentScriptParametersList argScriptParamsList =
               new ArgumentScriptParametersList();

         ArgumentScriptParameter serverGuidArgumentParameter =
               ScriptParser.buildArgumentScriptParameter(
                     SERVER_GUID_ARGUMENT_NAME, Arrays.asList(entry.getKey()));

         ArgumentScriptParameter idArgumentParameter =
               ScriptParser.buildArgumentScriptParameter(ID_ARGUMENT_NAME,
                     new ArrayList<String>(entry.getValue()));

         // Each list holds the ids argument first and then the server guid argument.
         argScriptParameters.add(idArgumentParameter);
         argScriptParameters.add(serverGuidArgumentParameter);
         argScriptParamsList.setParameters(argScriptParameters);
         argScriptParamsLists.add(argScriptParamsList);
      }

      return argScriptParamsLists;
   }

   /**
    * Generates the missing script transformations for non-simple
    * parameters that have a value set.
    */
   private void getScriptTransformationsIfNeeded(List<ParamSpec> paramSpecs) {
      // Null params leave nothing to fill in.
      if (paramSpecs == null) {
         return;
      }

      for (ParamSpec paramSpec : paramSpecs) {
         // Only non-simple parameters that have a value and no transformation yet are filled in,
         // so a transformation already supplied, for example one returned by getArgumentScript,
         // skips the host call.
         if (!ScriptParser.isSimpleTypeParameter(paramSpec.type)
               && ScriptParser.hasParamValueSet(paramSpec.value)
               && StringUtils.isEmpty(paramSpec.scriptTransformation)) {
            String argumentScriptTemplateId =
                  PowerActionsUtil.getArgumentScriptTemplateIdByType(paramSpec.type);
            // The caller's ParamSpec objects are modified in place before the script parameters
            // are built from them.
            paramSpec.scriptTransformation =
                  getScriptTransformation(argumentScriptTemplateId, paramSpec);
         }
      }
   }

   private ScriptExecutionResponse runScript(ExecuteScriptSpec spec, String runspaceId) {
      // Persistent scripts are started through the scripts service with the runspace id inside the
      // request; non-persistent ones are started through the runspace script service with the
      // runspace id passed separately.
      if (spec.isPersistent) {
         ScriptExecutionRequest scriptExecutionRequest =
               createPersistentScriptRequestSpec(runspaceId,
                     spec.script);
         return executePersistentScriptRequest(scriptExecutionRequest);
      } else {
         RunspaceScriptExecutionRequest runspaceScriptExecutionRequest =
               createNonPersistentScriptRequestSpec(spec.script);

         return executeNonPersistentScriptRequest(runspaceId, runspaceScriptExecutionRequest);
      }
   }

   private ScriptExecutionResponse executePersistentScriptRequest(
         ScriptExecutionRequest scriptRequest) {

      // Returns the host's initial response; the script may still be running.
      return getClient().getScriptsService().start(scriptRequest);
   }

   private ScriptExecutionResponse executeNonPersistentScriptRequest(
         String runspaceId,
         RunspaceScriptExecutionRequest scriptRequest) {
      return getClient().getRunspaceScriptService().start(runspaceId,
            scriptRequest);
   }

   private ScriptExecutionResponse waitNonPersistentExecutionToComplete(
         String runspaceId, String scriptId) throws Exception {
      ScriptExecutionResponse response = null;
      do {
         // Sleeps 500 ms before every poll, including the first, so a wait takes at least 500 ms
         // and returns only once the state is no longer "running".
         Thread.sleep(500);
         response = getClient().getRunspaceScriptService().get(runspaceId, scriptId);

      // Check if scriptId is id of script which is currently running. If it is
      // we will check this script status again after 500ms.
      } while ("running".equals(response.getState()));

      return response;
   }

   private ScriptExecutionResponse waitPersistentExecutionToComplete(String scriptId)
         throws Exception {
      ScriptExecutionResponse response = null;
      do {
         // Same polling as the non-persistent wait, but against the scripts service by script id
         // only.
         Thread.sleep(500);
         response = getClient().getScriptsService().get(scriptId);

      // Check if scriptId is id of script which is currently running. If it is
      // we will check this script status again after 500ms.
      } while ("running".equals(response.getState()));

      return response;
   }

   private ScriptExecutionOutput getPersistentScriptOutput(String scriptId) {
      // Streams and output are fetched in separate calls, so they can reflect slightly different
      // moments while the script is still running.
      ScriptExecutionStreams streams = getClient().getScriptsService().getStreams(scriptId);
      ScriptExecutionOutput scriptExecutionOutput = new ScriptExecutionOutput();
      scriptExecutionOutput.streamMessages = getScriptExecutionStreamsMessages(streams);

      List<String> scriptOutput = getClient().getScriptsService().getOutput(scriptId);
      // Output chunks are joined with no separator, for example ["a", "b\n"] becomes "ab\n".
      scriptExecutionOutput.output = StringUtils.join(scriptOutput, StringUtils.EMPTY);

      return scriptExecutionOutput;
   }

   private ScriptExecutionOutput getNonPersistentScriptOutput(String runspaceId, String scriptId) {
      ScriptExecutionStreams streams = getClient().getRunspaceScriptService().getStreams(runspaceId, scriptId);
      ScriptExecutionOutput scriptExecutionOutput = new ScriptExecutionOutput();
      scriptExecutionOutput.streamMessages = getScriptExecutionStreamsMessages(streams);

      List<String> scriptOutput = getClient().getRunspaceScriptService().getOutput(runspaceId, scriptId);
      // Same join as for persistent output, for example ["x", "y"] becomes "xy".
      scriptExecutionOutput.output = StringUtils.join(scriptOutput, StringUtils.EMPTY);

      return scriptExecutionOutput;
   }

   /**
    * Orders records by time, with a null record placed before a non-null one.
    */
   private class ScriptExecutionStreamRecordByDateComparator implements
         Comparator<StreamRecord> {
      @Override
      public int compare(StreamRecord record1, StreamRecord record2) {
         // When both records are null, -1 is returned as well.
         if (record1 == null) {
            return -1;
         } else if (record2 == null) {
            return 1;
         }
         // Relies on each non-null record having a non-null time.
         return record1.getTime().compareTo(record2.getTime());
      }
   }

   private List<StreamMessage> getScriptExecutionStreamsMessages(ScriptExecutionStreams streams){
      List<StreamRecord> records = new ArrayList<>();

      // All four streams are merged into one list before sorting; a null stream is skipped.
      List<StreamRecord> errorStreams = streams.getError();
      if (errorStreams != null) {
         records.addAll(errorStreams);
      }

      List<StreamRecord> warningStreams = streams.getWarning();
      if (warningStreams != null) {
         records.addAll(warningStreams);
      }

      List<StreamRecord> informationStreams = streams.getInformation();
      if (informationStreams != null) {
         records.addAll(informationStreams);
      }

      List<StreamRecord> verboseStreams = streams.getVerbose();
      if (verboseStreams != null) {
         records.addAll(verboseStreams);
      }

      // List.sort is stable, so records with equal times keep the order error, warning,
      // information, verbose.
      records.sort(new ScriptExecutionStreamRecordByDateComparator());

      List<StreamMessage> result = new ArrayList<>();

      for (StreamRecord record : records) {
         StreamMessage streamMessage = new StreamMessage();
         streamMessage.message = record.getMessage();
         // The type is found by membership, which uses equals; a record present in both the error
         // and warning lists is labeled "error", and information and verbose records are both
         // labeled "info".
         if (errorStreams != null && errorStreams.contains(record)) {
            streamMessage.type = "error";
         } else if (warningStreams != null && warningStreams.contains(record)) {
            streamMessage.type = "warning";
         } else {
            streamMessage.type = "info";
         }
         result.add(streamMessage);
      }

      return result;
   }

   private ExecuteScriptResult buildExecuteScriptResult(String runspaceId, ScriptExecutionResponse response){
      ExecuteScriptResult executionScriptResult = new ExecuteScriptResult();

      // The runspace id comes from the caller, because the returned script response is not read
      // for it here.
      executionScriptResult.runspaceId = runspaceId;
      executionScriptResult.id = response.getId();
      executionScriptResult.name = response.getName();
      executionScriptResult.status = response.getState();
      executionScriptResult.error = response.getReason();
      executionScriptResult.startTime = response.getStartTime();
      executionScriptResult.endTime = response.getEndTime();

      return executionScriptResult;
   }

   /**
    * Generate VC Login spec request using the current user session's
    * server connection info and SAML bearer token.
    * @param runspaceId runspace id
    * @return
    * @throws Exception
    */
   private VCLoginScriptExecutionRequest createLoginRequestSpec(String runspaceId)
         throws Exception {
      VCLoginScriptExecutionRequest loginRequestSpec =
            new VCLoginScriptExecutionRequest();
      // The runspace id tells the login service which runspace to connect to vCenter.
      loginRequestSpec.setRunspaceId(runspaceId);

      // Connection info is copied from the current user session into the request.
      PowerActionsUtil.populateServerConnectionInfo(loginRequestSpec, _userSessionService);
      SamlToken token = PowerActionsUtil.getUserBearerToken(_ssoService, _userSessionService.getUserSession());
      // The bearer token is sent as its XML form.
      loginRequestSpec.setSamlToken(token.toXml());

      return loginRequestSpec;
   }

   private ScriptExecutionRequest createPersistentScriptRequestSpec(
         String runspaceId,
         String name,
         String script,
         List<ParamSpec> params){
      ScriptExecutionRequest scriptRequestSpec = new ScriptExecutionRequest();

      scriptRequestSpec.setRunspaceId(runspaceId);
      scriptRequestSpec.setScript(script);
      scriptRequestSpec.setName(name);
      // With null params the request carries no script parameters and no transformations are
      // generated.
      if (params != null){
         getScriptTransformationsIfNeeded(params);
         scriptRequestSpec.setScriptParameters(ScriptParser.buildScriptParameters(params));
      }
      // Every persistent request asks for text output objects.
      scriptRequestSpec.setOutputObjectsFormat(SCRIPT_OBJECT_FORMAT);

      return scriptRequestSpec;
   }

   private ScriptExecutionRequest createPersistentScriptRequestSpec(
         String runspaceId, ScriptContent content) {
      // Unpacks ScriptContent; its name is kept only for persistent scripts.
      return createPersistentScriptRequestSpec(runspaceId, content.name,
            content.body, content.params);
   }

   private RunspaceScriptExecutionRequest createNonPersistentScriptRequestSpec(
         ScriptContent scriptContent) {
      // The script name is not passed on, because the non-persistent request does not set one.
      return createNonPersistentScriptRequestSpec(scriptContent.body,
            scriptContent.params);
   }

   private RunspaceScriptExecutionRequest createNonPersistentScriptRequestSpec(
         String script, List<ParamSpec> params) {
      RunspaceScriptExecutionRequest scriptRequestSpec =
            new RunspaceScriptExecutionRequest();

      scriptRequestSpec.setScript(script);
      // Same parameter handling as the persistent builder: missing transformations are filled in
      // before parameters are built.
      if (params != null) {
         getScriptTransformationsIfNeeded(params);
         scriptRequestSpec.setScriptParameters(ScriptParser
               .buildScriptParameters(params));
      }
      scriptRequestSpec.setOutputObjectsFormat(SCRIPT_OBJECT_FORMAT);

      return scriptRequestSpec;
   }

   private boolean isPowerActionsFeatureEnabled() {
      // Gates the session-end cleanup on the power actions feature flag.
      return _featureStateService.isEnabled(Feature.h5uiPowerActions);
   }
}
