package com.vmware.vsphere.client.h5.poweractions.utils;

import com.vmware.ses.model.ArgumentScriptParameter;
import com.vmware.ses.model.ScriptParameterBoolean;
import com.vmware.ses.model.ScriptParameterString;
import com.vmware.ses.model.ScriptParameterStringArray;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.h5.poweractions.specs.ParamSpec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Parses PowerShell param() blocks into ParamSpec objects and turns ParamSpecs into SES script
 * parameter structures.
 */
public class ScriptParser {
   private static final Log _logger = LogFactory.getLog(ScriptParser.class);

   private static final String START_PARAM_SECTION = "param(";
   private static final String START_PARAM_TAG = "[parameter(";
   private static final String END_PARAM_TAG = ")]";
   private static final String IS_MANDATORY_TAG = "mandatory=$true";
   private static final String COMMA_SEPARATOR = ",";
   private static final String VAPI_PREFIX = "urn:vapi:";

   /**
    * Set members are lowercase, so every lookup lowercases the type first.
    */
   public static final Set<String> numberPowerCliTypes =
         new HashSet<String>(
               Arrays.asList(
                     "double",
                     "system.double",
                     "float",
                     "single",
                     "system.single",
                     "decimal",
                     "system.decimal")
         );

   public static final Set<String> integerPowerCliTypes =
         new HashSet<String>(
               Arrays.asList(
                     "int",
                     "system.int32",
                     "long",
                     "system.int64")
         );

   public static final Set<String> booleanPowerCliTypes =
         new HashSet<String>(
               Arrays.asList(
                     "bool",
                     "system.boolean",
                     "switch",
                     "?")
         );

   public static final Set<String> stringPowerCliTypes =
         new HashSet<String>(
               Arrays.asList(
                     "string",
                     "system.string",
                     "char",
                     "system.char")
         );

   public static final Set<String> datePowerCliTypes =
         new HashSet<String>(
               Arrays.asList(
                     "datetime",
                     "system.datetime")
         );

   /**
    * extract script parameter collection;
    * The script should follow powercli convention for parameters, i.e.
    * [parameter()]$ParamName and param() { } blocks
    *
    * Example for simple parameters tags.
    * param(
    * [string[]]$stringArrayParam = @("this", "is", "a", "sample", "value")
    * [bool]$isDebugLogging = $true,
    * [ValidateSet('Item1', 'Item2', 'Item3'] $ParamName = 'Item1'
    * [System.Int64] $bytesEquivalent = 2048)
    *
    * Example for complex parameters tags.
    * param(
    *     [Parameter(Mandatory=$true, Position=0]
    *         $scriptText)
    * @param scriptContent
    * @return
    */
   public static List<ParamSpec> extractScriptParams(String scriptContent) {
      // Never throws: a parse exception is logged and the parameters collected so far are
      // returned.
      List<ParamSpec> params = new ArrayList<ParamSpec>();
      try {
         if (StringUtils.isEmpty(scriptContent)) {
            return params;
         }
         // remove \r \n \t and spaces from the script, but those inside a quoted string of one line
         String trimmedScriptContent =
               scriptContent.replaceAll("(\"[^\"\\n]*\"|'[^'\\n]*')|\\s+", "$1");
         // find param section start
         String paramSection = extractParamSection(trimmedScriptContent);
         if (StringUtils.isEmpty(paramSection)) {
            return params;
         }
         List<String> parameterTags = findAllParameterTags(paramSection);
         // now replace all commas from the parameter tags in order to can split by comma row parameters
         // declaration...
         for (String paramTag : parameterTags) {
            // Commas inside [Parameter(...)] tags become spaces so the split below separates only
            // parameter declarations.
            paramSection = paramSection.replace(paramTag, paramTag.replaceAll(",", " "));
         }
         // split only on commas that are not inside parentheses, e.g. @("a", "b") or ValidateSet('a', 'b')
         String[] rowParams = paramSection.split(COMMA_SEPARATOR + "(?![^(]*\\))");
         // Ids are 1-based split positions; a skipped empty row still consumes its id.
         int id = 1;
         for (String rowParam : rowParams) {
            ParamSpec paramSpec = createParamSpec(rowParam, id++);
            if (paramSpec != null) {
               params.add(paramSpec);
            }
         }
      } catch (Exception exp) {
         _logger.error("Error while parsing the script parameters.", exp);
      }
      return params;
   }

