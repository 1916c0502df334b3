/*
 * Validates proposed distributed port group settings and returns a ValidationResult whose entity
 * is the port group reference and whose result holds the message to show. The name check runs two
 * steps in order. First it rejects a name whose escaped UTF-8 form is over the byte limit. Then it
 * asks the query layer, through the shared executor and spec builder, whether the name is already
 * taken. The trunk VLAN check hands the ranges string to NumericRangeUtil and stores whatever that
 * returns as the result.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.impl;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.ValidationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.data.query.util.QuerySpecBuilder;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.h5.network.NumericRangeUtil;
import com.vmware.vsphere.client.h5.network.dvportgroup.model.DvPortgroupNameSpec;
import com.vmware.vsphere.client.h5.network.dvportgroup.model.DvPortgroupTrunkVlanSpec;
import com.vmware.vsphere.client.h5.network.util.NetworkStringUtil;
import com.vmware.vsphere.client.h5.network.util.NetworkUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DvPortgroupSettingsMutationProvider implements
      MutationProvider {

   private static final Log _logger = LogFactory.getLog(DvPortgroupSettingsMutationProvider.class);

   private static final String UTF_8 = "UTF-8";

   /**
    * Max length in bytes of the escaped, UTF-8 encoded dvPortgroup name.
    */
   private static final Integer DVPG_MAX_LENGTH_BYTES = 214;

   /**
    * Port group property that is read with the candidate name as its parameter; its value is cast
    * to Boolean to say whether the name is already used.
    */
   private static final String DVPG_NAME_EXISTS_PROP = "portGroupNameExists";

   private final QueryExecutor _queryExecutor;

   private final QuerySpecBuilder _querySpecBuilder;

   public DvPortgroupSettingsMutationProvider(QueryExecutor queryExecutor, QuerySpecBuilder querySpecBuilder) {
      this._queryExecutor = queryExecutor;
      this._querySpecBuilder = querySpecBuilder;
   }

   /**
    * Fills result only when a check fails, so a returned result with no message means no problem
    * was found or the check could not run. The length check comes first and returns early, so an
    * over-long name never costs a query.
    */
   public ValidationResult validate(ManagedObjectReference dvpgRef, DvPortgroupNameSpec spec) throws Exception {

      ValidationResult validationResult = new ValidationResult();
      validationResult.entity = dvpgRef;

      // A missing name is only logged; the result goes back with no message rather than an error
      // text.
      if (spec.name == null) {
         _logger.error("The name of the distributed port group is not provided" +
               "in DvPortgroupEditSpec");
         return validationResult;
      }

      // The length limit applies to the name with its special characters
      // escaped, so escape it before counting the bytes.
      byte[] _dvPortgroupNameUTF8Bytes = MixedUtil.escapeVimEntityNameSpecialChars(spec.name).getBytes(UTF_8);
      if (_dvPortgroupNameUTF8Bytes != null
            && _dvPortgroupNameUTF8Bytes.length > DVPG_MAX_LENGTH_BYTES) {
         // Counting bytes rather than characters matters for non-ASCII names. For example, 100
         // characters that each take 3 bytes in UTF-8 give 300 bytes, which is over 214 and is
         // rejected if escaping leaves them unchanged.
         validationResult.result = NetworkStringUtil
               .getString("dvpg.properties.name.tooLong");
         return validationResult;
      }

      // Uniqueness is asked with the unescaped name, while the length limit above was measured on
      // the escaped form.
      try {
         // Check for portgroup name uniqueness
         Boolean dvpgNameExists = (Boolean) NetworkUtil
               .requestPropertyWithParam(_queryExecutor, _querySpecBuilder,
                     dvpgRef, DVPG_NAME_EXISTS_PROP, spec.name);
         if (dvpgNameExists) {
            validationResult.result = NetworkStringUtil
                  .getString("dvpg.properties.name.exists");
         }
      } catch (Exception ex) {
         // A failed lookup is logged and swallowed, so the result carries no "exists" message and
         // the name is not flagged.
         _logger.error("Failed to retrieve portgroupNameExists property: "
               + ex.getMessage(), ex);
      }

      return validationResult;
   }

   /**
    * Only checks that a ranges string is present; parsing and judging the ranges is left entirely
    * to NumericRangeUtil.
    */
   public ValidationResult validate(ManagedObjectReference dvpgRef, DvPortgroupTrunkVlanSpec spec) {

      ValidationResult validationResult = new ValidationResult();
      validationResult.entity = dvpgRef;

      if (spec.numericRanges == null) {
         _logger.error("The trunk VLAN numeric ranges of the distributed port group "
               + "are not provided in the DvPortgroupTrunkVlanSpec");
         return validationResult;
      }

      validationResult.result = NumericRangeUtil.fromString(spec.numericRanges);
      return validationResult;
   }
}
