/*
 * Checks that the fixer's main rewrites a service source in place. It turns the getResource(".")
 * call into a lookup of the class's own .class file, keeps other "." literals and leaves no
 * temporary file behind.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the fixer's main on a generated service class that builds its WSDL url from getResource(".").
 */
class FixJaxWsWsdlResourceTest {

   @Test
   void replacesGetResourceDotOnlyOnThatLine(@TempDir Path dir) throws Exception {
      Path service = dir.resolve("SmsService.java");
      Files.write(service, Arrays.asList(
            "baseUrl = SmsService.class.getResource(\".\");",
            "String dot = \".\";"));

      FixJaxWsWsdlResource.main(new String[] {service.toString()});

      List<String> lines = Files.readAllLines(service);
      // Only the first line changes. The second line's "." is a plain string literal, not a
      // getResource argument, so it must come back verbatim.
      assertEquals(Arrays.asList(
            "baseUrl = SmsService.class.getResource(SmsService.class.getSimpleName() + \".class\");",
            "String dot = \".\";"), lines);
      assertFalse(Files.exists(dir.resolve("SmsService.java.tmp")));
   }
}
