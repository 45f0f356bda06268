/*
 * Loads the model in two passes. The read pass parses each JSON file, registers its versions and
 * creates every object, nested ones recursively, keeping each JSON node in an insertion-ordered
 * map. The resolve pass then fills in version parents, object versions, bases, properties, methods
 * and enum values, when any name can be found. The feature-switch table decides which declarations
 * count as internal. Unknown kinds, versions or types throw IllegalArgumentException.
 */
package emitters.backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import emitters.ObjectRegistry;
import emitters.Versions;
import emitters.config.vSphereFssConfig;
import emitters.model.DataObject;
import emitters.model.ManagedObject;
import emitters.model.ManagedProperty;
import emitters.model.Method;
import emitters.model.Parameter;
import emitters.model.Property;
import emitters.model.Version;
import emitters.model.VmodlDecl;
import emitters.model.VmodlDecl.TypeId;
import emitters.model.VmodlObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Reads the model files into ObjectRegistry and Versions. Every object is created first and names
 * are resolved second, so files and objects may refer to each other in any order.
 */
public class ModelLoader {

   /**
    * Loads a new model: the bundled core model, then each model file.
    */
   public static void load(List<String> modelFiles) throws IOException {
      // Both registries are emptied first, so repeated loads in one process do not mix models.
      // This also drops the previous target version.
      ObjectRegistry.clear();
      Versions.clear();

      ModelLoader loader = new ModelLoader();
      // The core model is read from the classpath before any user file.
      try (InputStream core = ModelLoader.class.getResourceAsStream(CORE_MODEL)) {
         loader.read(core, CORE_MODEL);
      }
      for (String modelFile : modelFiles) {
         try (InputStream model = Files.newInputStream(Paths.get(modelFile))) {
            // The path as given on the command line becomes the source of each object in that
            // file.
            loader.read(model, modelFile);
         }
      }
      loader.resolve();
   }

   private void read(InputStream input, String source) throws IOException {
      JsonNode root = _mapper.readTree(input);

      for (JsonNode node : root.path("versions")) {
         // Kind.valueOf accepts only the exact names "LTS" and "NON_LTS". A missing kind reads as
         // the empty string and throws.
         Version version = new Version(node.path("name").asText(), node.path("namespace").asText(),
                                       node.path("wireNs").asText(), node.path("wireId").asText(),
                                       Version.Kind.valueOf(node.path("kind").asText()));
         Versions.addVersion(version);
         // Parent names are kept for resolve, since a parent may be declared in a later file.
         _versionNodes.put(version, node);
      }

      for (JsonNode node : root.path("types")) {
         // Only top-level nodes give a package. Nested types inherit it through the recursion
         // below.
         createObject(node, null, node.path("package").asText(), source);
      }
   }

   private void createObject(JsonNode node, VmodlObject container, String package_, String source) {
      // The internal flag is computed now, so an unknown feature in a strict switch table fails
      // during reading.
      JsonRawObject raw = new JsonRawObject(node, package_,
                                            container == null ? null : container.getFullClassName(),
                                            isInternal(node), source);
      String kind = node.path("kind").asText();
      VmodlObject object;
      switch (kind) {
         case "DataObject":
            object = new DataObject(raw, container);
            break;
         case "ManagedObject":
            object = new ManagedObject(raw, container);
            break;
         case "Enum":
            object = new emitters.model.Enum(raw, container);
            break;
         default:
            throw new IllegalArgumentException("Unknown kind: " + kind);
      }

      // The container is stored before its nested types are created. This puts containers ahead of
      // nested objects in _objectNodes, the order resolve relies on.
      ObjectRegistry.addObject(object);
      _objectNodes.put(object, node);

      for (JsonNode nested : node.path("types")) {
         createObject(nested, object, package_, source);
      }
   }

   /**
    * Containers come before their nested objects, so a nested object finds its container's
    * version set.
    */
   private void resolve() {
      // Each parent name must be a loaded version, or the lookup throws.
      for (Map.Entry<Version, JsonNode> entry : _versionNodes.entrySet()) {
         for (JsonNode parent : entry.getValue().path("parents")) {
            entry.getKey().addParent(Versions.getVersion(parent.asText()));
         }
      }

      for (Map.Entry<VmodlObject, JsonNode> entry : _objectNodes.entrySet()) {
         VmodlObject object = entry.getKey();
         JsonNode node = entry.getValue();
         VmodlObject container = object.getContainer();
         // A nested object without its own version takes its container's, which is already set
         // because containers come first in the map. A top-level object without one gets null.
         Version version = getVersion(node, container == null ? null : container.getVersion());
         object.setVersion(version);

         if (node.has("base")) {
            // The base is found by qualified name in the registry. An unknown name throws.
            object.setBaseObject(getObject(node.path("base").asText()));
         }

         for (JsonNode property : node.path("properties")) {
            String name = property.path("name").asText();
            VmodlDecl decl = getDecl(property);
            Version propertyVersion = getVersion(property, version);
            boolean internal = isInternal(property);
            // Properties of managed objects become ManagedProperty, which can carry a custom name.
            // A property without its own version takes the object's.
            object.addProperty(object instanceof ManagedObject
                                  ? new ManagedProperty(name, decl, propertyVersion, internal)
                                  : new Property(name, decl, propertyVersion, internal));
         }

         for (JsonNode method : node.path("methods")) {
            // A "methods" key is only valid on a ManagedObject node, since the cast requires one.
            addMethod((ManagedObject)object, method, version);
         }

         // A value is either a plain string or an object with name, version and comment. A value
         // without a version gets null, not the enum's version.
         for (JsonNode value : node.path("values")) {
            ((emitters.model.Enum)object).addValue(value.isObject() ? value.path("name").asText() : value.asText(),
                                                  value.has("version") ? getVersion(value, null) : null,
                                                  value.path("comment").asText(null));
         }
      }
   }

