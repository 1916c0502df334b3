/*
 * Rate samples added through the factory's logger must appear in the collector's JSON dump under
 * the logger's "type:instance" key, broken down into count, total, minimum and maximum.
 */
package com.vmware.vsphere.vcde.diagnostics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vmware.vsphere.vcde.diagnostics.impl.DiagnosticsValueCollector;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class DiagnosticsLoggerFactoryTest {

   @Test
   void rateSamplesOfAComponentAreDumpedAsJson() {
      DiagnosticsLogger logger = DiagnosticsLoggerFactory.getInstance().getLogger(ComponentType.API_CALLS,
            "Test");
      // Two samples of 5 and 9 ms give count 2, total 5 + 9 = 14, minimum 5 and maximum 9.
      logger.addRateSample("call", Unit.MILLISECONDS, 5L);
      logger.addRateSample("call", Unit.MILLISECONDS, 9L);

      // The key "ApiCalls:Test" is the component's MBean name joined by a colon to the instance
      // name.
      JSONObject values = DiagnosticsValueCollector.getInstance().getDiagnosticValuesAsJson()
            .getJSONObject("ApiCalls:Test");
      assertEquals(2, values.getLong("call_Counter"));
      assertEquals(14, values.getLong("call_Milliseconds"));
      assertEquals(5, values.getLong("call_MIN_Milliseconds"));
      assertEquals(9, values.getLong("call_MAX_Milliseconds"));
   }
}
