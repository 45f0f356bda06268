package emitters;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Runs the program as Main does on the test model, and reads what it writes.
 */
class TestSupport {

   static final String MODEL = "src/test/resources/model.json";
   static final String TARGET = "vim.version.v3";

   /**
    * Runs a generator for a target version on the test model into folder, with the given options.
    */
   static void generate(Path folder, String generator, String target, String... options) {
      // Main takes generator, target, output folder and model in this order, then any options.
      List<String> args = new ArrayList<>(Arrays.asList(generator, target, folder.toString(), MODEL));
      args.addAll(Arrays.asList(options));
      // Exit code 0 means the run succeeded; 1 means it failed.
      assertEquals(0, Main.run(args.toArray(new String[0])));
   }

   /**
    * What Main prints on standard error for a run that fails.
    */
   static String failure(String... args) {
      // Standard error is restored in the finally block even when the exit-code assertion fails.
      PrintStream err = System.err;
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      // Autoflush and UTF-8 on both ends make the captured text complete and decoded as written.
      System.setErr(new PrintStream(output, true, StandardCharsets.UTF_8));
      try {
         assertEquals(1, Main.run(args));
      } finally {
         System.setErr(err);
      }
      return output.toString(StandardCharsets.UTF_8);
   }

   /**
    * Parses a YAML file; a repeated key fails.
    */
   @SuppressWarnings("unchecked")
   static Map<String, Object> yaml(Path file) throws IOException {
      LoaderOptions options = new LoaderOptions();
      // A repeated key fails the load, which tests use to catch an object written twice.
      options.setAllowDuplicateKeys(false);
      return (Map<String, Object>)new Yaml(options).load(Files.readString(file));
   }

   @SuppressWarnings("unchecked")
   static <T> T get(Object node, String... keys) {
      for (String key : keys) {
         node = ((Map<String, Object>)node).get(key);
      }
      return (T)node;
   }
}
