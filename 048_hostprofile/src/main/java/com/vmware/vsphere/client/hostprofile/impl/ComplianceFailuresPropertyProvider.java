package com.vmware.vsphere.client.hostprofile.impl;

import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.profile.ComplianceLocator;
import com.vmware.vim.binding.vim.profile.ComplianceManager;
import com.vmware.vim.binding.vim.profile.ComplianceResult;
import com.vmware.vim.binding.vim.profile.ParameterMetadata;
import com.vmware.vim.binding.vim.profile.PolicyMetadata;
import com.vmware.vim.binding.vim.profile.PolicyOptionMetadata;
import com.vmware.vim.binding.vim.profile.ProfileComponentMetadata;
import com.vmware.vim.binding.vim.profile.host.HostProfile;
import com.vmware.vim.binding.vim.profile.host.ProfileManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.i18n.LocalizationUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.hostprofile.data.ComplianceFailureValue;
import com.vmware.vsphere.client.hostprofile.data.ComplianceFailuresByCategory;
import com.vmware.vsphere.client.hostprofile.data.ProfileWrapper;
import com.vmware.vsphere.client.hostprofile.util.HostProfileUtils;
import com.vmware.vsphere.client.hostprofile.util.ProfileNameUtil;
import com.vmware.vsphere.client.hostprofile.util.ProfilePathUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Property provider that checks a host or cluster for compliance against its profile. It returns
 * the failures grouped by category, with parameter names and values localized where metadata
 * allows.
 */
public class ComplianceFailuresPropertyProvider implements PropertyProviderBean {
   /**
    * Each comparison identifier is one of these prefixes, then a name, then one closing character.
    * The name is cut out by dropping the prefix and the last character.
    */
   private static final String KEY_PREFIX = "Key-[";
   private static final String VALUE_PREFIX = "Value-[";
   private static final String PARAM_NAME_PREFIX = "ParamName-[";
   private static final String POLICY_NAME = "PolicyName-[";
   
   private static final Log _logger = LogFactory.getLog(ComplianceFailuresPropertyProvider.class);

   private final DataService _dataService;
   
   
   public ComplianceFailuresPropertyProvider(DataService dataService) {
      _dataService = dataService;
   }

