/*
 * Writes a one-type model file, runs the OpenAPI3 generator with it passed after the test model,
 * and checks the exact line Main prints when a type, version or feature name cannot be resolved.
 */
package emitters;

import static emitters.TestSupport.TARGET;
import static emitters.TestSupport.failure;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A name that the loaded model or the feature table lacks stops the run with one line naming it.
 */
class ModelLoaderTest {

   @TempDir
   Path _folder;

   /**
    * The snippet is spliced into the JSON right after the package field, so it has to be a
    * comma-separated list of fields.
    */
   private String failureOf(String type, String target) throws IOException {
      Path model = Files.writeString(_folder.resolve("model.json"),
                                     "{\"types\": [{\"kind\": \"DataObject\", \"package\": \"vim\", " + type + "}]}");
      return failure("joap.OpenAPI3", target, _folder.toString(), TestSupport.MODEL, model.toString());
   }

   @Test
   void unknownNamesAreRefused() throws IOException {
      // Gives the type a known version, so that the only unknown name in each case is the one
      // under test.
      String released = "\"version\": \"vim.version.v1\", ";
      assertEquals("Unknown type: vim.Missing\n",
                   failureOf(released + "\"name\": \"Spec\", \"properties\": [{\"name\": \"a\", \"type\": \"vim.Missing[]\"}]",
                             TARGET));
      assertEquals("Unknown version: vim.version.v9\n",
                   failureOf("\"name\": \"Spec\", \"version\": \"vim.version.v9\"", TARGET));
      // Here the type's version is valid, and the unknown version is the target passed on the
      // command line.
      assertEquals("Unknown version: vim.version.v9\n", failureOf(released + "\"name\": \"Spec\"", "vim.version.v9"));
      assertEquals("Unknown vSphere feature: arctic_h5c\n",
                   failureOf(released + "\"name\": \"Spec\", \"feature\": \"arctic_h5c\"", TARGET));
   }
}