   private void addMethod(ManagedObject object, JsonNode node, Version objectVersion) {
      String name = node.path("name").asText();
      // Versions cascade: the method defaults to the object's version, and each parameter defaults
      // to the method's.
      Version version = getVersion(node, objectVersion);

      List<Parameter> parameters = new ArrayList<Parameter>();
      for (JsonNode parameter : node.path("parameters")) {
         parameters.add(new Parameter(parameter.path("name").asText(), getDecl(parameter),
                                      getVersion(parameter, version), isInternal(parameter)));
      }

      List<DataObject> faults = new ArrayList<DataObject>();
      for (JsonNode fault : node.path("faults")) {
         // Each fault must name a DataObject.
         faults.add((DataObject)getObject(fault.asText()));
      }

      // A method without a result returns VOID.
      VmodlDecl result = node.has("result") ? getDecl(node.path("result")) : new VmodlDecl(TypeId.VOID);
      // The wire name defaults to the method name.
      object.addMethod(new Method(name, node.path("wsdlName").asText(name), object, version,
                                  isInternal(node), node.path("task").asBoolean(), result,
                                  parameters, faults));
   }

   /**
    * The node's own version, or the one it takes from its container.
    */
   private Version getVersion(JsonNode node, Version containerVersion) {
      // An explicit "version" always overrides the inherited one.
      return node.has("version") ? Versions.getVersion(node.path("version").asText()) : containerVersion;
   }

   private VmodlObject getObject(String name) {
      VmodlObject object = ObjectRegistry.getObject(name);
      if (object == null) {
         throw new IllegalArgumentException("Unknown type: " + name);
      }
      return object;
   }

   /**
    * A TypeId keyword in lower case, or the qualified name of an object; "[]" makes an array.
    */
   private VmodlDecl getDecl(JsonNode node) {
      // "string[]" gives an array of STRING. "vim.Foo" gives a declaration of the registered
      // object, with its TypeId taken from the object's kind.
      String type = node.path("type").asText();
      boolean array = type.endsWith("[]");
      if (array) {
         type = type.substring(0, type.length() - 2);
      }

      VmodlDecl decl = null;
      for (TypeId typeId : TypeId.values()) {
         // Only VOID through ANY count as keywords, so "data", "enum" and "managed" fall through
         // to an object lookup. "proppath" gives PROPPATH. The keyword names are distinct, so at
         // most one matches.
         if (typeId.compareTo(TypeId.ANY) <= 0 && typeId.name().toLowerCase(Locale.ROOT).equals(type)) {
            decl = new VmodlDecl(typeId);
         }
      }
      if (decl == null) {
         VmodlObject object = getObject(type);
         decl = new VmodlDecl(OBJECT_TYPES.get(object.getKind()), object);
      }

      if (array) {
         decl.setArray();
      }
      // The flags are independent, and each is set only when its key is true.
      if (node.path("optional").asBoolean()) {
         decl.setOptional();
      }
      if (node.path("secret").asBoolean()) {
         decl.setSecret();
      }
      return decl;
   }

   /**
    * Marked internal, or behind a feature that the switch table disables.
    */
   private boolean isInternal(JsonNode node) {
      // An explicit internal flag skips the table. Otherwise a strict table throws for an unknown
      // feature, while a non-strict one returns null, which is not DISABLED and so leaves the node
      // visible.
      return node.path("internal").asBoolean()
             || (node.has("feature")
                 && _fssConfig.getFeatureState(node.path("feature").asText()) == FeatureState.DISABLED);
   }

   /**
    * Classpath resource at the root, read before any model file.
    */
   private static final String CORE_MODEL = "/vmodl.json";
   private static final Map<VmodlObject.Kind, TypeId> OBJECT_TYPES = Map.of(
      VmodlObject.Kind.DataObject, TypeId.DATA,
      VmodlObject.Kind.ManagedObject, TypeId.MANAGED,
      VmodlObject.Kind.Enum, TypeId.ENUM);

   private final ObjectMapper _mapper = new ObjectMapper();
   private final FssConfig _fssConfig = vSphereFssConfig.getFssConfig();
   /**
    * Insertion order matters: resolve walks these maps in creation order, which puts containers
    * before nested objects.
    */
   private final Map<Version, JsonNode> _versionNodes = new LinkedHashMap<Version, JsonNode>();
   private final Map<VmodlObject, JsonNode> _objectNodes = new LinkedHashMap<VmodlObject, JsonNode>();
}
