/*
 * Fills in defaults in place on each query of a request: a missing result spec is created, and a
 * missing or empty ordering gets the default ordering criteria.
 */
package com.vmware.vise.data.query.impl;

import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.ResultSpec;
import com.vmware.vise.util.ArrayUtil;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.Validate;

/** Utility that applies default values to the spec object if they are missing */
final class RequestSpecNormalizer {
   public static void normalizeResultSpec(RequestSpec requestSpec) {
      Validate.notNull(requestSpec);

      // A null or empty query array leaves the request unchanged.
      if (ArrayUtils.isEmpty(requestSpec.querySpec)) {
         return;
      }

      for (int i = 0; i < requestSpec.querySpec.length; i++) {
         QuerySpec query = requestSpec.querySpec[i];
         assert query != null;
         if (query.resultSpec == null) {
            query.resultSpec = new ResultSpec();
         }
         // An order that has no ordering properties counts as missing and is replaced as a whole.
         if (query.resultSpec.order == null ||
            ArrayUtil.isNullOrEmpty(query.resultSpec.order.orderingProperties)) {
            query.resultSpec.order = Utils.getDefaultOrderingCriteria();
         }
      }
   }
}