   /**
    * When profileRef is null, the profile associated with the host or cluster is used. Returns
    * null when no profile is found, when the query fails or returns null, or when no result
    * carries failures.
    */
   @type("HostSystem,ClusterComputeResource")
   public ComplianceFailuresByCategory[] getComplianceFailures(
         ManagedObjectReference moRef, ManagedObjectReference profileRef)
            throws Exception {

      // If the input profile is null, then get the
      // associated Profile for the input MOR
      if (profileRef == null) {
         if (moRef.getType().equals(
               HostSystem.class.getSimpleName())) {
            profileRef = (ManagedObjectReference) QueryUtil.getProperty(
                  _dataService, moRef,
                  "associatedHostProfile");
         } else {
            // Any other entity type leaves profileRef null, so the call returns null below.
            if (moRef.getType().equals(
                  ClusterComputeResource.class.getSimpleName())) {
               profileRef = (ManagedObjectReference) QueryUtil.getProperty(
                     _dataService, moRef,
                     "associatedClusterProfile");
            }
         }
      }

      if (profileRef == null) {
         return null;
      }

      VcService vc = VimSessionUtil.getService(moRef.getServerGuid());
      ComplianceResult[] results = null;
      try {
         ManagedObjectReference managerRef = vc.getServiceInstanceContent()
               .getComplianceManager();
         ComplianceManager manager = (ComplianceManager) ManagedObjectUtil
               .getManagedObject(managerRef);

         results = manager.queryComplianceStatus(new ManagedObjectReference[] {
               profileRef }, new ManagedObjectReference[] { moRef });
      } catch (Exception e) {
         _logger.error(e);
         return null;
      }

      if (results != null) {
         // Empty defaults keep the category and parameter-name loops running when the profile is
         // not a HostProfile. No component or policy metadata is then available, so categories
         // come from the expression names only.
         PolicyMetadata[] policyMeta = new PolicyMetadata[0];
         ProfileComponentMetadata[] componentMeta = new ProfileComponentMetadata[0];
         ProfileWrapper pw = null;
         if (profileRef.getType().equals(HostProfile.class.getSimpleName())) {
            ProfileManager.HostProfileMetadata hostProfileMeta = HostProfileUtils
                  .getHostProfileMetadata(profileRef, new ProfileManager.MetadataTypes[] {
                        ProfileManager.MetadataTypes.profile,
                        ProfileManager.MetadataTypes.policy,
                        ProfileManager.MetadataTypes.category,
                        ProfileManager.MetadataTypes.component });
            pw = ProfilePathUtil.buildProfileWrapper(profileRef,
                  hostProfileMeta.profileMetadata,
                  hostProfileMeta.policyMetadata,
                  hostProfileMeta.profileCategoryMetadata,
                  hostProfileMeta.profileComponentMetadata);
            policyMeta = hostProfileMeta.policyMetadata;
            componentMeta = hostProfileMeta.profileComponentMetadata;
         }
         ComplianceFailuresByCategory[] retVal = null;
         Map<String, ArrayList<String>> expresionParamNameKeyMap = new HashMap<String, ArrayList<String>>();
         Map<String, List<ComplianceFailureValue>> paramNameKeyComplianceFailureMap = new HashMap<String, List<ComplianceFailureValue>>();
         Map<String, ArrayList<ComplianceFailureValue>> policyNameKeyComplianceFailureMap = new HashMap<String, ArrayList<ComplianceFailureValue>>();
         Map<String, String> relevantProfilePaths = new HashMap<String, String>();

         ProfilePathUtil.extractProfileParamsPaths(pw,
               relevantProfilePaths);
         ComplianceLocator[] complianceLocators = new ComplianceLocator[0];
         if (profileRef.getType().equals(HostProfile.class.getSimpleName())) {
            HostProfile hostProfile = (HostProfile) ManagedObjectUtil
                  .getManagedObject(profileRef);
            HostProfile.ConfigInfo configInfo = (HostProfile.ConfigInfo) (Object) hostProfile.getConfig();
            complianceLocators = configInfo.defaultComplyLocator;
         }
         for (ComplianceResult result : results) {

            if (result.failure != null) {
               Map<String, ComplianceFailuresByCategory> failuresByCategory = new HashMap<String, ComplianceFailuresByCategory>();
               for (ComplianceResult.ComplianceFailure failure : result.failure) {
                  String category = getFailureCategory(failure, componentMeta, profileRef);

                  // The category entry must exist before initComplianceFailures runs, since it
                  // appends to it without checking.
                  if (!failuresByCategory.containsKey(category)) {
                     // Create a new compliance failure
                     ComplianceFailuresByCategory complianceFailure = new ComplianceFailuresByCategory();

                     complianceFailure.complianceFailures = new ArrayList<ComplianceFailureValue>();

                     complianceFailure.category = category;
                     //Add the entry and return the value
                     failuresByCategory.put(category, complianceFailure);
                  }

                  initComplianceFailures(paramNameKeyComplianceFailureMap, policyNameKeyComplianceFailureMap, 
                     expresionParamNameKeyMap,
                     failuresByCategory, failure, category, complianceLocators, relevantProfilePaths);
               }

               // Names are resolved against metadata only when some failure carried a ParamName-
               // or PolicyName- identifier.
               if (paramNameKeyComplianceFailureMap.size() > 0 || 
                     policyNameKeyComplianceFailureMap.size() > 0) {
                  Map<String, String> paramNameKeyPolicyIdMap = createParameterNameKeyPolicyIdMap(complianceLocators, expresionParamNameKeyMap);
                  initParameterNamesOfComplianceFailureValue(policyMeta, 
                        paramNameKeyComplianceFailureMap, policyNameKeyComplianceFailureMap, paramNameKeyPolicyIdMap);
               }

               retVal = new ComplianceFailuresByCategory[failuresByCategory.values().size()];
               failuresByCategory.values().toArray(retVal);
            }
         }
         return retVal;
      }
      return null;
   }
   
   
   /**
    * Initializes new ComplianceFailuresByCategory and stores 
    * compliance failures from a single host from a specified category.
    *
    * @param paramNameKeyComplianceFailureMap - Contains the ParameterName-OptionChoice
    * @param policyNameKeyComplianceFailureMap - Contains all ParameterName-OptionChoice
    *       belonging to the failure category
    * @param expresionParamNameKeyMap- Contains the logical expression name and
    *       parameter names as retrieved from VC,
    * @param failuresByCategory - map containing the category and its
    *       ComplianceFailuresByCategory instance,
    * @param failure - taken directly from VC.ComplianceManager.queryComplianceStatus
    * @param category - Category which is determined in
    *       #getFailureCategory(failure, componentMeta, profileRef)
    * @param complianceLocators
    * @param relevantProfilePaths
    */
   private void initComplianceFailures(
         Map<String, List<ComplianceFailureValue>> paramNameKeyComplianceFailureMap,
         Map<String, ArrayList<ComplianceFailureValue>> policyNameKeyComplianceFailureMap,
         Map<String, ArrayList<String>> expresionParamNameKeyMap,
         Map<String, ComplianceFailuresByCategory> failuresByCategory,
         ComplianceResult.ComplianceFailure failure, String category,
         ComplianceLocator[] complianceLocators, Map<String, String> relevantProfilePaths) {
      
      // Initialize a default profile path
      String humanReadableProfilePath = "";
      // Obtain the profile path from VC
      for (ComplianceLocator complianceLocator : complianceLocators) {
         // The first locator with the same expression name gives the path. With no match the path
         // stays empty; a matching locator whose path is not in relevantProfilePaths yields null.
         if (failure.expressionName != null && failure.expressionName.equals(complianceLocator.getExpressionName())) {
            String profilePath = complianceLocator.getApplyPath().getProfilePath();
            
            // Obtain the human readable form of the profile path
            humanReadableProfilePath = relevantProfilePaths.get(profilePath);
            break;
         }
      }
      
      String failureMessage = LocalizationUtil.getLocalizedMessage(
            failure.message.getKey(), failure.message.getArg());

      // A failure without values still yields one entry, carrying the message and profile path but
      // no values, so no failure is dropped.
      if (failure.failureValues != null && failure.failureValues.length != 0) {
         for (ComplianceResult.ComplianceFailure.ComplianceFailureValues value : failure.failureValues) {
            
            ComplianceFailureValue complianceValue = new ComplianceFailureValue(
                  failureMessage, value);
            complianceValue.profilePath = humanReadableProfilePath;
            
            failuresByCategory.get(category).complianceFailures.add(complianceValue);

            if (value.comparisonIdentifier != null) {
               String comparisonIdentifier = value.comparisonIdentifier;
               if (comparisonIdentifier.startsWith(PARAM_NAME_PREFIX)) {
                  // Example: "ParamName-[ip]" gives "ip", taken from index 11 up to, but not
                  // including, the last character. An identifier that is exactly the prefix
                  // throws, since the end index falls below the start.
                  String paramNameKey = comparisonIdentifier.substring(PARAM_NAME_PREFIX.length(),
                        comparisonIdentifier.length() - 1);
                  // parameterName holds the raw key for now. It must be set before
                  // addComplianceValue, which groups by it, and it is replaced by a localized
                  // label later if policy metadata defines the key.
                  complianceValue.parameterName = paramNameKey;
                  addComplianceValue(paramNameKeyComplianceFailureMap, complianceValue);
                  // Keys are recorded per expression so createParameterNameKeyPolicyIdMap can tie
                  // them to the policy id of that expression's locator. The same key may be listed
                  // more than once.
                  ArrayList<String> expresionParamNameKey = expresionParamNameKeyMap.get(failure.expressionName);
                  // Remember which parameter name keys belong to this expression
                  if (expresionParamNameKey == null) {
                     expresionParamNameKey = new ArrayList<String>();
                     expresionParamNameKey.add(paramNameKey);
                     expresionParamNameKeyMap.put(failure.expressionName, expresionParamNameKey);
                  } else {
                     expresionParamNameKey.add(paramNameKey);
                  }
               } else if (comparisonIdentifier.startsWith(VALUE_PREFIX)) {
                  complianceValue.parameterName = comparisonIdentifier.
                        substring(VALUE_PREFIX.length(), comparisonIdentifier.length() - 1);
               } else if (comparisonIdentifier.startsWith(KEY_PREFIX)) {
                  String identifierKey = comparisonIdentifier.substring(KEY_PREFIX.length(),
                        comparisonIdentifier.length() - 1);
                  // The name is a message key, and its localized text becomes the label.
                  String comparisonIdentifierValue = LocalizationUtil.getLocalizedMessage(identifierKey);
                  // Substitution placeholders left in the localized value are removed
                  // before the label is shown.
                  comparisonIdentifierValue = ProfileNameUtil.trimPlaceholders(comparisonIdentifierValue);
                  complianceValue.parameterName = comparisonIdentifierValue;
               } else if(comparisonIdentifier.startsWith(POLICY_NAME)){
                  // The name is a policy id key. Its label and option values are resolved later
                  // against the PolicyMetadata with the same id key.
                  String paramNameKey = comparisonIdentifier.substring(POLICY_NAME.length(),
                        comparisonIdentifier.length() - 1);
                  complianceValue.parameterName = paramNameKey;

                  ArrayList<ComplianceFailureValue> complianceValues = policyNameKeyComplianceFailureMap
                        .get(paramNameKey);
                  if (complianceValues == null) {
                     complianceValues = new ArrayList<ComplianceFailureValue>();
                     policyNameKeyComplianceFailureMap.put(paramNameKey, complianceValues);
                  }
                  complianceValues.add(complianceValue);
               } else {
                  // Any other identifier is used whole as a message key.
                  complianceValue.parameterName = LocalizationUtil.getLocalizedMessage(
                        comparisonIdentifier);
               }
            }
         }
      } else {
         ComplianceFailureValue complianceValue = new ComplianceFailureValue(
               failureMessage, null);
         complianceValue.profilePath =  humanReadableProfilePath;
         
         failuresByCategory.get(category).complianceFailures.add(complianceValue);
      }      
   }

