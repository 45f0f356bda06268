/*
 * Turns the loaded managed objects, data objects and enums into one OpenAPI 3.0 YAML document,
 * joap.yaml. Each emitted managed-object method becomes a POST path and each released property a
 * GET path, both under a namespace and version prefix. The constructor reads the operation-id and
 * URL options, records every managed-object type name in a shared enum and, for the hash flavors,
 * stores custom operation names before any output starts. emitObjects writes paths first,
 * collecting a request-body schema for each method that has parameters into _customObjects. It
 * writes the schemas only afterwards, so those collected schemas exist by the time
 * emitCustomObjects runs.
 */
package emitters.generators.joap;

import emitters.Versions;
import emitters.model.DataObject;
import emitters.model.Field;
import emitters.model.ManagedObject;
import emitters.model.ManagedProperty;
import emitters.model.Method;
import emitters.model.Parameter;
import emitters.model.Property;
import emitters.model.Version;
import emitters.model.VmodlApi;
import emitters.model.VmodlDecl;
import emitters.model.VmodlDecl.TypeId;
import emitters.model.VmodlObject;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OpenAPI3 extends JoapEmitter
{
   public OpenAPI3(Map<String, String> options, String folder)
   {
      super(folder);

      // Without an opid.flavor option the default flavor is used; any value other than "with.hash"
      // or "optimized" stops construction with an exception.
      OP_ID_FLAVOR flavor = OP_ID_FLAVOR.DEFAULT;
      String opIdFlavor = options.get("opid.flavor");
      if (opIdFlavor != null) {
         if (opIdFlavor.equals("with.hash")) {
            flavor = OP_ID_FLAVOR.WITH_HASH;
         } else if (opIdFlavor.equals("optimized")) {
            flavor = OP_ID_FLAVOR.OPTIMIZED;
         } else {
            throw new RuntimeException("Unkwnown opid.flavor: " + opIdFlavor);
         }
      }

      _opIdFlavor = flavor;

      // "variable.schema" turns on both path variables, and each of the other two accepted
      // url.flavor values turns on one. The flags decide whether paths carry a fixed namespace and
      // version or the {urlNamespace} and {urlVersion} placeholders.
      boolean variableNamespace = false;
      boolean variableVersion = false;

      String urlFlavor = options.get("url.flavor");
      if (urlFlavor != null) {
         if (urlFlavor.equals("variable.namespace")) {
            variableNamespace = true;
         } else if (urlFlavor.equals("variable.version")) {
            variableVersion = true;
         } else if (urlFlavor.equals("variable.schema")) {
            variableNamespace = true;
            variableVersion = true;
         } else {
            throw new RuntimeException("Unkown url.flavor: " + urlFlavor);
         }
      }

      _variableNamespace = variableNamespace;
      _variableVersion = variableVersion;

      // Must run after _opIdFlavor is assigned, because preprocessing switches on it to decide
      // which custom operation names to store.
      preprocessManagedObjects();

      // Sized at four entries per managed object; it is filled while paths are emitted and drained
      // by emitCustomObjects.
      _customObjects = new HashSet<CustomObject>(_managedObjects.length * 4);

      setIndentSpaces("  ");
   }

   void preprocessManagedObjects()
   {
      // Each managed object's JSON name becomes a value of the static _moTypes enum, which later
      // backs the "type" field of the MoRef schema.
      for (ManagedObject managedObject : _managedObjects) {
         String moType = getJsonName(managedObject);
         _moTypes.addValue(moType, null, null);  // Record the MO types.
      }

      // The default flavor stores nothing here; getOpId builds its ids from the type and member
      // names at emit time.
      switch(_opIdFlavor) {
         case WITH_HASH:
            setOpIdHashes();
            break;
         case OPTIMIZED:
            setOnDemandOpIdHashes();
            break;
         default:
            break;
      }
   }

   // Heavy hammer to end all conflicts.
   private void setOpIdHashes()
   {
      // Every method and released property gets the custom name "<name>_<hash>", where the hash is
      // four hex digits from its managed object's digest. For example, "destroy" on an object
      // whose digest starts with bytes 0x1a 0x2b becomes "destroy_1a2b". getOpId later returns
      // these names directly.
      for (ManagedObject managedObject : _managedObjects) {
         String hash = calcHash(managedObject);

         for (Method method : managedObject.getMethodList()) {
            String opId = getNameHashCombo(method.getName(), hash);
            method.setCustomName(opId);
         }

         for (Property property : getReleasedProperties(managedObject)) {
            String opId = getNameHashCombo(property.getName(), hash);
            ((ManagedProperty)property).setCustomName(opId);
         }
      }
   }

   // Heavy hammer to resolve conflicts as we encounter them.
   private void setOnDemandOpIdHashes()
   {
      // Gathers every method and released property of all managed objects into one list, so names
      // that collide across objects can be found by sorting.
      List<OperationId> opList = new ArrayList<OperationId>(_managedObjects.length * 4);

      for (ManagedObject managedObject : _managedObjects) {
         String hash = calcHash(managedObject);

         for (Method method : managedObject.getMethodList()) {
            opList.add(new OperationId(hash, method));
         }

         for (Property property : getReleasedProperties(managedObject)) {
            opList.add(new OperationId(hash, property));
         }
      }

      OperationId operations[] = opList.toArray(new OperationId[0]);

      // Sorting with the OperationId comparator puts equal names next to each other, which the run
      // detection below depends on.
      Arrays.sort(operations, OperationId.getComparator());

      String lastName = null;
      int startIndex = 0;
      int size = operations.length;
      // Walks runs of equal names and hands each run of two or more to setOpIdHashes; a name seen
      // once gets no custom name, so getOpId falls back to the plain name. Trace for a, a, b, c,
      // c, c: at i=2 the run 0..2 is marked, at i=3 the single b is skipped, and the final check
      // marks 3..6. The first element always starts a run because equals(null) is false.
      for (int i = 0; i < size; ++i) {
         String name = operations[i].getName();
         if (!name.equals(lastName)) {
            if (i - startIndex > 1) {
               setOpIdHashes(operations, startIndex, i);
            }
            startIndex = i;
            lastName = name;
         }
      }

      // Final check.
      if (size - startIndex > 1) {
         setOpIdHashes(operations, startIndex, size);
      }
   }

   private void setOpIdHashes(OperationId operations[], int index, int endIndex)
   {
      // Covers the half-open range from index up to, but not including, endIndex, calling setName
      // on each operation in it.
      while (index < endIndex) {
         operations[index++].setName();
      }
   }

   /**
    * Output order matters: the path section fills _customObjects with method parameter schemas, so
    * it must come before emitCustomObjects in the schemas section.
    */
   @Override
   public void emitObjects(List<VmodlObject> objects)
   {
      beginFile(_folder + "/joap.yaml");

      emitHeader("vSphere APIs", getTargetVersion().getWireId());

      emitLine("paths:", INDENT);
      for (ManagedObject managedObject : _managedObjects) {
         emitMethods(managedObject);
         emitManagedPropertyGetters(managedObject);
      }
      unindent();

      emitLine("components:", INDENT);
      emitLine("schemas:", INDENT);
      emitCoreObjects();
      emitCustomObjects();
      emitDataObjects();
      emitEnums();
      unindent();

      emitLine("parameters:", INDENT);
         // The moId parameter is always defined because every operation path refers to it. The
         // namespace and version parameters are defined only when the matching URL flag makes
         // paths refer to them.
         emitMoIdParameter();
         if (_variableNamespace) {
            emitNamespaceParameter();
         }
         if (_variableVersion) {
            emitVersionParameter();
         }
      unindent();

      endFile();
   }

   private Version getTargetVersion()
   {
      // Starting from the configured target, climbs to a direct parent with the same wire
      // namespace until it reaches an LTS version. That version supplies the header version and
      // the fixed path prefix.
      Version version = Versions.getTargetVersion();
      String wireNs = version.getWireNs();

      while (version.getKind() != Version.Kind.LTS) {
         for (Version parent : version.getDirectParents()) {
            if (parent.getWireNs().equals(wireNs)) {
               version = parent;
               break;
            }
         }
      }

      return version;
   }

   private void emitHeader(String title, String version)
   {
      // Every operation path is relative to the single server URL written here.
      emitLine("openapi: 3.0.0");
      emitLine("info:", INDENT);
         emitLine("title: ", qs(title));
         emitLine("version: ", version);
      unindent();
      emitGap();
      emitLine("servers:", INDENT);
         emitLine("- url: http://localhost/sdk");
      unindent();
      emitGap();
   }

   private void emitMethods(ManagedObject managedObject)
   {
      // Methods are sorted by name so the path order in the YAML is stable across runs.
      Method methods[] = managedObject.getMethodList().toArray(METHOD_ARRAY);

      Arrays.sort(methods, NameComparator);

      String moType = getJsonName(managedObject);
      for (Method method : methods) {
         if (shouldEmit(method)) {
            pushIndent();

               // A method becomes a POST operation; the request body is added only when the method
               // has parameters.
               emitOperation(moType, method.getName(), getOpId(moType, method), "post");
   
               // Input parameters schema.
               List<Parameter> parameters = method.getParameterList();
               if (!parameters.isEmpty()) {
                  // The parameter schema is named "<moType>.<method>.params". It is only recorded
                  // here and written later under components/schemas, while the request body refers
                  // to it by name.
                  String schemaId = moType + "." + method.getName() + ".params";
                  _customObjects.add(new MethodParameters(schemaId, parameters));
                  emitRequestBody(schemaId);
               }

               // Output params.
               VmodlDecl result = method.isTask() ? Method.taskReturnDecl() : method.getReturnDecl();
               emitResponse(result, method.getFaultList());

            popIndent();
            emitGap();
         }
      }
   }

   private void emitManagedPropertyGetters(ManagedObject managedObject)
   {
      // Each released property becomes a GET operation with no request body and no fault response,
      // since NO_FAULTS is empty.
      Property properties[] = getReleasedProperties(managedObject).toArray(PROPERTY_ARRAY);

      Arrays.sort(properties, NameComparator);

      String moType = getJsonName(managedObject);
      for (Property property : properties) {
         pushIndent();

            emitOperation(moType, property.getName(), getOpId(moType, property), "get");
            emitResponse(property.getDecl(), NO_FAULTS);

         popIndent();
         emitGap();
      }
   }

   private void emitOperation(String moTypeId, String methodName, String opId, String httpMethod)
   {
      // The path is written in two pieces: emitOperationSchema emits the prefix as a partial line
      // and the next line completes it. With both URL flags off, a method path reads
      // "/<namespace>/<wireId>/<moType>/{moId}/<method>:".
      emitOperationSchema();
         emitLine("/", moTypeId, "/{", MOID_PARAM_NAME, "}/", methodName, ":");
      emitLine(INDENT, httpMethod, ":");
         emitLine(INDENT, "tags: [", moTypeId, "]");
         emitLine("operationId: ", opId);
         emitLine("parameters:", INDENT);
            emitLine("- $ref: '#/components/parameters/", MOID_PARAM_SCHEMA_NAME, "'");
            emitOperationSchemaParams();
         unindent();
   }

   private void emitOperationSchema()
   {
      // Looked up on each call, so every path prefix reflects the LTS version found by
      // getTargetVersion.
      Version targetVersion = getTargetVersion();

      if (_variableNamespace) {
         emitPartial("/{", NAMESPACE_PARAM_NAME, "}");
      } else {
         emitPartial("/", targetVersion.getNamespace());
      }

      if (_variableVersion) {
         emitPartial("/{", VERSION_PARAM_NAME, "}");
      } else {
         emitPartial("/", targetVersion.getWireId());
      }
   }

   private void emitOperationSchemaParams()
   {
      if (_variableNamespace) {
         emitLine("- $ref: '#/components/parameters/", NAMESPACE_PARAM_SCHEMA_NAME, "'");
      }

      if (_variableVersion) {
         emitLine("- $ref: '#/components/parameters/", VERSION_PARAM_SCHEMA_NAME, "'");
      }
   }

   /**
    * WITH_HASH relies on setOpIdHashes having set a custom name for every method, and OPTIMIZED
    * uses a custom name only where a collision was found. DEFAULT prefixes the type, e.g.
    * "T.reboot".
    */
   private String getOpId(String moType, Method method)
   {
      switch(_opIdFlavor) {
         case WITH_HASH:
            return method.getCustomName();
         case OPTIMIZED: {
            String customName = method.getCustomName();
            return customName != null ? customName : method.getName();
         }
         default:
            return moType + "." + method.getName();
      }
   }

   private String getOpId(String moType, Property property)
   {
      // Getter ids apply "get" and a capitalized name to the same three choices as methods, e.g.
      // property "name" on type T becomes "T.getName" by default.
      ManagedProperty managedProperty = (ManagedProperty)property;
      switch(_opIdFlavor) {
         case WITH_HASH:
            return getterName(managedProperty.getCustomName());
         case OPTIMIZED: {
            String customName = managedProperty.getCustomName();
            return getterName(customName != null? customName : managedProperty.getName());
         }
         default: {
            return moType + "." + getterName(managedProperty.getName());
         }
      }
   }

   private String getterName(String name)
   {
      // Only the first letter changes case, per capitalize, so "configStatus" gives
      // "getConfigStatus".
      return "get" + capitalize(name);
   }

   private void emitRequestBody(String schemaId)
   {
      pushIndent();
         emitLine("requestBody:", INDENT);
         emitLine("required: true");
         emitContentTags();
         emitRef(schemaId);
      popIndent();
   }

   private void emitResponse(VmodlDecl result, List<DataObject> faults)
   {
      emitLine("responses:", INDENT);

      pushIndent();
         // A void result yields a 204 with no content; any other result yields a 200 whose schema
         // is written by emitDecl.
         if (result.getTypeId() == TypeId.VOID) {
            emitLine("'204':", INDENT);
            emitOpenAPI_description("No Content");
         } else {
            emitLine("'200':", INDENT);
            emitOpenAPI_description("OK");
            emitContentTags();

            // OpenAPI 3.0 ignores keys placed beside a $ref, so an optional result is wrapped in
            // allOf to let nullable take effect. The indent opened here is not closed in this
            // method; the caller's popIndent follows it.
            if (result.isOptional()) {
               emitLine("nullable: true");
               emitLine("allOf:", INDENT);  // Wrap the optional result in allOf.
               emitPartial("- ");
               indent();
            }

               emitDecl(result);
         }
      popIndent();

      // All faults share one 500 response whose schema is their nearest common base class, so one
      // reference can describe any of them.
      if (faults.size() > 0) {
         emitLine("'500':", INDENT);
            emitOpenAPI_description("Failure");
            emitContentTags();
            emitRef(getCommonAncestor(faults));
      }
   }

   // Returns the closest base class shared by all the faults.
   VmodlObject getCommonAncestor(List<DataObject> faults)
   {
      // Chains run from the fault itself up to its root, and comparison starts at the root end.
      // Trace with chains [X, P, R] and [Y, P, R]: R and P match, X and Y differ at position 0, so
      // index becomes 1 and P is returned. The loop also compares the first fault with itself,
      // which leaves index unchanged.
      VmodlObject firstFault = faults.get(0);

      if (faults.size() == 1) {
         return firstFault;
      }

      ArrayList<VmodlObject> faultsList = getParentsList(firstFault);
      int index = 0;

      for (DataObject fault : faults) {
         ArrayList<VmodlObject> parentsList = getParentsList(fault);

         int faultsIndex = faultsList.size();
         int parentsIndex = parentsList.size();

         while (faultsIndex > index && parentsIndex > 0) {
            if (faultsList.get(--faultsIndex) != parentsList.get(--parentsIndex)) {
               index = faultsIndex + 1;
               break;
            }
         }
         // When the other chain runs out first without a mismatch, that fault is an ancestor of
         // the first, and nothing below the end of its chain is shared.
         index = Math.max(index, faultsIndex);
      }

      // If every fault's chain holds the whole first chain, index stays 0 and the first fault
      // itself is the common base.
      return faultsList.get(index);
   }

   ArrayList<VmodlObject> getParentsList(VmodlObject fault)
   {
      ArrayList<VmodlObject> result = new ArrayList<VmodlObject>();

      // The object itself is always the first entry, and the root, whose getBaseObject is null, is
      // the last.
      for (; ;) {
         result.add(fault);
         fault = fault.getBaseObject();
         if (fault == null) {
            break;
         }
      }

      return result;
   }

   private void emitContentTags()
   {
      emitLine("content:", INDENT);
      // APPLICATION_JSON already ends with a colon, so it is written as a YAML key under content.
      emitLine(APPLICATION_JSON, INDENT);
         emitLine("schema:", INDENT);
   }

   private void emitCoreObjects()
   {
      // Any and MoRef come first because the boxed primitives and every data object schema refer
      // to them.
      emitAnySchema();
      emitMoRefSchema();

      for (Primitive primitive : PRIMITIVES) {
         emitBoxedPrimitive(primitive);
      }
   }

   private void emitAnySchema()
   {
      VmodlDecl decl = new VmodlDecl(TypeId.STRING);
      // The Any schema has a single className string property and names it as the discriminator,
      // so a subtype is chosen by the className value in the JSON.
      emitSchemaObject(ANY_SCHEMA_NAME, null, getFieldList("className", decl));

      pushIndent();
         emitLine(INDENT, "discriminator:");
         emitLine(INDENT, "propertyName: className");
      popIndent();
   }

   private void emitMoRefSchema()
   {
      // container is the only optional field, so a MoRef always needs type and moId.
      VmodlDecl optionalStringDecl = new VmodlDecl(TypeId.STRING);
      optionalStringDecl.setOptional();

      Field fields[] = {
         new Field("type", new VmodlDecl(TypeId.ENUM, _moTypes)),
         new Field("moId", new VmodlDecl(TypeId.STRING)),
         new Field("container", optionalStringDecl),
      };

      emitSchemaObject(MOREF_SCHEMA_NAME, null, Arrays.asList(fields));
      // Writes the enum of managed-object type names collected during preprocessing, which the
      // "type" field refers to.
      emitEnumSchema(_moTypes);
   }

   private void emitBoxedPrimitive(Primitive primitive)
   {
      // Each primitive yields a schema such as "core.Int" holding one "value" field, plus
      // "core.Int.array" holding an array of them, and both extend Any.
      String typeName = CORE_PACKAGE + primitive.typeName;
      VmodlDecl typeDecl = new VmodlDecl(primitive.typeId);

      emitBoxedType(typeName, typeDecl);
   }

   private void emitBoxedType(String typeName, VmodlDecl typeDecl)
   {
      emitSchemaObject(typeName, _Any, getFieldList(typeDecl));
      emitBoxedArray(typeName, typeDecl);
   }

   private void emitBoxedArray(String typeName, VmodlDecl decl)
   {
      String arrayName = typeName + ".array";
      // A new declaration is built so setArray does not change the caller's decl.
      VmodlDecl arrayDecl = new VmodlDecl(decl.getTypeId(), decl.getObject());
      arrayDecl.setArray();

      emitSchemaObject(arrayName, _Any, getFieldList(arrayDecl));
   }

   private List<? extends Field> getFieldList(VmodlDecl decl)
   {
      return getFieldList("value", decl);
   }

   private List<? extends Field> getFieldList(String name, VmodlDecl decl)
   {
      Field fields[] = { new Field(name, decl) };

      return Arrays.asList(fields);
   }

   private void emitSchemaObject(String name, VmodlObject base, List<? extends Field> fields)
   {
      // emitSchemaEntry leaves the indentation raised for the schema body, and the closing
      // popIndent here follows it.
      pushIndent();
         emitSchemaEntry(name);
         emitOpenAPI_object(base, fields);
         emitGap();
      popIndent();
   }

   private void emitCustomObjects()
   {
      // _customObjects is a hash set with no defined iteration order, so entries are sorted by
      // name to keep the output stable.
      CustomObject customObjectList[] = _customObjects.toArray(CUSTOM_OBJECT_ARRAY);

      Arrays.sort(customObjectList, CustomObjectComparator);

      for (CustomObject customObject : customObjectList) {
         customObject.generate();
      }
   }

   private void emitDataObjects()
   {
      for (DataObject dataObject : _dataObjects) {
         VmodlObject base = dataObject.getBaseObject();
         // Data objects without a base still extend Any, so every data object schema carries the
         // className discriminator.
         if (base == null) {
            base = _Any;
         }

         String name = getJsonName(dataObject);
         emitSchemaObject(name, base, getReleasedProperties(dataObject));

         // Array of objects schema
         emitBoxedArray(name, new VmodlDecl(TypeId.DATA, dataObject));
      }
   }

   private void emitEnums()
   {
      for (emitters.model.Enum enumeration : _enums) {
         List<String> values = enumeration.getValueList();
         // Enums with no values get no schema at all.
         if (!values.isEmpty()) {
            emitEnumSchema(enumeration);
            // Besides the "<name>.enum" string schema, each enum gets a boxed "<name>" object and
            // a "<name>.array", like the primitives.
            emitBoxedType(getJsonName(enumeration), new VmodlDecl(TypeId.ENUM, enumeration));
         }
      }
   }

   private void emitEnumSchema(emitters.model.Enum enumeration)
   {
      pushIndent();
         emitSchemaEntry(getSchemaName(enumeration));
            emitLine("type: string");
            emitLine("enum:", INDENT);
            for (String value : enumeration.getValueList()) {
               emitLine("- ", value);
            }

            emitGap();
      popIndent();
   }

   private String getSchemaName(emitters.model.Enum enumeration)
   {
      return getJsonName(enumeration) + ".enum";
   }

   private void emitSchemaEntry(String id)
   {
      // Leaves the indentation raised for the entry body; callers close it with popIndent.
      emitLine(id, ":");
      indent();
   }

   private void emitDashRef(VmodlObject object)
   {
      emitPartial("- ");
      emitRef(object);
   }

   private void emitRef(VmodlObject object)
   {
      emitRef(getJsonName(object));
   }

   private void emitRef(String typeName)
   {
      emitPartial("$ref: ");
      emitSchemaRef(typeName);
   }

   private void emitSchemaRef(String schemaId)
   {
      emitLine("'#/components/schemas/", schemaId, "'");
   }

   private void emitDecl(VmodlDecl decl)
   {
      // For an array, the element type is written under items, so the switch below describes a
      // single element.
      if (decl.isArray()) {
         emitLine("type: array");
         emitLine("items:", INDENT);
      }

      switch(decl.getTypeId()) {
         case BOOLEAN:
            emitOpenAPI_type("boolean");
            break;

         case BYTE:
            // OpenAPI has no 8-bit or 16-bit integer formats, so bytes and shorts become integers
            // bounded by their Java ranges.
            emitOpenAPI_int(BYTE_MIN, BYTE_MAX);
            break;

         case SHORT:
            emitOpenAPI_int(SHORT_MIN, SHORT_MAX);
            break;

         case INT:
            emitOpenAPI_type("integer", "int32");
            break;

         case LONG:
            emitOpenAPI_type("integer", "int64");
            break;

         case FLOAT:
            emitOpenAPI_type("number", "float");
            break;

         case DOUBLE:
            emitOpenAPI_type("number", "double");
            break;

         case BINARY:
            emitOpenAPI_type("string", "byte");
            break;

         case DATETIME:
            emitOpenAPI_type("string", "date-time");
            break;

         case METHODNAME:
         case PROPPATH:
         case TYPENAME:
         case URI:
         case STRING:
            // Secret strings use the password format; all other string-like kinds share plain
            // string.
            if (decl.isSecret()) {
               emitOpenAPI_type("string", "password");
            } else {
               emitOpenAPI_type("string");
            }
            break;

         case ANY:
            emitRef(ANY_SCHEMA_NAME);
            break;

         case MANAGED:
            emitRef(MOREF_SCHEMA_NAME);
            break;

         case ENUM:
            emitRef(getSchemaName((emitters.model.Enum)decl.getObject()));
            break;

         case DATA:
            emitRef(decl.getObject());
            break;

         // Any type kind not listed here stops generation with an exception.
         default:
            throw new RuntimeException("Unexpected object type: " + decl.getTypeId());
      }
   }

   private void emitOpenAPI_type(String type)
   {
      emitLine("type: ", type);
   }

   private void emitOpenAPI_type(String type, String format)
   {
      emitOpenAPI_type(type);
      emitLine("format: ", format);
   }

   private void emitOpenAPI_int(String min, String max)
   {
      emitOpenAPI_type("integer");
      emitLine("minimum: ", min);
      emitLine("maximum: ", max);
   }

   private void emitOpenAPI_object(VmodlObject base, List<? extends Field> fields)
   {
      // With a base, the schema becomes an allOf of a reference to the base and the inline object
      // that follows.
      if (base != null) {
         emitLine("allOf:", INDENT);
            emitDashRef(base);
            emitPartial("- ");
            indent();
      }

      emitLine("type: object");

      // An object with no fields ends at "type: object", with neither properties nor required.
      if (fields.isEmpty()) {
         return;
      }

      List<String> requiredFields = new ArrayList<>();

      emitLine("properties:", INDENT);
      for (Field field : fields) {
         VmodlDecl decl = field.getDecl();
         String name = field.getName();

         // Every field not marked optional is listed under required, in the order the fields
         // appear.
         if (!decl.isOptional()) {
            requiredFields.add(name);
         }

         pushIndent();
            emitLine(name, ":");
            indent();
               emitDecl(decl);
         popIndent();
      }
      unindent();

      if (!requiredFields.isEmpty()) {
         emitLine("required:", INDENT);
         for (String name : requiredFields) {
            emitLine("- ", name);
         }
         unindent();
      }
   }

   private void emitOpenAPI_description(String description)
   {
      emitLine("description: \"", description, "\"");
   }

   private List<Property> getReleasedProperties(VmodlObject object)
   {
      // Starts from the property list including overrides and keeps only those shouldEmit accepts,
      // preserving their order.
      List<Property> allProperties = object.getPropertyListWithOverrides();
      List<Property> properties = new ArrayList<Property>(allProperties.size());

      for (Property property : allProperties) {
         if (shouldEmit(property)) {
            properties.add(property);
         }
      }

      return properties;
   }

   private void emitMoIdParameter()
   {
      // Each path parameter is defined once here and referenced by name from every operation.
      pushIndent();
         emitLine(MOID_PARAM_NAME, ":");
         emitLine(INDENT, "name: ", MOID_PARAM_NAME);
         emitLine("in: path");
         emitLine("required: true");
         emitLine("schema:", INDENT);
         emitLine("type: string");

         emitGap();
      popIndent();
   }

   private void emitNamespaceParameter()
   {
      pushIndent();
         emitLine(NAMESPACE_PARAM_SCHEMA_NAME, ":");
         emitLine(INDENT, "name: ", NAMESPACE_PARAM_NAME);
         emitLine("in: path");
         emitLine("required: true");
         emitLine("schema:", INDENT);
         emitLine("type: string");

         emitGap();
      popIndent();
   }

   private void emitVersionParameter()
   {
      pushIndent();
         emitLine(VERSION_PARAM_SCHEMA_NAME, ":");
         emitLine(INDENT, "name: ", VERSION_PARAM_NAME);
         emitLine("in: path");
         emitLine("required: true");
         emitLine("schema:", INDENT);
         emitLine("type: string");

         emitGap();
      popIndent();
   }

  //
  // Private classes.
  //

   private abstract class CustomObject
   {
      /**
       * A schema recorded while paths are emitted and written later by generate; _name is also its
       * sort key.
       */
      CustomObject(String name)
      {
         _name = name;
      }

      abstract void generate();

      protected final String _name;
   }

   private class MethodParameters extends CustomObject
   {
      /**
       * Parameters are passed straight to emitSchemaObject as fields, so each becomes a property
       * and each non-optional one is required.
       */
      MethodParameters(String name, List<Parameter> parameters)
      {
         super(name);

         _parameters = parameters;
      }

      @Override
      void generate()
      {
         emitSchemaObject(_name, /*base=*/null, _parameters);
      }

      private final List<Parameter> _parameters;
   }

   /**
    * Picks how operation ids are built: type-qualified names, names with a hash for every member,
    * or hashes only where names collide.
    */
   enum OP_ID_FLAVOR
   {
      DEFAULT,
      WITH_HASH,
      OPTIMIZED,
   }

   //
   // Private static utils.
   //

   private static String getJsonName(VmodlObject object)
   {
      // The computed name is stored with setCustomName, so later calls return it without
      // recomputing. With package "vmodl.query" the prefix is "query.", and with an empty package
      // there is none.
      String jsonName = object.getCustomName();
      if (jsonName == null) {
         jsonName = getJsonPackagePrefix(object) + object.getFullClassName();
         object.setCustomName(jsonName);
      }

      return jsonName;
   }

   private static String getJsonPackagePrefix(VmodlObject object)
   {
      String packageName = object.getPackage();
      // Packages listed in NS_REMAP are replaced by their mapped value; all others are used as
      // they are, and a dot follows either.
      if (packageName.isEmpty()) {
         return "";
      }

      String remap = NS_REMAP.get(packageName);
      return (remap != null ? remap : packageName) + ".";
   }

   private static String calcHash(ManagedObject managedObject)
   {
      // Only the first two bytes of the digest are used, giving four lowercase hex digits, so two
      // objects can share a hash.
      MessageDigest digest = Versions.initDigest();
      digest.update(VmodlDecl.toBytes(getJsonName(managedObject)));
      byte[] result = digest.digest();

      return String.format("%02x%02x", result[0], result[1]);
   }

   static String getNameHashCombo(String name, String hash)
   {
      // For example, "reset" with hash "0f3a" gives "reset_0f3a".
      return name + "_" + hash;
   }

   //
   // Private classes.
   //

   private static class Primitive
   {
      /**
       * Pairs the suffix of a core schema name with the type kind used for its value field.
       */
      Primitive(String typeName, TypeId typeId)
      {
         this.typeName = typeName;
         this.typeId = typeId;
      }

      String typeName;
      TypeId typeId;
   }

   //
   // Private members.
   //

   private final OP_ID_FLAVOR _opIdFlavor;
   /**
    * Both flags are fixed at construction and are read by the path prefix and by the parameter
    * definitions, so the two always agree.
    */
   private final boolean _variableNamespace;
   private final boolean _variableVersion;
   private final Set<CustomObject> _customObjects;

   //
   // Private statics.
   //

   private static final Comparator<VmodlApi> NameComparator = new Comparator<VmodlApi>()
   {
      // Uses String.compareTo, so the order is case-sensitive with uppercase before lowercase.
      @Override
      public int compare(VmodlApi lhs, VmodlApi rhs)
      {
         return lhs.getName().compareTo(rhs.getName());
      }
   };

   private static final Comparator<CustomObject> CustomObjectComparator = new Comparator<CustomObject>()
   {
      @Override
      public int compare(CustomObject lhs, CustomObject rhs)
      {
         return lhs._name.compareTo(rhs._name);
      }
   };

   /**
    * CORE_PACKAGE adds the dot, so core schemas and remapped names read as "core.<Name>".
    */
   private static final String CORE_NAMESPACE = "core";
   private static final String CORE_PACKAGE = CORE_NAMESPACE + ".";
   private static final String ANY_SCHEMA_NAME = "Any";
   private static final String MOREF_SCHEMA_NAME = "MoRef";
   private static final String MOID_PARAM_NAME = "moId";
   private static final String MOID_PARAM_SCHEMA_NAME = MOID_PARAM_NAME;
   private static final String NAMESPACE_PARAM_NAME = "urlNamespace";
   private static final String NAMESPACE_PARAM_SCHEMA_NAME = NAMESPACE_PARAM_NAME;
   private static final String VERSION_PARAM_NAME = "urlVersion";
   private static final String VERSION_PARAM_SCHEMA_NAME = VERSION_PARAM_NAME;

   /**
    * Static, so every instance shares _Any and the _moTypes enum, and the values added during
    * preprocessing stay in it.
    */
   private static final DataObject _Any = new DataObject(new DummyRawObject("Any", ""), null);  // root object.
   private static final emitters.model.Enum _moTypes = new emitters.model.Enum(new DummyRawObject("MoTypes", ""), null);  // root enum.

   /**
    * Each entry produces a boxed core schema and its array schema, in this order.
    */
   private static final Primitive PRIMITIVES[] = {
      new Primitive("Boolean"     , TypeId.BOOLEAN),
      new Primitive("Byte"        , TypeId.BYTE),
      new Primitive("Short"       , TypeId.SHORT),
      new Primitive("Int"         , TypeId.INT),
      new Primitive("Long"        , TypeId.LONG),
      new Primitive("Float"       , TypeId.FLOAT),
      new Primitive("Double"      , TypeId.DOUBLE),
      new Primitive("String"      , TypeId.STRING),
      new Primitive("DateTime"    , TypeId.DATETIME),
      new Primitive("URI"         , TypeId.URI),
      new Primitive("Binary"      , TypeId.BINARY),
      new Primitive("TypeName"    , TypeId.TYPENAME),
      new Primitive("PropPath"     , TypeId.PROPPATH),
      new Primitive("MethodName"  , TypeId.METHODNAME),
      new Primitive("MoRef"       , TypeId.MANAGED),
   };

   private static final Map<String, String> NS_REMAP = new HashMap<>();
   static {
      // These vmodl packages are renamed in schema names; vmodl.fault lands under core.fault.
      NS_REMAP.put("vmodl"        , CORE_NAMESPACE);
      NS_REMAP.put("vmodl.fault"  , CORE_PACKAGE + "fault");
      NS_REMAP.put("vmodl.query"  , "query");

      NS_REMAP.put("vmodl.reflect", "\0");
      NS_REMAP.put("vmodl.infra"  , "\0");
   }

   /**
    * Zero-length arrays passed to toArray to give the result its element type.
    */
   private static final Method METHOD_ARRAY[] = new Method[0];
   private static final Property PROPERTY_ARRAY[] = new Property[0];
   private static final CustomObject CUSTOM_OBJECT_ARRAY[] = new CustomObject[0];
   private static final List<DataObject> NO_FAULTS = new ArrayList<DataObject>();

   // OpenAPI type constants.
   private static final String BYTE_MIN = "-128";
   /**
    * Kept as strings because they are written verbatim as the minimum and maximum of an integer
    * schema.
    */
   private static final String BYTE_MAX = "127";
   private static final String SHORT_MIN = "-32768";
   private static final String SHORT_MAX = "32767";

   /**
    * Carries its own trailing colon because it is emitted as a YAML mapping key.
    */
   private static final String APPLICATION_JSON = "application/json:";
}