   private static String extractParamSection(String script) {
      // Case-insensitive search for the first "param(" anywhere in the script.
      int startParamSectionIndex = script.toLowerCase().indexOf(START_PARAM_SECTION);
      if (startParamSectionIndex == -1) {
         return "";
      }
      script  = script.substring(startParamSectionIndex + START_PARAM_SECTION.length());
      // find first ")" after parameters section (param() block) or script would not work
      // in case if after the param (...) follows something else without being on new line
      // ex. param (...)p
      int endParamSectionIndex = findEndParamSectionIndex(script);
      if (endParamSectionIndex == -1) {
         return "";
      }
      String paramSection = script.substring(0, endParamSectionIndex);
      if (paramSection == null) {
         return "";
      }
      return paramSection.trim();
   }

   /**
    * rowParam must contain '$' before any '='. Otherwise nameValueSplit[1] throws
    * ArrayIndexOutOfBoundsException, which only extractScriptParams catches.
    */
   public static ParamSpec createParamSpec(String rowParam, Integer id) {
      if (StringUtils.isEmpty(rowParam)) {
         return null;
      }
      ParamSpec param = new ParamSpec();
      param.id = id.toString();
      List<String> paramsDefinitions = findAllParameterTags(rowParam);
      int numberParamsDefinitions = paramsDefinitions.size();
      if (numberParamsDefinitions > 0) {
         String firstParamDefinition = paramsDefinitions.get(0);
         // check if parameter is mandatory
         param.isMandatory = firstParamDefinition.toLowerCase().contains(IS_MANDATORY_TAG);
      }
      // remove the parameter tag declarations
      for (String paramItem : paramsDefinitions) {
         rowParam = rowParam.replace(paramItem, "");
      }

      // A type exists only when a bracket is directly followed by the variable, e.g. "[int]$x",
      // which whitespace removal guarantees.
      boolean hasType = rowParam.contains("[") && rowParam.contains("]$");
      // find parameter type. e.g. param [string[]] $paramName
      param.type = "";
      if (hasType) {
         // E.g. "[string[]]$names" gives type definition "[string[]]", found type "string[]",
         // isArray true, type "string".
         String[] splitRow = rowParam.split("\\$");
         String paramTypeDefinition = splitRow[0].trim();
         String paramType = findParamType(paramTypeDefinition);
         param.isArray = paramType.contains("[]");
         paramType = paramType.replace("[]", "");
         param.type = paramType;
      }
      String paramDefaultValue = null;
      // Only the text between the first and second '=' is kept as the default.
      String[] paramSplit = rowParam.split("=");
      if (paramSplit.length > 1) {
         paramDefaultValue = paramSplit[1].trim();
      }
      String[] nameValueSplit = paramSplit[0].split("\\$");
      String paramName = nameValueSplit[1].trim();
      param.name = paramName;
      if (!StringUtils.isEmpty(paramDefaultValue)) {
         if (booleanPowerCliTypes.contains(param.type.toLowerCase())) {
            if (param.isArray) {
               // Boolean arrays keep the raw default as a transformation script instead of a
               // value.
               param.scriptTransformation = paramDefaultValue;
            } else {
               // E.g. "$True" becomes "true", "1" becomes "true", "$null" becomes "false".
               paramDefaultValue =  paramDefaultValue.toLowerCase().replaceAll("\\$", "")
                                                                   .replaceAll("1", "true")
                                                                   .replaceAll("0", "false")
                                                                   .replaceAll("null", "false");
               param.value = new String[] {paramDefaultValue};
            }
         } else {
            // replace " and ' characters of the string parameters
            param.value = new String[] {paramDefaultValue.replaceAll("\"", "").replaceAll("'", "")};
         }
      }
      return param;
   }

   /**
    * Invalid specs are skipped silently. Boolean arrays go out as one string, other arrays as a
    * string array, and numbers as strings.
    */
   public static List<Structure> buildScriptParameters(List<ParamSpec> params) {
      List<Structure> parameters = new ArrayList<>();
      if (params == null) {
         return parameters;
      }
      for (ParamSpec paramSpec : params) {
         if (isParamInvalid(paramSpec)) {
            continue;
         }
         String paramType = paramSpec.type.toLowerCase();
         if (booleanPowerCliTypes.contains(paramType)) {
            parameters
                  .add(paramSpec.isArray ? buildStringParameter(paramSpec)
                        : buildBooleanParameter(paramSpec));
         } else {
            parameters.add(paramSpec.isArray ?
                  buildStringArrayParameter(paramSpec)
                  : buildStringParameter(paramSpec));
         }
      }
      return parameters;
   }