   /**
    * Adds the parameter name - parameter compliance failure value
    * to the passed map. The parameter value should not be localized.
    * It stays as a pair of parameterName - complianceFailureValue.
    */
   private void addComplianceValue(
         Map<String, List<ComplianceFailureValue>> paramNameKeyComplianceFailureMap,
         ComplianceFailureValue complianceValue) {
      List<ComplianceFailureValue> complianceFailureValues = 
         paramNameKeyComplianceFailureMap.get(complianceValue.parameterName);
      if (complianceFailureValues == null) {
         complianceFailureValues = new ArrayList<ComplianceFailureValue>();
         paramNameKeyComplianceFailureMap.put(complianceValue.parameterName, complianceFailureValues);
      }
      complianceFailureValues.add(complianceValue);
   }

   /**
    * Creates map which maps parameter name key
    * to policy id which it is bound to.
    * @param complianceLocators
    * @param expresionParamNameKeyMap - may contain parameter names which are bound to expression names
    */
   private Map<String, String> createParameterNameKeyPolicyIdMap(
         ComplianceLocator[] complianceLocators,
         Map<String, ArrayList<String>> expresionParamNameKeyMap) {
      Map<String, String> parameterNameIdentifierPolicyIdMap = new HashMap<String, String>();
      // When no ParamName- identifiers were seen the map stays empty, and every policy then
      // qualifies in localizeParameterComplianceFailure.
      if (!expresionParamNameKeyMap.isEmpty()) {
         for (ComplianceLocator complianceLocator : complianceLocators) {

            // remove() consumes each expression, so only the first locator with a given expression
            // name supplies its policy id, and the loop can stop once every expression is matched.
            // This also empties the caller's map of the matched entries. A key listed under two
            // expressions keeps the policy id of the one matched later.
            ArrayList<String> paramNameKeys = expresionParamNameKeyMap.remove(complianceLocator
                  .getExpressionName());
            if (paramNameKeys != null) {
               String policyId = complianceLocator.getApplyPath().getPolicyId();
               for (String paramValiue : paramNameKeys) {
                  parameterNameIdentifierPolicyIdMap.put(paramValiue, policyId);
               }

               if (expresionParamNameKeyMap.isEmpty()) {
                  break;
               }
            }
         }
      }
      return parameterNameIdentifierPolicyIdMap;
   }

