/*
 * Writes one OpenAPI 3.0 YAML document, joap.yaml, describing the vSphere API from the VMODL
 * object registry. The constructor resolves the Any, ManagedObjectReference and MethodFault
 * objects and enumerates the managed objects, data objects and enums that pass the LTS,
 * non-internal and non-core filter. emitObjects first writes the paths section: a POST operation
 * per method and a GET operation per released property of each managed object. While writing
 * methods it records request-parameter schemas in _customObjects, which emitCustomObjects later
 * writes under components/schemas, so paths must be emitted first. All helpers share the inherited
 * indentation state, so each INDENT, indent or pushIndent must be balanced by an unindent or
 * popIndent.
 */
package emitters.generators.joap.legacy;

import emitters.ObjectRegistry;
import emitters.Utils;
import emitters.Versions;
import emitters.VmodlEmitter;
import emitters.generators.joap.ObjectsEnumerator;
import emitters.lists.CoreObjects;
import emitters.model.DataObject;
import emitters.model.Field;
import emitters.model.ManagedObject;
import emitters.model.Method;
import emitters.model.Parameter;
import emitters.model.Property;
import emitters.model.Version;
import emitters.model.VmodlApi;
import emitters.model.VmodlDecl;
import emitters.model.VmodlObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Generator for an OpenAPI 3 spec
 */
public class OpenAPI3_dx extends VmodlEmitter {
   //
   // C'tor
   //
   public OpenAPI3_dx(Map<String, String> options, String folder) {
      _folder = folder;

      _Any = ObjectRegistry.getObject(Utils.AnyClassName);
      _MoRef = ObjectRegistry.getObject(Utils.ManagedObjectReferenceClassName);
      _MethodFault = ObjectRegistry.getObject(Utils.MethodFaultClassName);

      ObjectsEnumerator enumerator = enumerateObjects();
      _managedObjects = enumerator.getManagedObjects();
      _dataObjects = enumerator.getDataObjects();
      _enums = enumerator.getEnums();
      // Filled by emitMethods with one parameter schema per method that has parameters, and read
      // by emitCustomObjects; the capacity is only a sizing hint.
      _customObjects = new HashSet<CustomObject>(_managedObjects.length * 4);

      // Two-space indentation keeps nested YAML mappings aligned.
      setIndentSpaces("  ");
   }

   ObjectsEnumerator enumerateObjects() {
      // Admits an object only if it is LTS and not internal, and it is not in the core object
      // list, which is built once per filter instance.
      class EnumeratorFilter implements ObjectsEnumerator.Filter {
         public boolean shouldEmit(VmodlObject object) {
            return OpenAPI3_dx.shouldEmit(object) &&
                   !_coreObjects.contains(object);
         }

         private final CoreObjects _coreObjects = new CoreObjects();
      }
      return new ObjectsEnumerator(ObjectRegistry.getAllObjects(),
                                   new EnumeratorFilter());
   }

   //
   // Public interface imported from VmodlEmitter
   //
   public void emitObjects(List<VmodlObject> objects) {
      beginFile(_folder + "/joap.yaml");
      emitHeader("vSphere APIs", getTargetVersion().getWireId());
      // Opens the paths mapping; every operation emitted below is nested one level under it.
      emitLine("paths:", INDENT);

      // emit REST api for methods
      for (ManagedObject managedObject : _managedObjects) {
         emitMethods(managedObject);
         emitManagedPropertyGetters(managedObject);
      }
      // Closes paths so that components starts back at the top level.
      unindent();

      // emit data structures
      emitLine("components:", INDENT);
      emitLine("schemas:", INDENT);
      // Core schemas come first because every other schema refers to Any, directly or through its
      // base chain.
      emitCoreObjects();
      emitCustomObjects();
      emitDataObjects();
      emitEnums();
      endFile();
   }

