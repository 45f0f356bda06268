package emitters;

import static emitters.TestSupport.TARGET;
import static emitters.TestSupport.generate;
import static emitters.TestSupport.get;
import static emitters.TestSupport.yaml;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

/**
 * Only released elements are written, and the core objects only once.
 */
class FilteringTest {

   @TempDir
   Path _folder;

   /**
    * NON_LTS, internal and DISABLED-feature elements are in no generator's output; the
    * ENABLED-feature method is. Every file parses with no repeated key, so no core object is
    * written both by hand and by enumeration, and the PropertyCollector is in the sliced
    * generator's combined file only once.
    */
   @Test
   void unreleasedElementsAreLeftOut() throws IOException {
      for (String generator : List.of("joap.OpenAPI3", "joap.legacy.Swagger2", "joap.legacy.OpenAPI3_dx",
                                      "joap.legacy.OpenAPI3_sliced")) {
         // Each generator writes into its own folder, so the scan below sees only that generator's
         // files.
         Path folder = _folder.resolve(generator);
         generate(folder, generator, "vmodl.version.v1");
         // The v1 run goes into the same folder first, so files shared by both runs are checked
         // together.
         generate(folder, generator, TARGET);

         StringBuilder text = new StringBuilder();
         try (Stream<Path> walk = Files.walk(folder)) {
            for (Path file : walk.filter(Files::isRegularFile).toList()) {
               // Parsing fails on a repeated key, and that is the check against an object written
               // twice.
               yaml(file);
               text.append(Files.readString(file));
            }
         }
         for (String name : List.of("freeSpace", "debugInfo", "Browse", "Upgrade", "HiddenSpec", "PreviewSpec")) {
            // A plain substring search over all files, so the name fails the test even inside a
            // longer word.
            assertFalse(text.toString().contains(name), generator + " writes " + name);
         }
         assertTrue(text.toString().contains("Refresh"), generator);
      }
   }

   /**
    * The sliced generator also leaves out the enum values of a NON_LTS version.
    */
   @Test
   void slicedLeavesOutUnreleasedEnumValues() throws IOException {
      generate(_folder, "joap.legacy.OpenAPI3_sliced", TARGET);

      // Only the released value is left in the list.
      assertEquals(List.of("ok"), get(yaml(_folder.resolve("vim/Datastore_mo.yaml")),
                                      "components", "schemas", "DatastoreState", "enum"));
   }
}
