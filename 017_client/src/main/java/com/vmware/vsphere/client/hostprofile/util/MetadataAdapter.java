/*
 * Localizes host-profile and policy metadata in place and indexes it for lookup by key. Each
 * constructor rejects null arrays, then walks every non-null element, overwrites its label and
 * summary with localized text (for policies also each possible option and its parameters), and
 * stores it in a map under the key KeyUtil derives. Later lookups read only these maps, so the
 * getters return the localized values. With the policy-only constructor the profile map stays
 * empty and profile lookups find nothing.
 */
package com.vmware.vsphere.client.hostprofile.util;

import com.vmware.vim.binding.vim.profile.ParameterMetadata;
import com.vmware.vim.binding.vim.profile.Policy;
import com.vmware.vim.binding.vim.profile.PolicyMetadata;
import com.vmware.vim.binding.vim.profile.PolicyOptionMetadata;
import com.vmware.vim.binding.vim.profile.ProfileMetadata;
import com.vmware.vise.vim.commons.i18n.LocalizationUtil;

import java.util.HashMap;

public class MetadataAdapter {
   public static final String EMPTY_LABEL = "";
   /**
    * Used only by the localization pass that fills _profileMap; null when the adapter is built
    * from policy metadata alone.
    */
   private ProfileMetadata[] _profileMeta;
   private PolicyMetadata[] _policyMeta;
   /**
    * Filled once during construction; a later element whose derived key equals an earlier one
    * replaces it in the map.
    */
   private final HashMap<String, ProfileMetadata> _profileMap =
      new HashMap<String, ProfileMetadata>();
   private final HashMap<String, PolicyMetadata> _policyMap =
      new HashMap<String, PolicyMetadata>();

   public MetadataAdapter(PolicyMetadata[] policyMeta) {
      if (policyMeta == null) {
         throw new NullPointerException("PolicyMetadata[] is null");
      }

      _policyMeta = policyMeta;
      localizePolicyMetadata();
   }

   /**
    * Constructor
    *
    * @param profileMeta
    *           the profile metadata
    * @param policyMeta
    *           the policy metadata
    */
   public MetadataAdapter(ProfileMetadata[] profileMeta,
         PolicyMetadata[] policyMeta) {
      if (profileMeta == null) {
         throw new NullPointerException("ProfileMetadata[] is null");
      }

      if (policyMeta == null) {
         throw new NullPointerException("PolicyMetadata[] is null");
      }

      _profileMeta = profileMeta;
      _policyMeta = policyMeta;
      // Both passes must run here because the getters read only the maps these passes fill.
      localizeProfileMetadata();
      localizePolicyMetadata();
   }

   private void localizePolicyMetadata() {
      for (PolicyMetadata meta : _policyMeta) {
         if (meta != null) {
            // The label and summary fields of the caller's metadata objects are overwritten, so
            // anyone sharing these arrays sees the localized text afterwards.
            meta.id.label =
               getLocalizedLabel(DescriptionAdapter.valueOf(meta.id));
            meta.id.summary =
               getLocalizedSummary(DescriptionAdapter.valueOf(meta.id));

            localizePolicyPossibleOption(meta);

            final String key = KeyUtil.getPolicyMetaDataKey(meta);
            _policyMap.put(key, meta);
         }
      }
   }

   private void localizePolicyPossibleOption(PolicyMetadata policyMeta) {
      if (policyMeta == null || policyMeta.possibleOption == null) {
         return;
      }

      for (PolicyOptionMetadata meta : policyMeta.possibleOption) {
         if (meta != null) {
            meta.id.label =
                  getLocalizedLabel(DescriptionAdapter.valueOf(meta.id));
            meta.id.summary =
                  getLocalizedSummary(DescriptionAdapter.valueOf(meta.id));

            localizePolicyOptionMetadataParam(meta);
         }
      }
   }