   /**
    * A valid spec needs a type, a name, and either a non-blank value or a transformation script.
    */
   private static boolean isParamInvalid(ParamSpec paramSpec) {
      return paramSpec == null || StringUtils.isEmpty(paramSpec.type)
            || StringUtils.isEmpty(paramSpec.name)
            || (!hasParamValueSet(paramSpec.value) && StringUtils.isEmpty(paramSpec.scriptTransformation));
   }

   /**
    * Builds map of ids of objects grouped by the server GUID of the server instance they reside in .
    * @param objectIds
    * @return
    */
   public static Map<String, Set<String>> buildServerGuidToObjectIdsMap(String[] objectIds) {
      // Groups ids by server GUID; duplicates collapse in the set. E.g. "urn:vapi:T:vm-26:g1" maps
      // g1 to {vm-26}.
      Map<String, Set<String>> objectIdsByServerGuid = new HashMap<String, Set<String>>();
      if (ArrayUtils.isEmpty(objectIds)) {
         return objectIdsByServerGuid;
      }
      for (String objectId : objectIds) {
         if (objectId == null) {
            // ignore invalid ids.
            continue;
         }
         String[] objectParts = objectId.split(":");

         // if id parts are not 5 then id is invalid and no need of continue processing.
         if (objectParts.length != 5) {
            continue;
         }

         String idPart;
         String serverGuidPart;
         // if object id contains vapi prefix it is vapi URI
         if (objectId.contains(VAPI_PREFIX)) {
            // if it is vapi URI then id part is the fourth part and server guid is the last one
            idPart = objectParts[3];
            serverGuidPart = objectParts[4];
         } else {
            ManagedObjectReference moRef = ManagedObjectUtil.stringToMoref(objectId);
            if (moRef == null) {
               continue;
            }
            // first part of MoRef is type second is its value
            idPart = moRef.getType() + "-" +  moRef.getValue();
            serverGuidPart = moRef.getServerGuid();
         }

         Set<String> ids = objectIdsByServerGuid.get(serverGuidPart);
         if (ids == null) {
            ids = new HashSet<String>();
            ids.add(idPart);
            objectIdsByServerGuid.put(serverGuidPart, ids);
         } else {
            ids.add(idPart);
         }
      }
      return objectIdsByServerGuid;
   }

   /**
    * Date types are not simple; they are checked separately by isDateParameter.
    */
   public static boolean isSimpleTypeParameter(String type) {
      if (StringUtils.isEmpty(type)) {
         return false;
      }
      type = type.toLowerCase();
      return numberPowerCliTypes.contains(type) || integerPowerCliTypes.contains(type)
            || booleanPowerCliTypes.contains(type) || stringPowerCliTypes.contains(type);
   }

   /**
    * Check if a script parameter is a date parameter
    * @param type
    * @return
    */
   public static boolean isDateParameter(String type) {
      if (StringUtils.isEmpty(type)) {
         return false;
      }
      type = type.toLowerCase();
      return datePowerCliTypes.contains(type);
   }

   public static ArgumentScriptParameter buildArgumentScriptParameter(String name, List<String> values) {
      ArgumentScriptParameter serverArgumentParameter = new ArgumentScriptParameter();
      serverArgumentParameter.setName(name);

      serverArgumentParameter.setValue(values);

      return serverArgumentParameter;
   }

   /**
    * Split parameter value to individual parameter values
    * @param paramValue
    * @return
    */
   public static String[] splitParamValues(String paramValue) {
      if (StringUtils.isEmpty(paramValue)) {
         return new String[0];
      }
      // Newlines and tabs act as separators; entries are trimmed and blanks dropped, e.g. "a,
      // b\n\nc," gives [a, b, c].
      paramValue = paramValue.replaceAll("[\\n\\t\\r]", ",");
      String[] values = paramValue.split(COMMA_SEPARATOR);
      ArrayList<String> validParamValues = new ArrayList<String>();
      for (String value : values) {
         if (!StringUtils.isEmpty(value.trim())) {
            validParamValues.add(value.trim());
         }
      }
      return validParamValues.toArray(new String[validParamValues.size()]);
   }