   /**
    * Return the LTS version corresponding to the target version.
    */
   private Version getTargetVersion() {
      // Moves up through direct parents, taking the first one with the same wire namespace, until
      // it reaches an LTS version, so the header reports an LTS wire ID.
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

   private void emitHeader(String title, String version) {
      emitLine("openapi: 3.0.0");
      emitLine("info:", INDENT);
      emitLine("title: ", qs(title));
      emitLine("version: ", version);
      unindent();
      emitGap();
      emitLine("servers:", INDENT);
      // Every operation path is relative to this single /sdk server URL.
      emitLine("- url: http://localhost/sdk");
      unindent();
      emitGap();
   }

   //
   // Emit Endpoints
   //
   private void emitMethods(ManagedObject managedObject) {
      // Sorting by name keeps the operation order the same across runs.
      Method[] methods = managedObject.getMethodList().
                            toArray(METHOD_ARRAY);
      Arrays.sort(methods, NameComparator);

      String path = getPathFor(managedObject);
      for (Method method : methods) {
         if (!shouldEmit(method)) {
            continue;
         }
         pushIndent();
         String methodName = method.getName();
         // For path Folder and method CreateFolder, this gives operationId Folder_CreateFolder,
         // and its parameter schema is named Folder_CreateFolder_params.
         String opId = path + "_" + methodName;
         emitOperation(path, methodName, "post", opId);

         // Emit parameters (if any)
         List<Parameter> parameters = method.getParameterList();
         // Methods without parameters get no requestBody and no parameter schema.
         if (!parameters.isEmpty()) {
            String name = opId + "_params";
            _customObjects.add(new MethodParameters(name, parameters));
            emitRequestBody(name);
         }

         // Emit return
         VmodlDecl result = method.isTask()? Method.taskReturnDecl() :
                                             method.getReturnDecl();
         List<DataObject> faults = method.getFaultList();
         // emitResponse does not read opId.
         emitResponse(result, faults, opId);
         popIndent();
         emitGap();
      }
   }

   private void emitManagedPropertyGetters(ManagedObject managedObject) {
      Property[] properties = getReleasedProperties(managedObject).
                                  toArray(PROPERTY_ARRAY);
      Arrays.sort(properties, NameComparator);

      String path = getPathFor(managedObject);
      for (Property property : properties) {
         String methodName = property.getName();
         // Getter operation IDs join the path, _Get and the capitalized property name, so they
         // cannot collide with method operation IDs that lack that infix.
         String opId = path + "_Get" + capitalize(methodName);
         pushIndent();
         emitOperation(path, methodName, "get", opId);
         // With NO_FAULTS, getters never get a 500 response.
         emitResponse(property.getDecl(), NO_FAULTS, null);
         popIndent();
         emitGap();
      }
   }

   private void emitOperation(String   path,
                              String   methodName,
                              String   httpMethod,
                              String   opId) {
      // Produces a path key such as /Folder/{moId}/CreateFolder:, with the HTTP verb and
      // operationId nested beneath it.
      emitLine("/", path, "/{moId}/", methodName, ":");
      emitLine(INDENT, httpMethod, ":");
      emitLine(INDENT, "operationId: ", opId);
      pushIndent();
      // Every operation takes the managed object ID as a required string path parameter named
      // moId.
      emitLine("parameters:", INDENT);
      emitLine("- name: moId", INDENT);
      emitLine("in: path");
      emitLine("required: true");
      emitLine("schema:");
      emitLine("\t", "type: string");
      popIndent();
   }

   /**
    * The body schema is only a reference to the named custom object, which emitCustomObjects
    * defines later.
    */
   private void emitRequestBody(String schemaId) {
      pushIndent();
      emitLine("requestBody:", INDENT);
      emitLine("required: true");
      emitContentTags();
      emitRef(schemaId);
      popIndent();
   }

   private void emitResponse(VmodlDecl result,
                             List<DataObject> faults,
                             String opId) {
      emitLine("responses:", INDENT);
      pushIndent();
      emitLine("'200':", INDENT);
      emitOpenAPI_description("OK");
      // Void results get a bare 200 response with no content.
      if (result.getTypeId() != VmodlDecl.TypeId.VOID) {
         emitContentTags();
         emitDecl(result);
         // An optional result may be absent, so a 204 sibling is added. Popping and pushing again
         // returns indentation to the level of '200' before it is written.
         if (result.isOptional()) {
            popIndent();
            pushIndent();
            emitLine("'204':", INDENT);
            emitOpenAPI_description("OK");
         }
      }
      // Restores the level saved at the start, closing the success responses, so '500' lines up
      // with '200'.
      popIndent();
      DataObject fault = selectRepresentativeFault(faults);
      if (fault != null) {
         emitLine("'500':", INDENT);
         emitOpenAPI_description("Failure");
         emitContentTags();
         emitRef(fault);
      }
   }

   private void emitContentTags() {
      emitLine("content:", INDENT);
      emitLine(APPLICATION_JSON, INDENT);
      emitLine("schema:", INDENT);
   }

   // Any declared fault is represented by the generic MethodFault schema
   private DataObject selectRepresentativeFault(List<DataObject> faults) {
      // Any non-empty fault list maps to MethodFault, so at most one 500 response is written,
      // whatever faults are declared.
      return faults.size() > 0? (DataObject) _MethodFault : null;
   }

   //
   // Emit Data Models
   //
   private abstract class CustomObject {
      /**
       * Schema written under components/schemas as _name, with generate writing its body at the
       * current indentation.
       */
      CustomObject(String name) {
         _name = name;
      }

      abstract void generate();

      final String _name;
   }

   private class MethodParameters extends CustomObject {
      MethodParameters(String name, List<Parameter> parameters) {
         super(name);
         _parameters = parameters;
      }

      void generate() {
         // Parameters become object properties with no base schema. Non-optional parameters are
         // listed under required.
         emitOpenAPI_object(null, _parameters);
      }

      private final List<Parameter> _parameters;
   }

   private void emitCoreObjects() {
      // Any is an object with a className property that acts as the discriminator for every schema
      // derived from it.
      emitAnySchema();
      emitBoxedPrimitive("Boolean", BOOLEAN_DECL);
      emitBoxedPrimitive("Byte", BYTE_DECL);
      emitBoxedPrimitive("Short", SHORT_DECL);
      emitBoxedPrimitive("Int", INT_DECL);
      emitBoxedPrimitive("Long", LONG_DECL);
      emitBoxedPrimitive("Float", FLOAT_DECL);
      emitBoxedPrimitive("Double", DOUBLE_DECL);
      emitBoxedPrimitive("Binary", BINARY_DECL);
      emitBoxedPrimitive("DateTime", DATETIME_DECL);
      emitBoxedPrimitive("String", STRING_DECL);
   }

   private void emitAnySchema() {
      emitLine("Any:");
      emitOpenAPI_object(null, Arrays.asList(ANY_DECL));
      emitLine("\t", "discriminator:");
      emitLine("\t\t", "propertyName: className");
   }

   private void emitBoxedPrimitive(String primitive, Field[] decl) {
      emitLine("Boxed", primitive, ":");
      // Each boxed primitive extends Any through allOf and adds a single value property, for
      // example BoxedInt with an int32 value.
      emitOpenAPI_object(_Any, Arrays.asList(decl));
   }

   private void emitCustomObjects() {
      // Sort custom objects for file stability
      CustomObject[] customObjectList = _customObjects.toArray(CUSTOM_OBJECT_ARRAY);
      // HashSet iteration order is unspecified, so names are sorted to give stable output.
      Arrays.sort(customObjectList, CustomObjectComparator);

      for (CustomObject customObject : customObjectList) {
         emitLine(customObject._name, ":");
         customObject.generate();
      }
   }

   private void emitDataObjects() {
      for (DataObject dataObject : _dataObjects) {
         VmodlObject base = dataObject.getBaseObject();
         // Data objects without a base extend Any, so every data object schema reaches Any through
         // its allOf chain.
         if (base == null) {
            base = _Any;
         }
         emitLine(getSchemaIdFor(dataObject), ":");
         emitOpenAPI_object(base, getReleasedProperties(dataObject));
      }
   }

   private void emitEnums() {
      for (emitters.model.Enum enum_ : _enums) {
         List<String> values = enum_.getValueList();
         // Enums with no values produce no schema.
         if (!values.isEmpty()) {
            pushIndent();
            emitLine(getSchemaIdFor(enum_) + ":", INDENT);
            emitLine("type: string");
            emitLine("enum:", INDENT);
            for (String value : values) {
               emitLine("- ", value);
            }
            popIndent();
         }
      }
   }

   //
   // Helpers
   //
   private String getPathFor(ManagedObject managedObject) {
      // Path segments and schema IDs both use the WSDL name, so a managed object's path matches
      // its type name.
      return managedObject.getWsdlName();
   }

   private String getSchemaIdFor(VmodlObject object) {
      return object.getWsdlName();
   }

   private void emitDashRef(VmodlObject obj) {
      emitPartial("- ");
      emitRef(obj);
   }

   private void emitRef(VmodlObject object) {
      emitRef(getSchemaIdFor(object));
   }

   private void emitRef(String target) {
      // All references point into components/schemas by schema ID.
      emitLine("$ref: '#/components/schemas/", target, "'");
   }

   private void emitDecl(VmodlDecl decl) {
      // For arrays, the element type emitted below is nested under items. The INDENT is left for
      // the caller's popIndent to undo.
      if (decl.isArray()) {
         emitLine("type: array");
         emitLine("items:", INDENT);
      }
      switch(decl.getTypeId()) {
         case BOOLEAN:
            emitOpenAPI_type("boolean");
            break;

         case BYTE:
            // Byte and short have no OpenAPI format, so they are plain integers bounded by the
            // Java ranges.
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
            emitOpenAPI_type("string");
            break;

         case ANY:
            emitRef(_Any);
            break;

         case MANAGED:
            // Managed object values are sent as ManagedObjectReference, not as the object's own
            // schema.
            emitRef(_MoRef);
            break;

         case ENUM:
         case DATA:
            // Enum and data types refer to their own schema by WSDL name.
            emitRef(decl.getObject());
            break;

         default:
            // A type ID not handled above stops generation instead of writing an invalid schema.
            throw new RuntimeException("Unexpected object type : " +
                                       decl.getTypeId());
      }
   }

   private void emitOpenAPI_type(String type) {
      emitLine("type: ", type);
   }

   private void emitOpenAPI_type(String type, String format) {
      emitOpenAPI_type(type);
      emitLine("format: ", format);
   }

   private void emitOpenAPI_int(String min, String max) {
      emitOpenAPI_type("integer");
      emitLine("minimum: ", min);
      emitLine("maximum: ", max);
   }

   private void emitOpenAPI_object(VmodlObject base,
                                   List<? extends Field> fields) {
      // This INDENT is balanced by the final unindent, or by the one on the early return for empty
      // fields.
      emitLine(INDENT, "type: object");
      if (base != null) {
         // Inheritance is written as allOf with a single reference to the base schema.
         emitLine("allOf:", INDENT);
         emitDashRef(base);
         unindent();
      }
      if (fields.isEmpty()) {
         unindent();
         return;
      }
      // For fields a (required) and b (optional), this writes properties a and b, then required
      // with only a.
      List<String> requiredFields = new ArrayList<String>();
      emitLine("properties:", INDENT);
      for (Field field : fields) {
         VmodlDecl decl = field.getDecl();
         String name = field.getName();
         if (!decl.isOptional()) {
            requiredFields.add(name);
         }
         // pushIndent and popIndent restore the property level after emitDecl, whatever
         // indentation it leaves behind.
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
      unindent();
   }

   private void emitOpenAPI_description(String description) {
      emitLine("description: \"", description, "\"");
   }

   // We do not differentiate the properties between
   // ManagedObject and DataObject
   /**
    * Get inclusive list of released and visible properties
    * @param object vmodl object for which list of properties is retrieved
    * @return inclusive list of released and visible properties
    */
   private List<Property> getReleasedProperties(VmodlObject object) {
      // Includes inherited and overridden properties, keeps their order, and drops those that are
      // non-LTS or internal.
      List<Property> allProperties = object.getPropertyListWithOverrides();
      List<Property> properties = new ArrayList<Property>(allProperties.size());
      for (Property property : allProperties) {
         if (shouldEmit(property)) {
            properties.add(property);
         }
      }
      return (properties);
   }

   //
   // Data Members
   //
   private static boolean shouldEmit(VmodlApi vmodlApi) {
      // An API element is emitted only if its version is an LTS version and it is not marked
      // internal.
      return (vmodlApi.getVersion().getKind() == Version.Kind.LTS &&
              !vmodlApi.isInternal());
   }

   private static final Comparator<VmodlApi> NameComparator =
   new Comparator<VmodlApi>() {
      public int compare(VmodlApi lhs, VmodlApi rhs) {
         // Case-sensitive String ordering, so uppercase names sort before lowercase ones.
         return (lhs.getName().compareTo(rhs.getName()));
      }
   };

   private static final Comparator<CustomObject> CustomObjectComparator =
   new Comparator<CustomObject>() {
      public int compare(CustomObject lhs, CustomObject rhs) {
         return (lhs._name.compareTo(rhs._name));
      }
   };

   // Static data
   private static final Method[] METHOD_ARRAY = new Method[0];
   /**
    * Empty typed arrays let toArray return arrays of the element type for sorting.
    */
   private static final Property[] PROPERTY_ARRAY = new Property[0];
   private static final CustomObject[] CUSTOM_OBJECT_ARRAY = new CustomObject[0];
   /**
    * Shared empty fault list that getters pass to emitResponse.
    */
   private static final List<DataObject> NO_FAULTS = new ArrayList<DataObject>();

   /**
    * The className field written into the Any schema and named as its discriminator.
    */
   private static final Field[] ANY_DECL = new Field[] {
      new Field("className", new VmodlDecl(VmodlDecl.TypeId.STRING))
   };

   /**
    * Each wrapper declaration holds one required field named value of the matching primitive type.
    */
   private static final Field[] BOOLEAN_DECL = new Field[] {
      new Field("value", new VmodlDecl(VmodlDecl.TypeId.BOOLEAN))
   };

   private static final Field[] BYTE_DECL = new Field[] {
      new Field("value", new VmodlDecl(VmodlDecl.TypeId.BYTE))
   };

   private static final Field[] SHORT_DECL = new Field[] {
      new Field("value", new VmodlDecl(VmodlDecl.TypeId.SHORT))
   };

   private static final Field[] INT_DECL = new Field[] {
      new Field("value", new VmodlDecl(VmodlDecl.TypeId.INT))
   };

   private static final Field[] LONG_DECL = new Field[] {
      new Field("value", new VmodlDecl(VmodlDecl.TypeId.LONG))
   };

   private static final Field[] FLOAT_DECL = new Field[] {
      new Field("value", new VmodlDecl(VmodlDecl.TypeId.FLOAT))
   };

   private static final Field[] DOUBLE_DECL = new Field[] {
      new Field("value", new VmodlDecl(VmodlDecl.TypeId.DOUBLE))
   };

   private static final Field[] BINARY_DECL = new Field[] {
      new Field("value", new VmodlDecl(VmodlDecl.TypeId.BINARY))
   };

   private static final Field[] DATETIME_DECL = new Field[] {
      new Field("value", new VmodlDecl(VmodlDecl.TypeId.DATETIME))
   };

   private static final Field[] STRING_DECL = new Field[] {
      new Field("value", new VmodlDecl(VmodlDecl.TypeId.STRING))
   };

   // Object enumeration
   private final VmodlObject _Any;
   /**
    * The schema that MANAGED declarations refer to.
    */
   private final VmodlObject _MoRef;
   /**
    * The only schema used for 500 responses.
    */
   private final VmodlObject _MethodFault;
   private final ManagedObject[] _managedObjects;
   private final DataObject[] _dataObjects;
   private final emitters.model.Enum[] _enums;
   private final Set<CustomObject> _customObjects;

   /**
    * Bounds of Java byte and short, written as minimum and maximum.
    */
   private final static String BYTE_MIN = "-128";
   private final static String BYTE_MAX = "127";
   private final static String SHORT_MIN = "-32768";
   private final static String SHORT_MAX = "32767";
   /**
    * Includes the trailing colon because it is written as a YAML mapping key.
    */
   private final static String APPLICATION_JSON = "application/json:";

   // Output folder
   private final String _folder;
}