   private void localizePolicyOptionMetadataParam(PolicyOptionMetadata pomMeta) {
      if (pomMeta == null || pomMeta.parameter == null) {
         return;
      }

      for (ParameterMetadata meta : pomMeta.parameter) {
         if (meta != null) {
            DescriptionAdapter description =
                     DescriptionAdapter.valueOf(meta.id);

            meta.id.label = getLocalizedLabel(description);
            meta.id.summary = getLocalizedSummary(description);

            // When the localized label comes back equal to the catalog key itself, for example
            // prefix "p" giving "p.label", the parameter falls back to its raw id key as label and
            // an empty summary.
            if (description != null
               && description.messageCatalogKeyPrefix != null
               && meta.id.label.equals(description.messageCatalogKeyPrefix
                     + ".label")) {
               meta.id.label = meta.id.key;
               meta.id.summary = MetadataAdapter.EMPTY_LABEL;
            }
         }
      }
   }

   private void localizeProfileMetadata() {
      for (ProfileMetadata meta : _profileMeta) {
         if (meta != null) {
            meta.description.label =
               getLocalizedLabel(DescriptionAdapter.valueOf(meta.description));
            meta.description.summary = getLocalizedSummary(
               DescriptionAdapter.valueOf(meta.description));

            final String key = KeyUtil.getProfileMetaDataKey(meta);
            _profileMap.put(key, meta);
         }
      }

   }

   /**
    * Returns EMPTY_LABEL when no metadata is found or it has no label;
    * ProfileNameUtil.trimPlaceholders is applied only when trim is true.
    */
   public String getProfileLabel(String key, boolean trim) {
      ProfileMetadata meta = getProfileMeta(key);

      String result = MetadataAdapter.EMPTY_LABEL;

      if (meta != null && meta.description != null
            && meta.description.label != null) {
         result = meta.description.label;

         if (trim) {
            result = ProfileNameUtil.trimPlaceholders(result);
         }
      }

      return result;
   }

   public ProfileMetadata getProfileMeta(String key) {
      // Keys that ProfileNameUtil.isNullOrEmpty rejects return null before the map is consulted.
      if (ProfileNameUtil.isNullOrEmpty(key)) {
         return null;
      }

      return _profileMap.get(key);
   }

   /**
    * Defaults to trimming, unlike calling the two-argument form with false.
    */
   public String getProfileLabel(String key) {
      return getProfileLabel(key, true);
   }

   public String getPolicyLabel(Policy policy) {
      PolicyMetadata meta = getPolicyMeta(policy);

      String result = MetadataAdapter.EMPTY_LABEL;

      // Policy labels are always trimmed; there is no untrimmed variant.
      if (meta != null && meta.id != null && meta.id.label != null) {
         result = ProfileNameUtil.trimPlaceholders(meta.id.label);
      }

      return result;
   }

   public PolicyMetadata getPolicyMeta(Policy policy) {
      if (policy == null) {
         return null;
      }

      // Lookup succeeds only if KeyUtil.getPolicyKeyForMetadata produces the key that
      // getPolicyMetaDataKey stored during construction.
      final String key = KeyUtil.getPolicyKeyForMetadata(policy);
      if (ProfileNameUtil.isNullOrEmpty(key)) {
         return null;
      }

      if (_policyMap.containsKey(key) == false) {
         return null;
      }

      return _policyMap.get(key);
   }

   private String getLocalizedLabel(DescriptionAdapter description) {
      if (description == null) {
         return MetadataAdapter.EMPTY_LABEL;
      }

      // The catalog key is the description's prefix plus ".label", formatted with its message
      // argument; a null description yields EMPTY_LABEL instead.
      return LocalizationUtil.getLocalizedMessage(
         description.messageCatalogKeyPrefix + ".label",
         description.messageArg);
   }

   private String getLocalizedSummary(DescriptionAdapter description) {
      if (description == null) {
         return MetadataAdapter.EMPTY_LABEL;
      }

      // Same as the label lookup but with the ".summary" suffix.
      return LocalizationUtil.getLocalizedMessage(
         description.messageCatalogKeyPrefix + ".summary",
         description.messageArg);
   }

   /**
    * Returns the stored summary, which may itself be null or empty, whenever the description
    * exists; the default is used only when meta or its description is null.
    */
   public static String extractProfileSummary(ProfileMetadata meta,
         String defaultDescription) {
      if (meta != null && meta.description != null) {
         return meta.description.summary;
      }

      return defaultDescription;
   }
}
