/*
 * Runs one generation from the command line: the first three arguments name the generator, the
 * target version and the output folder, and each later argument is a model file or a name=value
 * option. The model is loaded into the registries first, then the target version is set and the
 * generator is built by reflection. The generator gets the top-level objects whose version shares
 * the target's namespace. Unknown names surface as IllegalArgumentException, whose message is
 * printed, and the run ends with status 1.
 */
package emitters;

import emitters.backend.ModelLoader;
import emitters.model.VmodlObject;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the model and runs the generator named on the command line.
 */
public class Main {

   public static void main(String[] args) {
      // A zero status lets main return normally instead of calling System.exit.
      int status = run(args);
      if (status != 0) {
         System.exit(status);
      }
   }

   /**
    * Runs the generator; returns the exit status.
    */
   static int run(String[] args) {
      // At least one argument must follow the output folder. If that argument is an option, the
      // model file list stays empty and only the bundled core model is loaded.
      if (args.length < 4) {
         System.err.println(USAGE);
         return 1;
      }

      List<String> modelFiles = new ArrayList<String>();
      Map<String, String> options = new HashMap<String, String>();
      // Each argument is split at its first '=', so "a=b=c" gives key "a" and value "b=c". A
      // repeated key keeps its last value.
      for (int i = 3; i < args.length; ++i) {
         int equals = args[i].indexOf('=');
         if (equals < 0) {
            modelFiles.add(args[i]);
         } else {
            options.put(args[i].substring(0, equals), args[i].substring(equals + 1));
         }
      }

      try {
         // Loading clears and refills Versions, so the target version can only be looked up after
         // this call.
         ModelLoader.load(modelFiles);
         Versions.setTargetVersion(args[1]);
         VmodlEmitter emitter = createEmitter(args[0], options, args[2]);

         // The top-level objects of the target version's namespace.
         String namespace = Versions.getTargetVersion().getNamespace();
         List<VmodlObject> objects = new ArrayList<VmodlObject>();
         for (VmodlObject object : ObjectRegistry.getAllObjects()) {
            // Matching is by namespace, not by version, so objects of other versions in the same
            // namespace are passed too.
            if (object.getVersion().getNamespace().equals(namespace)) {
               objects.add(object);
            }
         }
         emitter.emitObjects(objects);
      } catch (IllegalArgumentException e) {
         System.err.println(e.getMessage());
         return 1;
      } catch (IOException e) {
         System.err.println(e);
         return 1;
      }
      return 0;
   }

   /**
    * The generator is a class under emitters.generators, built with (options, folder).
    */
   private static VmodlEmitter createEmitter(String name, Map<String, String> options, String folder) {
      Class<?> generator;
      try {
         // The name is taken relative to the emitters.generators package: "x.Y" loads
         // emitters.generators.x.Y.
         generator = Class.forName("emitters.generators." + name);
      } catch (ClassNotFoundException e) {
         throw new IllegalArgumentException("Unknown generator: " + name);
      }

      try {
         // The class needs a public constructor taking (Map, String). It receives the parsed
         // options and the output folder.
         return (VmodlEmitter)generator.getConstructor(Map.class, String.class).newInstance(options, folder);
      } catch (InvocationTargetException e) {
         // The generator refused its options.
         throw new IllegalArgumentException(e.getCause().getMessage());
      } catch (ReflectiveOperationException e) {
         // Covers a missing constructor, an abstract class and an inaccessible constructor, all
         // reported as an unknown generator.
         throw new IllegalArgumentException("Unknown generator: " + name);
      }
   }

   private static final String USAGE =
      "Usage: java -jar emitters.jar GENERATOR TARGET_VERSION OUTPUT_FOLDER MODEL.json... [name=value]...";
}