   /**
    * True if any entry is non-blank; null entries are skipped rather than failing.
    */
   public static boolean hasParamValueSet(String[] paramValues) {
      if (ArrayUtils.isEmpty(paramValues)) {
         return false;
      }
      for (String paramValue : paramValues) {
         if (paramValue != null && !StringUtils.isEmpty(paramValue.trim())) {
            return true;
         }
      }
      return false;
   }

   private static ScriptParameterBoolean buildBooleanParameter(ParamSpec paramSpec) {
      ScriptParameterBoolean scriptParameterBoolean = new ScriptParameterBoolean();
      scriptParameterBoolean.setName(paramSpec.name);
      if (!StringUtils.isEmpty(paramSpec.scriptTransformation)) {
         scriptParameterBoolean.setScript(paramSpec.scriptTransformation);
      } else {
         // Boolean.valueOf yields true only for "true" in any case; anything else, including null,
         // is false.
         scriptParameterBoolean.setValue(Boolean.valueOf(paramSpec.value[0]));
      }

      return scriptParameterBoolean;
   }

   private static ScriptParameterString buildStringParameter(ParamSpec paramSpec) {
      ScriptParameterString scriptParameterString = new ScriptParameterString();
      scriptParameterString.setName(paramSpec.name);
      if (!StringUtils.isEmpty(paramSpec.scriptTransformation)) {
         scriptParameterString.setScript(paramSpec.scriptTransformation);
      } else {
         scriptParameterString.setValue(paramSpec.value[0]);
      }
      return scriptParameterString;
   }

   private static ScriptParameterStringArray buildStringArrayParameter(ParamSpec paramSpec) {
      ScriptParameterStringArray scriptParameterStringArray = new ScriptParameterStringArray();
      scriptParameterStringArray.setName(paramSpec.name);

      if (!StringUtils.isEmpty(paramSpec.scriptTransformation)) {
         scriptParameterStringArray.setScript(paramSpec.scriptTransformation);
      } else {
         // Only value[0] is split; further array entries are ignored.
         String[] values = splitParamValues(paramSpec.value[0]);
         scriptParameterStringArray.setValue(Arrays.asList(values));
      }
      return scriptParameterStringArray;
   }

   /**
    * Finds matched pattern index in given string
    * @param p matched pattern
    * @param s string to be search in
    * @return the start index of matched pattern , -1 in case of not found matched pattern
    */
   private static int indexOf(Pattern p, String s) {
      Matcher m = p.matcher(s);
      return m.find() ? m.start() : -1;
   }

   private static int findEndParamSectionIndex(String trimmedScriptContent) {
      // 1. find first ")" after parameters section (param() block) or section will be skipped
      // in case if after the param (...) follows something else without being on new line
      // ex. param (...)p
      // 2. skip ")" that closes a nested "("
      // ex. param([string[]]$globalParams = @("value1", "value2"))
      int depth = 0;
      for (int i = 0; i < trimmedScriptContent.length(); i++) {
         char c = trimmedScriptContent.charAt(i);
         if (c == '(') {
            depth++;
         } else if (c == ')' && depth-- == 0) {
            return i;
         }
      }
      return -1;
   }

   private static String findParamType(String param) {
      // Returns the text inside the first bracketed block, e.g. "[string[]]" gives "string[]"; no
      // match gives "".
      Pattern pattern = Pattern.compile("(\\[)([^\\(])*([^\\)])*(\\])");
      Matcher matcher = pattern.matcher(param);
      if (matcher.find()) {
         String paramType = param.substring(matcher.start() + 1, matcher.end() - 1);
         return paramType.trim();
      }
      return "";
   }

   /**
    * Markers are matched case-insensitively, but tags are cut from the original text so
    * String.replace later finds them. Each tag runs to the next ")]".
    */
   private static List<String> findAllParameterTags(String text) {
      List<String> tags = new ArrayList<String>();
      // find all data between "[Parameter(" and ")]" e.g. [Parameter(textToFind, blah,blah)]

      while (!StringUtils.isEmpty(text)
            && text.toLowerCase().contains(START_PARAM_TAG)
            && text.toLowerCase().contains(END_PARAM_TAG)) {
         int startParamTagIndex = text.toLowerCase().indexOf(START_PARAM_TAG);
         text = text.substring(startParamTagIndex);
         int endParamTagIndex = text.toLowerCase().indexOf(END_PARAM_TAG)
               + END_PARAM_TAG.length();

         tags.add(text.substring(0, endParamTagIndex));
         text = text.substring(endParamTagIndex);
      }
      return tags;
   }
}