   /**
    * Traverses thru policy metadatas and updates the parameterNames of the stored
    * ComplianceFailureValues in paramNameKeyComplianceFailureMap until the passed map is empty.
    * Updates parameterNames for policy failures by localizing the parameter messageCatalogKeys.
    * Note that parameter Values should stay unchanged.
    * 
    */
   private void initParameterNamesOfComplianceFailureValue(PolicyMetadata[] policyMeta,
         Map<String, List<ComplianceFailureValue>> paramNameKeyComplianceFailureMap,
         Map<String, ArrayList<ComplianceFailureValue>> policyNameKeyComplianceFailureMap,
         Map<String, String> paramNameKeyPolicyIdMap) {

      if (policyMeta == null) {
         return;
      }
      for (PolicyMetadata meta : policyMeta) {
         // Both maps shrink as entries are resolved, and iteration stops once both are empty.
         // Entries that are never matched keep their raw key as parameterName.
         if (!paramNameKeyComplianceFailureMap.isEmpty()
               || !policyNameKeyComplianceFailureMap.isEmpty()) {

            // A policy whose id key names a policy failure is handled here only; the continue
            // skips the parameter lookup for that same policy.
            if (policyNameKeyComplianceFailureMap.containsKey(meta.getId().key)) {
               ArrayList<ComplianceFailureValue> complianceFailureValues = policyNameKeyComplianceFailureMap
                     .get(meta.id.key);

               localizePolicyNameComplianceFailure(meta, complianceFailureValues);
               policyNameKeyComplianceFailureMap.remove(meta.getId().key);
               continue;
            }            

            localizeParameterComplianceFailure(paramNameKeyComplianceFailureMap,
                  paramNameKeyPolicyIdMap, meta);
         } else {
            break;
         }
      }
   }

