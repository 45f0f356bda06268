/*
 * Runs joap.OpenAPI3 on the test model with different options and checks the operation ids, the
 * path parameters and the '500' fault references it writes. operationIds flattens the written
 * paths into a sorted path-to-id map, so the tests can compare ids by path. Each flavour checks a
 * naming rule: always hash, hash only names that clash, or turn URL segments into shared path
 * parameters. Unknown flavour values must stop the run with one exact message.
 */
package emitters;

import static emitters.TestSupport.MODEL;
import static emitters.TestSupport.TARGET;
import static emitters.TestSupport.failure;
import static emitters.TestSupport.generate;
import static emitters.TestSupport.get;
import static emitters.TestSupport.yaml;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The options of joap.OpenAPI3 and the rules of its responses.
 */
class OpenAPI3RulesTest {

   @TempDir
   Path _folder;

   /**
    * The operation ids by path, of a run with the given options.
    */
   private Map<String, String> operationIds(String... options) throws IOException {
      // Each call overwrites joap.yaml in the shared temporary folder before reading it back.
      generate(_folder, "joap.OpenAPI3", TARGET, options);
      Map<String, Map<String, Map<String, Object>>> paths = get(yaml(_folder.resolve("joap.yaml")), "paths");
      Map<String, String> result = new TreeMap<>();
      // A TreeMap sorts by path; when a path has more than one operation, the last one iterated
      // wins.
      paths.forEach((path, operations) -> operations.values()
                                                    .forEach(op -> result.put(path, (String)op.get("operationId"))));
      return result;
   }

   @Test
   void withHashHashesEveryOperationId() throws IOException {
      Map<String, String> ids = operationIds("opid.flavor=with.hash");

      // The suffix is exactly four lowercase hex digits, and a property such as childEntity gets a
      // "get" prefix before it.
      assertTrue(ids.get("/vim/2.0.0/vim.Folder/{moId}/CreateFolder").matches("CreateFolder_[0-9a-f]{4}"));
      assertTrue(ids.get("/vim/2.0.0/vim.Folder/{moId}/childEntity").matches("getChildEntity_[0-9a-f]{4}"));
      assertTrue(ids.values().stream().allMatch(id -> id.matches(".*_[0-9a-f]{4}")), ids.toString());
   }

   @Test
   void optimizedHashesOnlyNamesThatRepeatAcrossManagedObjects() throws IOException {
      Map<String, String> ids = operationIds("opid.flavor=optimized");

      // Names that are unique across managed objects keep no suffix.
      assertEquals("CreateFolder", ids.get("/vim/2.0.0/vim.Folder/{moId}/CreateFolder"));
      assertEquals("getChildEntity", ids.get("/vim/2.0.0/vim.Folder/{moId}/childEntity"));
      String folderDestroy = ids.get("/vim/2.0.0/vim.Folder/{moId}/Destroy");
      String datastoreDestroy = ids.get("/vim/2.0.0/vim.Datastore/{moId}/Destroy");
      assertTrue(folderDestroy.matches("Destroy_[0-9a-f]{4}"), folderDestroy);
      assertTrue(datastoreDestroy.matches("Destroy_[0-9a-f]{4}"), datastoreDestroy);
      // Both Destroy ids are hashed, and their suffixes differ, so the hash depends on more than
      // the operation name.
      assertNotEquals(folderDestroy, datastoreDestroy);
      assertTrue(ids.get("/vim/2.0.0/vim.Datastore/{moId}/name").matches("getName_[0-9a-f]{4}"));
   }

   @Test
   void urlFlavorsTurnPathSegmentsIntoParameters() throws IOException {
      // Maps each flavour to its expected path, followed by the names of the path parameters that
      // flavour adds.
      Map<String, List<String>> expected = Map.of(
         "variable.namespace", List.of("/{urlNamespace}/2.0.0/vim.Folder/{moId}/name", "urlNamespace"),
         "variable.version", List.of("/vim/{urlVersion}/vim.Folder/{moId}/name", "urlVersion"),
         "variable.schema", List.of("/{urlNamespace}/{urlVersion}/vim.Folder/{moId}/name",
                                    "urlNamespace", "urlVersion"));
      for (Map.Entry<String, List<String>> flavor : expected.entrySet()) {
         // Every flavour writes into the same folder, replacing the previous joap.yaml before it
         // is parsed.
         generate(_folder, "joap.OpenAPI3", TARGET, "url.flavor=" + flavor.getKey());
         Map<String, Object> spec = yaml(_folder.resolve("joap.yaml"));
         List<String> parameters = flavor.getValue().subList(1, flavor.getValue().size());

         List<Map<String, String>> refs = get(spec, "paths", flavor.getValue().get(0), "get", "parameters");
         // The operation must list exactly one parameter beyond the flavour's own ones.
         assertEquals(parameters.size() + 1, refs.size(), flavor.getKey());
         for (String parameter : parameters) {
            assertTrue(refs.contains(Map.of("$ref", "#/components/parameters/" + parameter)), flavor.getKey());
            // Each added parameter must also be defined once under components as a required string
            // path parameter.
            assertEquals(Map.of("name", parameter, "in", "path", "required", true, "schema", Map.of("type", "string")),
                         get(spec, "components", "parameters", parameter));
         }
      }
   }

   @Test
   void unknownFlavorsAreRefused() {
      String folder = _folder.toString();
      // The messages are compared character for character as the program prints them, so any
      // change to that text breaks this test.
      assertEquals("Unkwnown opid.flavor: short\n",
                   failure("joap.OpenAPI3", TARGET, folder, MODEL, "opid.flavor=short"));
      assertEquals("Unkown url.flavor: variable.host\n",
                   failure("joap.OpenAPI3", TARGET, folder, MODEL, "url.flavor=variable.host"));
   }

   /**
    * The '500' response names the closest base shared by all of a method's faults, whatever their
    * order.
    */
   @Test
   void failureNamesTheClosestCommonBaseOfTheFaults() throws IOException {
      generate(_folder, "joap.OpenAPI3", TARGET);
      Map<String, Object> paths = get(yaml(_folder.resolve("joap.yaml")), "paths");

      // These three methods list their faults in different orders, and all must resolve to the
      // same nearest common base.
      for (String method : List.of("CreateFolder", "MoveInto", "Rename")) {
         assertEquals("#/components/schemas/vim.fault.VimFault",
                      get(paths, "/vim/2.0.0/vim.Folder/{moId}/" + method, "post", "responses", "500",
                          "content", "application/json", "schema", "$ref"), method);
      }
   }
}
