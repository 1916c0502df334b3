/*
 * Validates a proposed distributed switch name with three checks in order: the name is present,
 * its escaped UTF-8 form fits the byte limit, and it is not already used, which is asked through a
 * parameterized property query on the switch. The first check that fails returns at once, so the
 * query runs only for names within the limit. A missing name or a failed query sets error on the
 * one ValidationResult bound to the switch reference. Length and duplicate problems instead set a
 * localized message in result.
 */
package com.vmware.vsphere.client.h5.network.dvs.editsettings;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.ValidationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.data.query.util.QuerySpecBuilder;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.h5.network.dvs.editsettings.model.DvsNameSpec;
import com.vmware.vsphere.client.h5.network.util.NetworkStringUtil;
import com.vmware.vsphere.client.h5.network.util.NetworkUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Validates the distributed switch name provided by the user in the edit settings dialog.
 */
public class DvsEditSettingsDialogMutationProvider implements MutationProvider {
   private static final Log _logger = LogFactory.getLog(DvsEditSettingsDialogMutationProvider.class);

   private final String UTF_8 = "UTF-8";
   /**
    * The limit counts bytes of the escaped UTF-8 name, not characters.
    */
   private final Integer DVS_NAME_MAX_LENGTH_BYTES = 254;
  
   private final String DVS_NAME_EXISTS_PROP = "dvsNameExists";

   private final QueryExecutor _queryExecutor;
   private final QuerySpecBuilder _querySpecBuilder;

   public DvsEditSettingsDialogMutationProvider(QueryExecutor queryExecutor, QuerySpecBuilder querySpecBuilder){
      _queryExecutor = queryExecutor;
      _querySpecBuilder = querySpecBuilder;
   }

   /*
    * Checks that the switch name is provided, is not too long and is not already used.
    */
   public ValidationResult validate(ManagedObjectReference dvsRef, DvsNameSpec spec) throws Exception{
      ValidationResult validationResult = new ValidationResult();
      validationResult.entity = dvsRef;

      if (spec.name == null) {
         _logger.error("The name of the distributed switch is not provided"
               + "in DvsNameSpec");
         validationResult.error = new IllegalArgumentException("distributed switch name not provided");
         return validationResult;
      }

      // Escaping can lengthen the name, and each non-ASCII character takes several UTF-8 bytes.
      // For example, 127 two-byte characters make 254 bytes and pass, while 128 make 256 and are
      // rejected.
      byte [] byteArray = MixedUtil.escapeVimEntityNameSpecialChars(spec.name).getBytes(UTF_8);
      if (byteArray != null && (byteArray.length > DVS_NAME_MAX_LENGTH_BYTES)) {
         validationResult.result = NetworkStringUtil.
               getString("DvsConfigPage.name.tooLong");
         return validationResult;
      }

      try {
         // The unescaped name is the query parameter. A null answer fails when unboxed in the
         // check below and is caught, ending up in error.
         Boolean dvsNameExists = (Boolean)NetworkUtil.requestPropertyWithParam(
               _queryExecutor, _querySpecBuilder,
               dvsRef, DVS_NAME_EXISTS_PROP, spec.name);
         if (dvsNameExists) {
            validationResult.result = NetworkStringUtil.
                  getString("DvsConfigPage.name.duplicate");
         }
      } catch (Exception ex) {
         _logger.error("Failed to retrieve switchNameExists property: " + ex.getMessage(), ex);
         // Only error is set here, so result stays unset and no duplicate message is shown.
         validationResult.error = ex;
      }

      return validationResult;
   }
}