   /************************************************************************
    * Support for ComplianceFailureValue having parameterNames as: 1. its
    * labels 2. another ComplianceFailureValue in the message form 3. another
    * ComplianceFailureValue
    * @param paramNameKeyPolicyIdMap may contain is paramName key is bound to specific policy id
    * @param meta 
    ************************************************************************/
   private void localizeParameterComplianceFailure(
         Map<String, List<ComplianceFailureValue>> paramNameKeyComplianceFailureMap,
         Map<String, String> paramNameKeyPolicyIdMap, PolicyMetadata meta) {
      if (paramNameKeyComplianceFailureMap.isEmpty()) {
         return;
      }
      for (PolicyOptionMetadata possibleOption : meta.getPossibleOption()) {
         if (possibleOption.parameter != null) {
            for (ParameterMetadata parameterMetadata : possibleOption.parameter) {
               List<ComplianceFailureValue> complianceFailureValues = paramNameKeyComplianceFailureMap
                     .get(parameterMetadata.id.key);
               if (complianceFailureValues != null && complianceFailureValues.size() > 0) {
                  String policyId = paramNameKeyPolicyIdMap.get(parameterMetadata.id.key);
                  // With no policy id bound to the key, any policy defining the parameter
                  // qualifies; otherwise the policy id key must end with the bound id. The key is
                  // removed afterwards, so the first qualifying policy in metadata order wins.
                  if (policyId == null || meta.getId().key.endsWith(policyId)) {
                     String parameterLabelKey = parameterMetadata.id.messageCatalogKeyPrefix
                           + ".label";
                     updateParameterName(parameterMetadata, complianceFailureValues, parameterLabelKey);

                     paramNameKeyComplianceFailureMap.remove(parameterMetadata.id.key);
                     if (paramNameKeyComplianceFailureMap.isEmpty()) {
                        // we found its parameterMetadata. We can stop. 
                        return;   
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Updates the parameterName of the passed complianceFailureValue. ParameterName will be used/displayed
    * by HostProfiles VIs to present/explain a parameter's compliance status.
    * @param parameterMetadata
    * @param complianceFailureValues
    * @param parameterLabelKey
    */
   private void updateParameterName(ParameterMetadata parameterMetadata,
         List<ComplianceFailureValue> complianceFailureValues, String parameterLabelKey) {
      String parameterName = null;
      for (ComplianceFailureValue complianceFailureValue : complianceFailureValues) {
         // The label is looked up once and shared by every value in the list.
         if (parameterName == null) {
            parameterName = LocalizationUtil.getLocalizedMessage(parameterLabelKey);   
         }
         complianceFailureValue.parameterName = parameterName;
         // as a fallback put the key
         if (complianceFailureValue.parameterName.equals(parameterLabelKey)) {
            complianceFailureValue.parameterName = parameterMetadata.id.key;
         }
      }
   }

   /**
    * Support for ComplianceFailureValue having policyMetadata.id.key as parameterNames
    * Note that Parameter values should stay unchanged.
    */
   private void localizePolicyNameComplianceFailure(PolicyMetadata meta, ArrayList<ComplianceFailureValue> complianceFailureValues) {
      // The policy label is looked up once and set on every value for that policy. Their host and
      // profile values are then mapped to option labels.
      String parameterName = LocalizationUtil.getLocalizedMessage(meta.getId()
            .getMessageCatalogKeyPrefix()
            + ".label");
      for (ComplianceFailureValue complianceFailureValue : complianceFailureValues) {
         complianceFailureValue.parameterName = parameterName;
         localizePolicyNameComplianceFailureValues(meta, complianceFailureValue);
      }      
   }

   /**
    * Sets the ComplianceFailureValue's hostValue and profileValue when they are passed
    * as policy option keys from the VC.
    * @param meta - PolicyMetadata
    * @param complianceFailureValue - ComplianceFailureValue having 
    *    hostValue and profileValue which will be set/localized
    */
   private void localizePolicyNameComplianceFailureValues(PolicyMetadata meta,
         ComplianceFailureValue complianceFailureValue) {
      String hostValueKey = complianceFailureValue.hostValue;
      String profileValueKey = complianceFailureValue.profileValue;
      
      for (PolicyOptionMetadata possibleOption : meta.getPossibleOption()) {
         if(possibleOption.id != null && possibleOption.id.key != null) {
            // Matching is by substring, and the first option whose key contains the value wins.
            // Clearing the key marks it done, so a later option cannot replace it. The host and
            // profile values may match the same option.
            if (hostValueKey != null && possibleOption.id.key.contains(hostValueKey)) {
               complianceFailureValue.hostValue = LocalizationUtil.getLocalizedMessage(
                     possibleOption.id.messageCatalogKeyPrefix + ".label");
               hostValueKey = null;
            }
   
            if (profileValueKey != null && possibleOption.id.key.contains(profileValueKey)) {
               complianceFailureValue.profileValue = LocalizationUtil.getLocalizedMessage(
                     possibleOption.id.messageCatalogKeyPrefix + ".label");
               profileValueKey = null;
            }
            
            if (hostValueKey == null && profileValueKey == null) {
               break;
            }
         }
         
      }
   }

   /***************************************************************************
    * Retrieve the category based on the failure expression. Category is
    * determined based on Profile path or failure expression up to the
    * first separator
    * 
    * @param failure
    * @param componentMeta
    * @param profileRef
    * @return label of the matching ProfileComponentMetadata, the
    *         failure.expressionName up to its first separator, or the common
    *         category if the failure has no expression name
    **************************************************************************/
   private static String getFailureCategory(
         ComplianceResult.ComplianceFailure failure,
         ProfileComponentMetadata[] componentMeta, ManagedObjectReference profileRef) {
      String result = null;

      if (failure.expressionName != null) {
         // check that there is a components that match the failure expression
         componentsLoop: for (ProfileComponentMetadata meta : componentMeta) {
            for (String path : meta.profilePaths) {
               // Substring match: the first component, in metadata order, with any path contained
               // in the expression name gives the category.
               if (failure.expressionName.indexOf(path) > -1) {
                  /*
                   * Try to use the label if the ID is provided for the
                   * ProfilePath and expression.
                   */
                  String label = LocalizationUtil
                        .getLocalizedMessage(meta.id.messageCatalogKeyPrefix
                              + ".label", meta.id.messageArg);

                  result = label;
                  break componentsLoop;
               }
            }
         }

         if (result == null) {
            // Get category by failure expression up to the first position where one of the separators appears.
            // If no one appears we use the  failure.expressionName itself.
            // For instance, "vmkcrydev..Key-[vim.host.Profile-.routeIn]" category will be "vmkcrydev",
            // "cnt.conn..Key-[vim.host.Profile-.routeIn]" will be "cnt" etc.
            int[] separatorsPositions = new int[] { 
                  failure.expressionName.indexOf('.'), 
                  failure.expressionName.indexOf('-'), 
                  failure.expressionName.indexOf('[') };

            // initially the position of the first appeared symbol is -1
            int firstAppearancePosition = -1;
            
            // find the position of the first separator
            for (int i = 0; i < separatorsPositions.length; i++) {
               // Picks the smallest index that is not -1. The first entry is taken even if it is
               // -1; after that, any found index replaces -1 or a larger one. Example: "net-a.b"
               // has positions {5, 3, -1}; 5 is taken, then 3, and -1 is ignored, giving category
               // "net".
               if (firstAppearancePosition == -1
                     || (firstAppearancePosition > separatorsPositions[i]
                     && separatorsPositions[i] != -1)) {
                  firstAppearancePosition = separatorsPositions[i];
               }
            }

            if (firstAppearancePosition != -1) {
               result = failure.expressionName.substring(0,
                     firstAppearancePosition);
            } else {
               result = failure.expressionName;
            }
         }
      }
      // Failures without an expression name fall into the common category.
      if (result == null) {
         result = I18nUtil.getLocalizedString("complianceFailure.common");
      }

      return result;
   }
}
