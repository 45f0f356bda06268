/*
 * Runs each generator end to end through Main on the test model into a fresh temporary folder,
 * then parses the YAML it writes and walks it by key with TestSupport.get. Each test checks a few
 * landmarks of one output format (operation paths, ids, request and response references and schema
 * names) rather than the whole file. The sliced test also checks that every $ref across the
 * written files points at a node that exists. A last test checks the messages Main prints on
 * standard error for bad arguments.
 */
package emitters;

import static emitters.TestSupport.MODEL;
import static emitters.TestSupport.TARGET;
import static emitters.TestSupport.failure;
import static emitters.TestSupport.generate;
import static emitters.TestSupport.get;
import static emitters.TestSupport.yaml;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * One test a generator, through Main on the test model.
 */
class GeneratorsTest {

   /**
    * JUnit injects a new empty directory for each test method, so output from one test never shows
    * up in another.
    */
   @TempDir
   Path _folder;

   @Test
   void openApi3WritesOperationsAndSchemas() throws IOException {
      generate(_folder, "joap.OpenAPI3", TARGET);
      Map<String, Object> spec = yaml(_folder.resolve("joap.yaml"));

      // The header and the paths carry the nearest LTS ancestor of the target, skipping the
      // parent of another wire namespace.
      assertEquals("2.0.0", get(spec, "info", "version"));
      // A whole path such as "/vim/2.0.0/vim.Folder/{moId}/CreateFolder" is one YAML map key, so
      // get looks it up in a single step.
      Map<String, Object> post = get(spec, "paths", "/vim/2.0.0/vim.Folder/{moId}/CreateFolder", "post");
      assertEquals("vim.Folder.CreateFolder", post.get("operationId"));
      assertEquals("#/components/schemas/vim.Folder.CreateFolder.params",
                   get(post, "requestBody", "content", "application/json", "schema", "$ref"));
      assertNotNull(get(spec, "paths", "/vim/2.0.0/vim.Datastore/{moId}/info", "get"));
      Map<String, Object> schemas = get(spec, "components", "schemas");
      // containsAll only requires these names to be present, so the test still passes when more
      // schemas are written.
      assertTrue(schemas.keySet().containsAll(List.of("vim.Folder.CreateFolder.params", "vim.Datastore.Info",
                                                      "vim.Datastore.State.enum", "core.fault.ManagedObjectNotFound")));
   }

   @Test
   void vmodl2WritesAny() throws IOException {
      generate(_folder, "joap.VMODL2", TARGET);
      // The file's whole text is compared, including the trailing newline.
      assertEquals("package com.vmware.joap;\nclass Any{}\n", Files.readString(_folder.resolve("Any.vmodl")));
   }

   @Test
   void swagger2WritesOperationsAndDefinitions() throws IOException {
      generate(_folder, "joap.legacy.Swagger2", TARGET);
      Map<String, Object> spec = yaml(_folder.resolve("joap.yaml"));

      assertEquals("2.0", spec.get("swagger"));
      Map<String, Object> post = get(spec, "paths", "/Folder/{moId}/CreateFolder", "post");
      assertEquals("Folder_CreateFolder", post.get("operationId"));
      assertEquals("#/definitions/MethodFault", get(post, "responses", "500", "schema", "$ref"));
      Map<String, Object> definitions = get(spec, "definitions");
      // Swagger 2 names join the parts with underscores or run them together, as in
      // "DatastoreInfo", where OpenAPI3 uses dotted names.
      assertTrue(definitions.keySet().containsAll(List.of("Folder_CreateFolder_params", "DatastoreInfo",
                                                          "DatastoreState", "BoxedInt", "ManagedObjectReference")));
   }

   @Test
   void openApi3DxWritesOperationsAndSchemas() throws IOException {
      generate(_folder, "joap.legacy.OpenAPI3_dx", TARGET);
      Map<String, Object> spec = yaml(_folder.resolve("joap.yaml"));

      Map<String, Object> post = get(spec, "paths", "/Datastore/{moId}/Destroy", "post");
      assertEquals("Datastore_Destroy", post.get("operationId"));
      assertEquals("#/components/schemas/ManagedObjectReference",
                   get(post, "responses", "200", "content", "application/json", "schema", "$ref"));
      Map<String, Object> schemas = get(spec, "components", "schemas");
      assertTrue(schemas.keySet().containsAll(List.of("Folder_CreateFolder_params", "DatastoreInfo", "BoxedString")));
   }

   /**
    * The files of both namespaces, written into one folder, refer only to schemas that exist.
    */
   @Test
   void openApi3SlicedWritesFilesWhoseRefsResolve() throws IOException {
      // Both versions are written into the same folder, so files from both wire namespaces are
      // present when the references are resolved.
      generate(_folder, "joap.legacy.OpenAPI3_sliced", "vmodl.version.v1");
      generate(_folder, "joap.legacy.OpenAPI3_sliced", TARGET);

      Map<String, Object> folder = yaml(_folder.resolve("vim/Folder_mo.yaml"));
      Map<String, Object> post = get(folder, "paths", "/vim/Folder/{mo_id}/CreateFolder", "post");
      assertEquals("CreateFolder", post.get("operationId"));
      // A cross-file reference is a path relative to the referring file, followed by "#/" and a
      // key path inside the target file.
      assertEquals("fault/DuplicateName_do.yaml#/components/schemas/DuplicateName",
                   get(post, "responses", "490", "content", "application/json", "schema", "$ref"));
      assertNotNull(get(folder, "components", "schemas", "CreateFolder_i"));
      assertNotNull(get(yaml(_folder.resolve("vim_all.yaml")), "components", "schemas", "DatastoreInfo"));

      List<Path> files;
      try (Stream<Path> walk = Files.walk(_folder)) {
         // toList collects the paths before the try block closes the stream that Files.walk keeps
         // open.
         files = walk.filter(file -> file.toString().endsWith(".yaml")).toList();
      }
      for (Path file : files) {
         assertRefsResolve(file, yaml(file));
      }
   }

   /**
    * Walks maps and lists recursively; scalars are skipped, and the value of a "$ref" key is
    * resolved rather than walked. For
    * "fault/DuplicateName_do.yaml#/components/schemas/DuplicateName" found in vim/Folder_mo.yaml,
    * the split gives the file vim/fault/DuplicateName_do.yaml and the keys components, schemas and
    * DuplicateName. A reference that starts with "#/" leaves ref[0] empty and resolves in the same
    * file.
    */
   private void assertRefsResolve(Path file, Object node) throws IOException {
      if (node instanceof Map<?, ?> map) {
         for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (entry.getKey().equals("$ref")) {
               String[] ref = ((String)entry.getValue()).split("#/");
               Path target = ref[0].isEmpty() ? file : file.resolveSibling(ref[0]).normalize();
               assertNotNull(get(yaml(target), ref[1].split("/")), file + ": " + entry.getValue());
            } else {
               assertRefsResolve(file, entry.getValue());
            }
         }
      } else if (node instanceof List<?> list) {
         for (Object item : list) {
            assertRefsResolve(file, item);
         }
      }
   }

   @Test
   void mainRefusesUnknownGeneratorAndWrongArgumentCount() {
      // failure itself asserts exit code 1; only the single line printed on standard error is
      // compared here.
      assertEquals("Unknown generator: joap.Nothing\n",
                   failure("joap.Nothing", TARGET, _folder.toString(), MODEL));
      // Two arguments fall short of the generator, target, folder and model that Main needs, so it
      // prints usage.
      assertTrue(failure("joap.OpenAPI3", TARGET).startsWith("Usage: "));
   }
}
