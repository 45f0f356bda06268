/*
 * Generates OpenAPI 3.0 YAML documents from VMODL model objects. It writes one file per top-level
 * object, a namespace paths file and a combined namespace file. Data objects become slice, group
 * and full schemas; managed objects become GET paths for properties and POST paths for methods,
 * each method with an input schema. Cross-file `$ref`s are relative paths. Objects from other
 * namespaces are written under a namespace-prefixed folder and collected in `_externalNsObjects`
 * until none are left. Per-file flags and tags are reset by `emitHeader`, so each file must be
 * opened with `beginFile` and then given a header before any schemas or paths.
 */
package emitters.generators.joap.legacy;

import emitters.ApiFilter;
import emitters.ObjectRegistry;
import emitters.Utils;
import emitters.Versions;
import emitters.VmodlEmitter;
import emitters.model.DataObject;
import emitters.model.Field;
import emitters.model.ManagedObject;
import emitters.model.Method;
import emitters.model.Parameter;
import emitters.model.Property;
import emitters.model.Version;
import emitters.model.VmodlDecl;
import emitters.model.VmodlObject;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Emitter that turns VMODL objects into OpenAPI 3 YAML, splitting each data object into a slice of
 * its own fields plus wrapper schemas that compose those slices.
 */
public class OpenAPI3_sliced extends VmodlEmitter {
    /////////////////////////////////////////////////////////////////////
    // Public methods
    /////////////////////////////////////////////////////////////////////

    /**
     * OpenAPI3 emitter
     */
    public OpenAPI3_sliced(Map<String, String> options, String folder) {
        _folder = folder;
        // The target namespace decides which objects are local and which are external (see
        // `isExternalNsObj`), and it names the two namespace-level files.
        _namespace = Versions.getTargetVersion().getNamespace();
        // These registry objects are resolved once and later compared by identity (`==`) against
        // the objects being emitted, so they must be the same instances the registry hands out
        // elsewhere.
        _any = ObjectRegistry.getObject(Utils.AnyClassName);
        _managedObjectReference = ObjectRegistry.getObject(Utils.ManagedObjectReferenceClassName);
        _dataObject = ObjectRegistry.getObject(Utils.DataObjectClassName);
        _dynamicData = ObjectRegistry.getObject(Utils.DynamicDataClassName);
        _methodFault = ObjectRegistry.getObject(Utils.MethodFaultClassName);
        _runtimeFault = ObjectRegistry.getObject(Utils.RuntimeFaultClassName);
        _managedObjectNotFound = ObjectRegistry.getObject(Utils.ManagedObjectNotFoundClassName);
        setIndentSpaces("  ");
    }

    @Override
    public void emitObjects(List<VmodlObject> objects) {
        // Emitting these objects can record more external-namespace objects in
        // `_externalNsObjects` through `emitRefRemap`.
        for (VmodlObject obj : objects) {
            emitObj(obj);
        }
        // Emits external objects in rounds until a round discovers nothing new; emitting one
        // external object can reference further external ones.
        Set<VmodlObject> exEmitted = new HashSet<>();
        Set<VmodlObject> exToEmit = new HashSet<>(_externalNsObjects);
        while (!exToEmit.isEmpty()) {
            // Iterates a copy, because `emitObj` may add to `_externalNsObjects` during the loop;
            // iterating the live set would fail with a concurrent modification.
            for (VmodlObject obj : exToEmit) {
                emitObj(obj);
                exEmitted.add(obj);
            }
            // The next round holds only objects added during this round, so each external object
            // is written at most once.
            exToEmit = new HashSet<>(_externalNsObjects);
            exToEmit.removeAll(exEmitted);
        }
        // Both namespace files rely on the `_emitted*` lists filled while the per-object files
        // were written, so they must come last.
        emitNsPaths();
        emitNsAll();
    }

    // Private methods

    private void emitObj(VmodlObject obj) {
        // Filtered objects get no file at all, and nothing they would reference is recorded.
        if (!_filter.shouldEmit(obj)) return;

        // The file name comes from `getObjectFileNameRemap`, so external objects land under the
        // namespace-prefixed folder that remapped `$ref`s point to.
        beginFileForObject(obj);
        dispatchEmitObject(obj, true);
        emitFileTags();
        endFile();
    }

    private String tagName(VmodlObject obj) {
        return obj.getWsdlName();
    }

    private String tagDescription(VmodlObject obj) {
        return obj.getQualifiedVmodlType();
    }

    private void emitFileTags() {
        // Files without any path operations have no tags, so no empty `tags:` key is written.
        if (_fileTags.isEmpty()) return;
        emitLine("tags:", INDENT);
        // `_fileTags` is a `HashSet`, so the tags appear in no fixed order, and each object
        // appears at most once even if it had several operations.
        for (VmodlObject obj : _fileTags) {
            emitLine("- name: " + qq(tagName(obj)));
            emitLine("\tdescription: ", qq(tagDescription(obj)));
        }
        unindent();
    }

    private void emitNsPaths() {
        // For a namespace "a.b" this is "a/b/a.b_paths.yaml" under the output folder.
        beginFile(_namespace.replace(".", "/") + "/" + _namespace + "_paths.yaml");
        String title = _namespace + " namespace paths";
        emitHeader(title, Versions.getTargetVersion().getVmodlName());
        // Writes paths for every in-namespace managed object already emitted. The schemas those
        // paths reference stay in their per-object files and are reached through relative `$ref`s.
        for (ManagedObject mo : _emittedMoObjects) {
            emitMoPaths(mo);
        }
        emitFileTags();
        endFile();
    }

    private void emitNsAll() {
        // While this flag is set, `relativePath` returns "" so every `$ref` points inside this
        // single file. Everything referenced must therefore be emitted here too.
        _forceLocalRefs = true;
        beginFile(_namespace + "_all.yaml");
        String title = _namespace + " namespace paths";
        emitHeader(title, Versions.getTargetVersion().getVmodlName());

        // Base objects that never got their own file are written first, so references to them
        // resolve locally in this file.
        for (VmodlObject obj : _baseObjects) {
            if (obj.getKind() == VmodlObject.Kind.DataObject && !_emittedDoObjects.contains(obj)) {
                emitDoImpl((DataObject) obj, false);
            }
        }
        // Schemas are written in the order enums, data objects, then method inputs. All of these
        // come before the paths, so they stay under the one `components:` header.
        for (emitters.model.Enum obj : _emittedEnumObjects) {
            emitEnumImpl(obj);
        }
        for (DataObject obj : _emittedDoObjects) {
            emitDoImpl(obj, false);
        }
        // The PropertyCollector is appended so its method inputs and paths appear in the combined
        // file even when no per-object file emitted it. If it is already in the list, it is not
        // added again.
        VmodlObject propertyCollector = ObjectRegistry.getObject("vmodl.query.PropertyCollector");
        if (propertyCollector != null && !_emittedMoObjects.contains(propertyCollector)) {
            _emittedMoObjects.add((ManagedObject) propertyCollector);
        }
        // Input schemas go in before any paths. `emitCompSchemas` writes the `components:` header
        // only once, so later schemas must not follow the `paths:` section.
        for (ManagedObject mo : this._emittedMoObjects) {
            emitMoMethodInputs(mo);
        }


        for (ManagedObject mo : _emittedMoObjects) {
            emitMoPaths(mo);
        }
        emitFileTags();
        endFile();
        // The flag is cleared so that any later file goes back to using relative references.
        _forceLocalRefs = false;

    }

    private void emitMo(ManagedObject obj, boolean topLevel) {
        // Only a top-level object starts a YAML document; nested managed objects are written into
        // their top-level object's file.
        if (topLevel) {
            emitHeader(obj, "ManagedObject");
        }
        // Nested data objects and enums are written before this object's method inputs and paths,
        // so every schema precedes the `paths:` key.
        emitNestedObjects(obj);
        // Nested managed objects also reach this line through recursion, so the queue gathers the
        // top-level object and all nested managed objects for one pass.
        _queuedObjects.add(obj);
        if (!topLevel) return;
        // Only the top-level object emits the queued managed objects
        for (ManagedObject mo : _queuedObjects) {
            // External-namespace managed objects are skipped here and below; they get no input
            // schemas or paths in this file and are never added to `_emittedMoObjects`.
            if (!isExternalNsObj(mo)) emitMoMethodInputs(mo);
        }
        // Second pass, after all input schemas: paths are written only once the `components:`
        // section is complete.
        for (ManagedObject mo : _queuedObjects) {
            if (!isExternalNsObj(mo)) {
                emitMoPaths(mo);
                _emittedMoObjects.add(mo);
            }
        }
        // Cleared so that managed objects from this file are not emitted again into the next
        // top-level file.
        _queuedObjects.clear();
    }

    private void emitMoMethodInputs(ManagedObject obj) {
        // Sorted by WSDL name for stable output. A `TreeSet` keeps just one of several methods
        // that share a WSDL name, because the comparator returns 0 for them.
        SortedSet<Method> methods = new TreeSet<>(new MethodComparator());
        methods.addAll(obj.getMethodList());
        for (Method meth : methods) {
            if (!_filter.shouldEmit(meth)) continue;
            // This mirrors `emitMethodParams`: a method whose parameters are all filtered gets
            // neither an input schema nor a `requestBody` that would reference one.
            if (!hasUnfilteredField(meth.getParameterList())) continue;
            pushIndent();
            // Callers bracket this with `pushIndent` and `popIndent`; the two indent steps
            // `emitCompSchemas` adds put the schema name under `components.schemas`.
            emitCompSchemas();
            emitMethodInputHeader(meth);
            emitDoSliceFields(meth.getParameterList());
            emitGap();
            popIndent();
        }
    }

    private void emitMoPaths(ManagedObject obj) {
        emitMoProperties(obj);
        emitMethods(obj);
    }

    private void emitMoProperties(VmodlObject obj) {
        // Each released property becomes a read-only GET operation that returns the property
        // value.
        for (Property prop : obj.getPropertyListWithOverrides()) {
            if (!_filter.shouldEmit(prop)) continue;
            VmodlDecl decl = prop.getDecl();
            // The operation id joins the object's and property's WSDL names without a separator:
            // "Foo" and "bar" give "Foobar".
            String opId = obj.getWsdlName() + prop.getWsdlName();
            pushIndent();
            emitPaths();
            emitMethodHeader("get", obj, prop.getName(), "ManagedProperty", opId);
            emitLine("responses:", INDENT);
            emitResult(decl);
            // Every property path declares the same two fault responses: 404 for a missing managed
            // object and 500 for a runtime fault.
            emitFaultResponse("404", _managedObjectNotFound);
            emitFaultResponse("500", _runtimeFault);
            emitGap();
            popIndent();
        }
    }

    private void emitMethodHeader(String verb, VmodlObject obj,
                                  String method, String type, String operationId) {
        // A qualified type "a.b.Foo" and method "Bar" give the path key "/a/b/Foo/{mo_id}/Bar:".
        emitLine("/", obj.getQualifiedVmodlType().replace(".", "/"), "/{mo_id}/", method, ":");
        indent();
        // The `mo_id` parameter is declared at path level. The following `popIndent` returns to
        // that level, so the verb key becomes a sibling of `parameters`.
        pushIndent();
        emitLine("summary: ", qq(obj.getName() + " " + method + " " + type));
        emitLine("parameters:", INDENT);
        emitLine("- name: " + qq("mo_id"), INDENT);
        emitLine("in: path");
        emitLine("description: ", qq("Managed object Id"));
        emitLine("required: true");
        emitLine("schema:");
        emitLine("\ttype: string");
        popIndent();
        emitLine(verb + ":", INDENT);
        emitLine("tags: [", qq(tagName(obj)), "]");
        emitLine("operationId: ", operationId);
        emitLine("description: ",  qq(obj.getName() + " " + method + " " + type));
        emitMethodSecurity();
        // Records the object so that `emitFileTags` declares its tag at the end of the current
        // file.
        _fileTags.add(obj);
    }

    private void emitMethodSecurity() {
        emitLine("security: []"); // No security
    }

    private void emitResult(VmodlDecl decl) {
        pushIndent();
        emitLine("'200':", INDENT);
        emitLine("description: ", "success");
        // A void result gets a 200 response with only a description and no content; `emitDecl`
        // itself rejects `VOID`.
        if (decl.getTypeId() != VmodlDecl.TypeId.VOID) {
            emitLine("content:", INDENT);
            emitLine(qq("application/json") + ":", INDENT);
            emitLine("schema:", INDENT);
            emitDecl(decl);
        }
        popIndent();
    }

    void emitWrapDecl(VmodlDecl decl) {
        pushIndent();
        if (decl.isPrimitive()) {
            emitLine("type: object");
            emitLine("properties:", INDENT);
            emitLine("value:", INDENT);
        }
        emitDecl(decl);
        popIndent();
    }

    private void emitFaultResponse(String code, VmodlObject obj) {
        pushIndent();
        // `qs` quotes the status code, so YAML reads "404" as a string key and not as a number.
        emitLine(qs(code) + ":", INDENT);
        emitLine("description: ", qq(obj.getName()));
        emitLine("content:", INDENT);
        emitLine(qq("application/json") + ":", INDENT);
        emitLine("schema:", INDENT);
        // The remap variant both points at the fault's external-namespace file when needed and
        // records that file's root object for emission.
        emitRefRemap(obj);
        popIndent();
    }

    private void emitMethodParams(Method meth) {
        List<Parameter> params = meth.getParameterList();
        // No `requestBody` is written when there are no parameters, or when every parameter is
        // filtered out.
        if (params.size() == 0) return;
        if (!hasUnfilteredField(params)) return;
        pushIndent();
        emitLine("requestBody:", INDENT);
        emitLine("required: true");
        emitLine("content:", INDENT);
        emitLine(qq("application/json") + ":", INDENT);
        emitLine("schema:", INDENT);
        emitMethodInputRef(meth);
        popIndent();
    }

    private void emitMethodInputRef(Method meth) {
        // Input schemas are written into the file of the method's root container, so the reference
        // targets that file and not the method's direct container.
        VmodlObject cont = meth.getContainer().getRootContainer();
        String mname = getMethodInputTypeName(meth);
        emitLine("$ref: ", makeRef(getRefFileNameRemap(cont), mname));
    }

    private void emitMethods(ManagedObject obj) {
        SortedSet<Method> methods = new TreeSet<>(new MethodComparator());
        methods.addAll(obj.getMethodList());
        for (Method meth : methods) {
            if (!_filter.shouldEmit(meth)) continue;
            pushIndent();
            emitPaths();
            emitMethodHeader("post", obj, meth.getName(), "ManagedMethod", meth.getWsdlName());
            emitMethodParams(meth);
            emitLine("responses:", INDENT);
            emitResult(meth.getReturnDecl());
            emitFaultResponse("404", _managedObjectNotFound);
            emitFaultResponse("500", _runtimeFault);
            // Declared faults get codes counting down from 490, and filtered faults use no code.
            // For faults [A filtered, B, C], B gets 490 and C gets 489.
            int faultCode = 490;
            for (VmodlObject fault : meth.getFaultList()) {
                if (!_filter.shouldEmit(fault)) continue;
                emitFaultResponse(Integer.toString(faultCode), fault);
                faultCode--;
            }
            emitGap();
            popIndent();
        }
    }


    private void emitEnum(emitters.model.Enum obj, boolean topLevel) {
        if (topLevel) {
            emitHeader(obj, "EnumObject");
        }
        // Recorded so that the combined namespace file can write this enum again.
        _emittedEnumObjects.add(obj);
        emitEnumImpl(obj);
    }

    private void emitEnumImpl(emitters.model.Enum obj) {
        pushIndent();
        emitCompSchemas();
        emitLine(obj.getWsdlName() + ":", INDENT);
        emitLine("type: string");
        emitLine("enum:", INDENT);
        // Version and value lists are read by the same index, so they are expected to be the same
        // length.
        List<Version> vers = obj.getValueVersionList();
        List<String> values = obj.getValueList();
        for (int i = 0; i < values.size(); i++) {
            Version ver = vers.get(i);
            // A value with no version is always kept; otherwise the release filter decides.
            if (ver == null || _filter.shouldEmit(ver)) {
                // emit enum
                emitLine("- ", qq(values.get(i)));
            }
        }
        popIndent();
    }

    private void emitEnumExample(emitters.model.Enum obj) {
        List<Version> vers = obj.getValueVersionList();
        List<String> values = obj.getValueList();
        for (int i = 0; i < values.size(); i++) {
            Version ver = vers.get(i);
            // Only the first value that passes the filter is used as the example. If none passes,
            // nothing is written after the caller's `example: ` prefix.
            if (ver == null || _filter.shouldEmit(ver)) {
                // emit enum and stop
                emitPartial(qq(values.get(i)));
                return;
            }
        }
    }

    private void emitDo(DataObject obj, boolean topLevel) {
        if (topLevel) {
            emitHeader(obj, "DataObject");
        }
        // Nested objects are written first, then this one. The object is recorded for the combined
        // file whether or not it is top-level.
        emitNestedObjects(obj);
        _emittedDoObjects.add(obj);
        emitDoImpl(obj, topLevel);
    }

    private void emitDoAsString(DataObject obj, String format, String example,
                                boolean topLevel) {
        emitLine(obj.getWsdlName() + ":", INDENT);
        emitLine("description: ", makeDescription(obj, topLevel));
        emitLine("example: ", qq(example));
        emitLine("type: string");
        // `MethodName`, `PropertyPath`, `TypeName` and `URI` pass an empty format, so they get no
        // `format` key.
        if (!format.isEmpty())
            emitLine("format: ", format);
        // Closes the indent level opened by the name line.
        unindent();
    }

    private boolean emitSpecialDo(DataObject obj, boolean topLevel) {
        // Anything
        if (obj == _any) {
            emitAnySchema(obj, topLevel);
            return true;
        }
        // Binary
        if (obj == ObjectRegistry.getObject("vmodl.Binary")) {
            emitDoAsString(obj, "byte", "QmluYXJ5REF0YQ==", topLevel);
            return true;
        }
        // DateTime
        if (obj == ObjectRegistry.getObject("vmodl.DateTime")) {
            emitDoAsString(obj, "date-time", "1985-04-28T23:20:50.52Z", topLevel);
            return true;
        }
        // MethodName
        if (obj == ObjectRegistry.getObject("vmodl.MethodName")) {
            emitDoAsString(obj, "", "methodname", topLevel);
            return true;
        }
        // PropertyPath
        if (obj == ObjectRegistry.getObject("vmodl.PropertyPath")) {
            emitDoAsString(obj, "", "property.path", topLevel);
            return true;
        }
        // TypeName
        if (obj == ObjectRegistry.getObject("vmodl.TypeName")) {
            emitDoAsString(obj, "", "typename", topLevel);
            return true;
        }
        // URI
        if (obj == ObjectRegistry.getObject("vmodl.URI")) {
            emitDoAsString(obj, "", "http://localhost/sdk", topLevel);
            return true;
        }
        return false;
    }

    private void emitDoImpl(DataObject obj, boolean topLevel) {
        pushIndent();
        emitCompSchemas();
        // Ordinary data objects get up to three schemas: a slice "Foo_s" with their own fields, a
        // group "Foo_g" when they are group objects, and the full "Foo".
        if (!emitSpecialDo(obj, topLevel)) {
            emitDoSlice(obj, topLevel);
            if (isGroupObject(obj)) emitDoGroup(obj, topLevel);
            emitDoSchema(obj, topLevel);
        }
        emitGap();
        popIndent();
    }

    private void emitDoSlice(DataObject obj, boolean topLevel) {
        pushIndent();
        // The slice holds only the fields this object declares or overrides; inherited fields are
        // supplied by the base objects' slices.
        emitDoHeader(obj, SLICE_SUFFIX, topLevel);
        emitDoSliceFields(obj.getPropertyListWithOverrides());
        popIndent();
    }

    private void emitDoSliceExample(DataObject obj) {
        emitPartial("{");
        emitDoSliceFieldsExample(obj.getPropertyListWithOverrides());
        emitPartial("}");
    }

    private boolean hasUnfilteredField(Collection<? extends Field> fields) {
        for (Field f : fields) {
            if (_filter.shouldEmit(f)) return true;
        }
        return false;
    }


    private void emitDoSliceFields(Collection<? extends Field> fields) {
        boolean hasProps = false;
        // Non-optional fields are collected while walking the fields, so that the `required` list
        // covers exactly the fields that were emitted.
        List<String> required = new ArrayList<>();
        pushIndent();
        for (Field f : fields) {
            if (!_filter.shouldEmit(f)) continue;
            if (!hasProps) {
                emitLine("properties:", INDENT);
                hasProps = true;
            }
            VmodlDecl decl = f.getDecl();
            if (!decl.isOptional()) {
                required.add(f.getName());
            }
            pushIndent();
            emitLine(f.getName() + ":", INDENT);
            emitDecl(decl);
            popIndent();
        }
        // If every field is filtered, an empty `properties: {}` is written, so the schema still
        // declares an object with no properties.
        if (!hasProps) {
            emitLine("properties: {}");
        }
        popIndent();
        // Written after `popIndent` so that `required` sits at schema level, beside `properties`,
        // and it is left out when empty.
        if (!required.isEmpty()) {
            emitLine("required: [", join(required), "]");
        }
    }

    private void emitDoSliceFieldsExample(Collection<? extends Field> fields) {
        boolean firstProp = true;
        for (Field f : fields) {
            if (!_filter.shouldEmit(f)) continue;
            VmodlDecl decl = f.getDecl();
            // Examples hold only required fields, separated by ", ". Two required ints a and b
            // give `"a":42, "b":42`.
            if (decl.isOptional()) continue;
            if (!firstProp) {
                emitPartial(", ");
            } else {
                firstProp = false;
            }
            emitPartial(qq(f.getName()), ":");
            emitDeclExample(decl);
        }
    }

    private void emitDoSchema(DataObject obj, boolean topLevel) {
        pushIndent();
        emitDoHeader(obj, "", topLevel);
        // `_any` is always handled by `emitSpecialDo` before this method is reached, so meeting it
        // here is treated as an error.
        if (obj == _any) {
            throw new RuntimeException("Unexpected object type : " + obj.getQualifiedVmodlType());
        } else {
            emitDoSchemaFields(obj);
        }
        popIndent();
    }

    private void emitDoGroupExample(DataObject obj) {
        emitPartial("{");
        String propName = toPropName(obj);
        emitPartial(qq(propName) + ":");
        emitDoSliceExample(obj);
        emitPartial("}");
    }

    private void emitDoSchemaExample(DataObject obj) {
        emitPartial("{");
        if (obj == _any) {
            emitAnyFieldsExample();
        } else {
            emitDoSchemaFieldsExample(obj);
        }
        emitPartial("}");
    }

    private void emitDoSchemaFields(DataObject obj){
            emitLine("properties:", INDENT);
            // The full schema is a composition: one property per base-class slice, each
            // referencing that base's "_s" schema and each required.
            List<String> required = emitDoBaseSliceFields(obj);
            // A group object delegates to its "_g" schema, which holds its own and its
            // descendants' slices. Any other object lists descendant slices directly, and those
            // are not required.
            if (isGroupObject(obj)) {
                required.add(emitGroupProperty(obj));
            } else {
                emitDoChildSliceFields(obj);
            }
            unindent();
            // If all base objects were skipped and no group property was added, no `required` key
            // is written.
            if (!required.isEmpty()) {
                emitLine("required: [", join(required), "]");
            }
    }

    private void emitDoSchemaFieldsExample(DataObject obj) {
        boolean hasBaseFields = emitDoBaseSliceFieldsExample(obj);
        if (isGroupObject(obj)) {
            // The comma is needed only when base slices were written; otherwise the group property
            // opens the example object.
            if (hasBaseFields) {
                emitPartial(",");
            }
            emitGroupPropertyExample(obj);
        }
    }

    private void emitAnySchema(DataObject obj, boolean topLevel){
        if (obj != _any) {
            throw new RuntimeException("Unexpected object type : " + obj.getQualifiedVmodlType());
        }
        // `TypeKind` is written in the same file just before `Any`, because `emitAnyFields`
        // references it with a file-local `#/components/schemas/TypeKind`.
        emitTypeKindEnum();
        pushIndent();
        emitDoHeader(obj, "", topLevel);
        emitAnyFields(obj);
        popIndent();
    }

    private void emitTypeKindEnum() {
        pushIndent();
        emitLine("TypeKind:", INDENT);
        emitLine("type: string");
        emitLine("enum:", INDENT);
        emitLine("- boolean");
        emitLine("- byte");
        emitLine("- short");
        emitLine("- int");
        emitLine("- long");
        emitLine("- float");
        emitLine("- double");
        emitLine("- string");
        emitLine("- datetime");
        emitLine("- typename");
        emitLine("- methodname");
        emitLine("- proppath");
        emitLine("- uri");
        emitLine("- binary");
        emitLine("- dataobject");
        emitLine("- moref");
        emitLine("- fault");
        emitLine("- array");
        popIndent();
    }


    private void emitAnyFields(DataObject obj) {
        emitLine("properties:", INDENT);
        emitLine("kind:");
        // Both `kind` and `elementKind` take values from the `TypeKind` enum.
        emitLine("\t$ref: '#/components/schemas/TypeKind'");
        emitLine("elementKind:");
        emitLine("\t$ref: '#/components/schemas/TypeKind'");
        emitLine("boolean:");
        emitLine("\ttype: ", "boolean");
        emitLine("integer:");
        emitLine("\ttype: ", "integer");
        emitLine("\tformat: ", "int64");
        emitLine("number:");
        emitLine("\ttype: ", "number");
        emitLine("\tformat: ", "double");
        emitLine("string:");
        emitLine("\ttype: ", "string");
        emitLine("binary:");
        emitLine("\ttype: ", "string");
        emitLine("\tformat: ", "byte");
        emitLine("moref:", INDENT);
        // References to `ManagedObjectReference` use the plain file path and record nothing, while
        // `DataObject` and `MethodFault` go through the remap.
        emitRef(_managedObjectReference);
        unindent();
        emitLine("dataobject:", INDENT);
        emitRefRemap(_dataObject);
        unindent();
        emitLine("fault:", INDENT);
        emitRefRemap(_methodFault);
        unindent();
        // Each array property opens and closes its own indent level, so every property stays a
        // sibling under `properties`.
        pushIndent();
        emitLine("booleanArray:", INDENT);
        emitLine("type: array");
        emitLine("items:", INDENT);
        emitLine("type: ", "boolean");
        popIndent();
        pushIndent();
        emitLine("integerArray:", INDENT);
        emitLine("type: array");
        emitLine("items:", INDENT);
        emitLine("type: ", "integer");
        emitLine("format: ", "int64");
        popIndent();
        pushIndent();
        emitLine("numberArray:", INDENT);
        emitLine("type: array");
        emitLine("items:", INDENT);
        emitLine("type: ", "number");
        emitLine("format: ", "double");
        popIndent();
        pushIndent();
        emitLine("stringArray:", INDENT);
        emitLine("type: array");
        emitLine("items:", INDENT);
        emitLine("type: ", "string");
        popIndent();
        pushIndent();
        emitLine("binaryArray:", INDENT);
        emitLine("type: array");
        emitLine("items:", INDENT);
        emitLine("type: ", "string");
        emitLine("format: ", "byte");
        popIndent();
        pushIndent();
        emitLine("morefArray:", INDENT);
        emitLine("type: array");
        emitLine("items:", INDENT);
        emitRef(_managedObjectReference);
        popIndent();
        pushIndent();
        emitLine("dataobjectArray:", INDENT);
        emitLine("type: array");
        emitLine("items:", INDENT);
        emitRefRemap(_dataObject);
        popIndent();
        pushIndent();
        emitLine("faultArray:", INDENT);
        emitLine("type: array");
        emitLine("items:", INDENT);
        emitRefRemap(_methodFault);
        popIndent();
        // Closes the `properties` level opened at the start of the method.
        unindent();
    }

    private void emitAnyFieldsExample() {
        emitPartial(qq("kind"), ":", qq("string"), ",");
        emitPartial(qq("string"), ": ", qq("any_string"));
    }

    private String emitSliceProperty(VmodlObject obj) {
        String propName = toPropName(obj);
        emitLine(propName + ":", INDENT);
        // Points at the object's "_s" schema. The returned name lets callers add it to a
        // `required` list.
        emitRefRemap(obj, SLICE_SUFFIX);
        unindent();
        return propName;
    }

    private void emitSlicePropertyExample(VmodlObject obj) {
        String propName = toPropName(obj);
        emitPartial(qq(propName) + ":");
        emitDoSliceExample((DataObject) obj);
    }

    private void emitGroupPropertyExample(VmodlObject obj) {
        String propName = toPropName(obj);
        emitPartial(qq(propName) + ":");
        emitDoGroupExample((DataObject) obj);
    }

    private String emitGroupProperty(VmodlObject obj) {
        String propName = toPropName(obj);
        emitLine(propName + ":", INDENT);
        emitRefRemap(obj, GROUP_SUFFIX);
        unindent();
        return propName;
    }

    private List<String> emitDoBaseSliceFields(DataObject obj) {
        List<String> required = new ArrayList<>();
        List<VmodlObject> baseObjs = obj.getBaseObjectList();
        // Mutates the list returned by `getBaseObjectList` directly, so the same list also carries
        // the object itself when it is not a group object.
        if (!isGroupObject(obj)) {
            baseObjs.add(obj); // Always emit local properties
        }
        for (VmodlObject baseObj : baseObjs) {
            // The root `DataObject` and `DynamicData` never get a slice property. Their fields are
            // therefore not part of derived schemas.
            if (baseObj == _dynamicData || baseObj == _dataObject) continue;
            required.add(emitSliceProperty(baseObj));
        }
        return required;
    }

    private boolean emitDoBaseSliceFieldsExample(DataObject obj) {
        List<VmodlObject> baseObjs = obj.getBaseObjectList();
        if (!isGroupObject(obj)) {
            baseObjs.add(obj); // Always emit local properties
        }
        boolean firstProp = true;
        for (VmodlObject baseObj : baseObjs) {
            if (baseObj == _dynamicData || baseObj == _dataObject) continue;
            if (!firstProp) {
                emitPartial(", ");
            } else {
                firstProp = false;
            }
            emitSlicePropertyExample(baseObj);
        }
        return !firstProp;
    }


    private int emitDoChildSliceFields(DataObject obj) {
        int count = 0;
        List<VmodlObject> descendentsList = new ArrayList<>();
        // Collects descendants transitively, but does not expand past group objects.
        getAllDescendents(obj, descendentsList);

        for (VmodlObject descendent : descendentsList) {
            if (!_filter.shouldEmit(descendent)) continue;
            if (descendent.getKind() != VmodlObject.Kind.DataObject) continue;
            // Core objects and `DynamicData` are skipped even when they are descendants, so they
            // never become child slices.
            if (_coreObjectsEx.contains(descendent)) continue;
            if (descendent == _dynamicData) continue;

            // A group descendant is referenced by its "_g" schema, which already contains its own
            // subtree; this is why `getAllDescendents` does not recurse into it.
            if (isGroupObject(descendent)) {
                emitGroupProperty(descendent);
            } else {
                emitSliceProperty(descendent);
            }
            ++count;
        }
        return count;
    }

    private void getAllDescendents(VmodlObject object, List<VmodlObject> descendentsList){
        Set<VmodlObject> descendents = object.getDescendents();
        descendentsList.addAll(descendents);

        for (VmodlObject descendent : descendents) {
            // The group object itself stays in the list, but its descendants are reached only
            // through its group schema.
            if (_groupObjects.contains(descendent)) continue;
            getAllDescendents(descendent, descendentsList);
        }
    }

    private void emitDoGroup(DataObject obj, boolean topLevel) {
        pushIndent();
        emitDoHeader(obj, GROUP_SUFFIX, topLevel);
        emitDoGroupFields(obj);
        popIndent();
    }

    private void emitDoGroupFields(DataObject obj) {
        emitLine("properties:", INDENT);
        // The group's own slice is the only required property; descendant slices are optional, so
        // a payload carries at most the subtypes it uses.
        String propName = emitSliceProperty(obj);
        emitDoChildSliceFields(obj);
        unindent();
        emitLine("required: [", propName, "]");
    }


    private void emitDecl(VmodlDecl decl) {
        // For arrays, the type lines below become the `items` schema. An int array gives "type:
        // array", then "items:" with "type: integer" and "format: int32".
        if (decl.isArray()) {
            emitLine("type: array");
            emitLine("items:", INDENT);
        }
        switch (decl.getTypeId()) {
            case BOOLEAN: {
                emitLine("type: ", "boolean");
                break;
            }
            // `BYTE`, `SHORT` and `INT` all map to int32, and `LONG` maps to int64.
            case BYTE: {
                emitLine("type: ", "integer");
                emitLine("format: ", "int32");
                break;
            }
            case SHORT: {
                emitLine("type: ", "integer");
                emitLine("format: ", "int32");
                break;
            }
            case INT: {
                emitLine("type: ", "integer");
                emitLine("format: ", "int32");
                break;
            }
            case LONG: {
                emitLine("type: ", "integer");
                emitLine("format: ", "int64");
                break;
            }
            case FLOAT: {
                emitLine("type: ", "number");
                emitLine("format: ", "float");
                break;
            }
            case DOUBLE: {
                emitLine("type: ", "number");
                emitLine("format: ", "double");
                break;
            }
            case STRING: {
                emitLine("type: ", "string");
                break;
            }
            // The special string types are referenced by plain file path without remap, so they
            // are not recorded as external objects.
            case DATETIME: {
                emitRef(ObjectRegistry.getObject("vmodl.DateTime"));
                break;
            }
            case TYPENAME: {
                emitRef(ObjectRegistry.getObject("vmodl.TypeName"));
                break;
            }
            case METHODNAME: {
                emitRef(ObjectRegistry.getObject("vmodl.MethodName"));
                break;
            }
            case PROPPATH: {
                emitRef(ObjectRegistry.getObject("vmodl.PropertyPath"));
                break;
            }
            case URI: {
                emitRef(ObjectRegistry.getObject("vmodl.URI"));
                break;
            }
            case BINARY: {
                emitRef(ObjectRegistry.getObject("vmodl.Binary"));
                break;
            }
            // `Any` is referenced through the remap, which records its root container if `Any` is
            // in another namespace.
            case ANY: {
                emitRefRemap(_any);
                break;
            }
            // Void is not a valid schema type; `emitResult` skips this method for void returns.
            case VOID: {
                throw new RuntimeException("Unexpected object type : " + decl.getTypeId());
            }
            case ENUM: {
                VmodlObject enumobj = decl.getObject();
                emitRef(enumobj);
                break;
            }
            // Every managed-object reference, whatever the managed type, is typed as the common
            // `ManagedObjectReference` schema.
            case MANAGED: {
                emitRef(_managedObjectReference);
                break;
            }
            case DATA: {
                VmodlObject obj = decl.getObject();
                if (obj != null) {
                    emitRefRemap(obj);
                } else {
                    throw new RuntimeException("Decl without object type: " + decl.getTypeId());
                }
                break;
            }
            default:
                throw new RuntimeException("Unexpected object type : " + decl.getTypeId());
        }
    }

    private void emitDeclExample(VmodlDecl decl) {
        // Brackets wrap the single element example, so an int array gives "[42]".
        if (decl.isArray()) {
            emitPartial("[");
        }
        switch (decl.getTypeId()) {
            case BOOLEAN: {
                emitPartial("false");
                break;
            }
            case BYTE:
            case SHORT:
            case INT:
            case LONG: {
                emitPartial("42");
                break;
            }
            case FLOAT:
            case DOUBLE: {
                emitPartial("3.14");
                break;
            }
            case STRING: {
                emitPartial(qq("string"));
                break;
            }
            case DATETIME: {
                emitPartial(qq("1985-04-28T23:20:50.52Z"));
                break;
            }
            case TYPENAME: {
                emitPartial(qq("typename"));
                break;
            }
            case METHODNAME: {
                emitPartial(qq("methodname"));
                break;
            }
            case PROPPATH: {
                emitPartial(qq("propname"));
                break;
            }
            case URI: {
                emitPartial(qq("http://localhost/api"));
                break;
            }
            case BINARY: {
                emitPartial(qq("QmluYXJ5REF0YQ=="));
                break;
            }
            case ANY: {
                emitDoSchemaExample((DataObject) _any);
                break;
            }
            case VOID: {
                throw new RuntimeException("Unexpected object type : " + decl.getTypeId());
            }
            case ENUM: {
                VmodlObject enumobj = decl.getObject();
                emitEnumExample((emitters.model.Enum) enumobj);
                break;
            }
            case MANAGED: {
                emitDoSchemaExample((DataObject) _managedObjectReference);
                break;
            }
            case DATA: {
                // Data-object arrays have no element example, which leaves the bracket pair empty:
                // "[]".
                if (decl.isArray()){
                    break;
                }
                VmodlObject obj = decl.getObject();
                if (obj != null) {
                    emitDoSchemaExample((DataObject) obj);
                } else {
                    throw new RuntimeException("Decl without object type: " + decl.getTypeId());
                }
                break;
            }
            default:
                throw new RuntimeException("Unexpected object type : " + decl.getTypeId());
        }
        if (decl.isArray()) {
            emitPartial("]");
        }
    }

    private void emitNestedObjects(VmodlObject obj) {
        // Sorted by class name for stable output; nested objects sharing a class name collapse to
        // one.
        SortedSet<VmodlObject> nestedObjects = new TreeSet<>(new VmodlObjectComparator());
        nestedObjects.addAll(obj.getNestedList());
        for (VmodlObject nested : nestedObjects) {
            if (!_filter.shouldEmit(nested))
                continue;
            dispatchEmitObject(nested, false);
        }
    }

    private void dispatchEmitObject(VmodlObject obj, boolean topLevel) {
        // Top-level calls open a document header; nested calls add to the current file.
        switch (obj.getKind()) {
            case DataObject:
                emitDo((DataObject) obj, topLevel);
                break;
            case Enum:
                emitEnum((emitters.model.Enum) obj, topLevel);
                break;
            case ManagedObject:
                emitMo((ManagedObject) obj, topLevel);
                break;
            default:
                throw new RuntimeException("Unexpected VmodlObject Kind");
        }
    }

    private void emitHeader(VmodlObject obj, String decltype) {
        Version version = obj.getVersion();
        String title = obj.getName() + " " + decltype;
        // Objects without a version get "None" as the version in the info block.
        String ver = (version != null) ? version.getVmodlName() : "None";
        emitHeader(title, ver);
    }

    private void emitHeader(String title, String version) {
        pushIndent();
        emitLine("openapi: 3.0.0");
        emitLine("servers:", INDENT);
        emitLine("- url: http://localhost/sdk", INDENT);
        emitLine("description: Joap server");
        popIndent();
        pushIndent();
        emitLine("info:", INDENT);
        emitLine("title: ", title);
        emitLine("version: ", version);
        emitLine("description: ", "Joap API");
        emitLine("contact:", INDENT);
        emitLine("name: ", "Example Vendor");
        popIndent();
        emitGap();
        // Reset for each new file. Without this, a file would miss its `components:` or `paths:`
        // key because the previous file had already set the flag.
        _hasCompSchemas = false;
        _hasPaths = false;
        _fileTags.clear();
    }

    private void emitCompSchemas() {
        if (!_hasCompSchemas) {
            // Written once per file; later calls just step into `schemas` so the next schema lines
            // up with the earlier ones.
            emitLine("components:");
            emitLine("\tschemas:");
            _hasCompSchemas = true;
        }
        // Two levels: one for `components`, one for `schemas`. Callers undo them with `popIndent`.
        indent();
        indent();
    }

    private void emitPaths() {
        if (!_hasPaths) {
            // Written once per file. Callers wrap each path in `pushIndent` and `popIndent` to
            // undo the indent step below.
            emitLine("paths:");
            _hasPaths = true;
        }
        indent();
    }

    private String getRefFileName(VmodlObject obj) {
        return getObjectFileName(obj.getRootContainer());
    }

    private String getRefFileNameRemap(VmodlObject obj) {
        return getObjectFileNameRemap(obj.getRootContainer());
    }

    private String makeRef(String fname, String name) {
        // Current file "out/a/b/X_do.yaml" and target "out/a/c/Y_do.yaml" give
        // "../c/Y_do.yaml#/components/schemas/Y"; for the same file the ref is just
        // "#/components/schemas/Y".
        String relFname = relativePath(fullFname(fname), getFilename());
        return qs(relFname + "#/components/schemas/" + name);
    }

    private String makeRef(VmodlObject obj, String suffix) {
        String fname = getRefFileName(obj);
        return makeRef(fname, obj.getWsdlName() + suffix);
    }

    private String makeRefRemap(VmodlObject obj, String suffix) {
        // The remapped name matches where `beginFileForObject` writes external objects, so
        // remapped references resolve to those copies.
        String fname = getRefFileNameRemap(obj);
        return makeRef(fname, obj.getWsdlName() + suffix);
    }

    private void emitRef(VmodlObject obj, String suffix) {
        emitLine("$ref: ", makeRef(obj, suffix));
    }

    private void emitRef(VmodlObject obj) {
        emitRef(obj, "");
    }

    private void emitRefRemap(VmodlObject obj, String suffix) {
        // Records the root container, not the object itself, because files are written per root
        // object.
        if (isExternalNsObj(obj)) {
            _externalNsObjects.add(obj.getRootContainer());
        }
        emitLine("$ref: ", makeRefRemap(obj, suffix));
    }

    private void emitRefRemap(VmodlObject obj) {
        emitRefRemap(obj, "");
    }


    private boolean isExternalNsObj(VmodlObject obj) {
        // Expects the object to have a version; the version's namespace decides external or local.
        return !obj.getVersion().getNamespace().equals(_namespace);
    }

    private void emitDoHeader(VmodlObject obj, String suffix, boolean topLevel) {
        emitLine(obj.getWsdlName() + suffix + ":", INDENT);
        emitLine("description: ", makeDescription(obj, topLevel));
        emitPartial("example: ");
        // The example matches the schema kind: a slice example for "_s", a group example for "_g",
        // and otherwise the full composed example.
        if (suffix.equals(SLICE_SUFFIX)) {
            emitDoSliceExample((DataObject) obj);
        } else if (suffix.equals(GROUP_SUFFIX)) {
            emitDoGroupExample((DataObject) obj);
        } else {
            emitDoSchemaExample((DataObject) obj);
        }
        emitGap();
        emitLine("type: object");
    }

    private String getMethodInputTypeName(Method meth) {
        // Method "Bar" gives the input schema name "Bar_i".
        return meth.getWsdlName() + METHOD_INPUT_SUFFIX;
    }

    private int emitMethodInputHeader(Method meth) {
        emitLine(getMethodInputTypeName(meth) + ":", INDENT);
        emitLine("description: ", makeDescription(meth));
        emitPartial("example: {");
        // Only required parameters appear in the example, in the same comma-separated form used
        // for slices.
        emitDoSliceFieldsExample(meth.getParameterList());
        emitLine("}");
        emitLine("type: object");
        return 1;
    }

    private boolean isGroupObject(VmodlObject obj) {
        return _groupObjects.contains(obj);
    }

    private String makeDescription(VmodlObject obj, boolean topLevel) {
        VmodlObject cont = obj.getContainer();
        String contStr = (cont != null) ? cont.getName() : "null";
        // A nested, non-fault "Foo" inside "Bar" gives "Foo DataObject Nested Container: Bar". A
        // top-level "Foo" with no container gives "Foo DataObject Container: null".
        String desc = obj.getName() + (obj.isFault() ? " FaultClass" : "") + " DataObject" + (topLevel ? "" : " Nested") + " Container: " + contStr;

        return qq(desc);
    }

    private String makeDescription(Method meth) {
        // No separator is inserted: method "Bar" gives "BarMethod Input".
        String desc = meth.getWsdlName() + "Method Input";
        return qq(desc);
    }


    private String toPropName(VmodlObject obj) {
        return obj.getWsdlName();
    }

    private String getObjectFileSuffix(VmodlObject obj) {
        // Any kind other than a managed object, enums included, uses the "_do" suffix.
        if (obj.getKind() == VmodlObject.Kind.ManagedObject) {
            return "_mo";
        }
        return "_do";
    }

    private String getObjectFileName(VmodlObject obj) {
        return getObjectFileName(obj.getQualifiedVmodlType(), getObjectFileSuffix(obj));
    }

    private String getObjectFileNameRemap(VmodlObject obj) {
        String fname = getObjectFileName(obj);
        if (isExternalNsObj(obj)) {
            // For namespace "a.b", external object file "x/Y_do.yaml" becomes "a/b/_x/Y_do.yaml".
            fname = _namespace.replace(".", "/") + "/_" + fname;
        }
        return fname;
    }

    private String getObjectFileName(String qtype, String suffix) {
        // "a.b.Foo" with "_mo" gives "a/b/Foo_mo.yaml".
        return qtype.replace('.', '/') + suffix + ".yaml";
    }

    private void beginFileForObject(VmodlObject obj) {
        beginFile(getObjectFileNameRemap(obj));
    }

    @Override
    protected void beginFile(String filename) {
        // Prefixing the folder here keeps `getFilename()` comparable with `fullFname` results in
        // `relativePath`.
        super.beginFile(fullFname(filename));
    }

    private String fullFname(String fname) {
        return _folder + '/' + fname;
    }

    private String relativePath(String path, String base) {
        // A reference to the file being written needs only the fragment part.
        if (path.equals(base)) return "";
        // Set only while the combined namespace file is written, where every schema is local.
        if (_forceLocalRefs) return "";
        Path fname = Paths.get(path).getFileName();
        Path pathAbsolute = Paths.get(path).getParent();
        Path pathBase = Paths.get(base).getParent();
        // Only the parent folders are relativized, and the file name is appended afterwards, so
        // the result always ends with the target file's name.
        Path pathRelative = pathBase.relativize(pathAbsolute);
        pathRelative = pathRelative.resolve(fname);
        return pathRelative.toString();
    }

    // Private Class

    private static class VmodlObjectComparator implements Comparator<VmodlObject> {
        @Override
        public int compare(VmodlObject lhs, VmodlObject rhs) {
            // Ordering by class name makes nested-object output deterministic; equal class names
            // count as duplicates in a `TreeSet`.
            return lhs.getClassName().compareTo(rhs.getClassName());
        }    // compare
    }        // static class VmodlObjectComparator

    private static class MethodComparator implements Comparator<Method> {
        @Override
        public int compare(Method lhs, Method rhs) {
            // Ordering by WSDL name; methods with equal WSDL names count as duplicates in a
            // `TreeSet`.
            return lhs.getWsdlName().compareTo(rhs.getWsdlName());
        }    // compare
    }        // static class MethodComparator

    // Private constants

    private static final String SLICE_SUFFIX = "_s";
    /**
     * Schema name suffixes: "_s" for a field slice, "_g" for a group wrapper, "_i" for a method
     * input. These must match between definitions and `$ref`s.
     */
    private static final String GROUP_SUFFIX = "_g";
    private static final String METHOD_INPUT_SUFFIX = "_i";

    // Private members

    private final ApiFilter _filter = ApiFilter.getReleasedAPIsFilter();
    /**
     * Output root folder that is prefixed onto every file name by `fullFname`.
     */
    private final String _folder;
    private String _namespace;
    /**
     * Root objects from other namespaces that were referenced through `emitRefRemap`. They are
     * written in later rounds of `emitObjects`.
     */
    private final Set<VmodlObject> _externalNsObjects = new HashSet<>();
    /**
     * Objects that got path operations in the current file. Cleared by each header.
     */
    private final Set<VmodlObject> _fileTags = new HashSet<>();
    /**
     * Managed objects gathered while one top-level managed object's file is written.
     */
    private List<ManagedObject> _queuedObjects = new ArrayList<>();
    /**
     * In-namespace managed objects whose paths were written. Replayed by both namespace files.
     */
    private List<ManagedObject> _emittedMoObjects = new ArrayList<>();
    private List<DataObject> _emittedDoObjects = new ArrayList<>();
    private List<emitters.model.Enum> _emittedEnumObjects = new ArrayList<>();
    /**
     * Per-file flags that ensure `components:` and `paths:` each appear once. Reset by
     * `emitHeader`.
     */
    private boolean _hasCompSchemas;
    private boolean _hasPaths;
    /**
     * Makes `relativePath` return "" for every reference.
     */
    private boolean _forceLocalRefs;
    private final BaseObjects _baseObjects = new BaseObjects();
    private final CoreObjectsEx _coreObjectsEx = new CoreObjectsEx();
    /**
     * Group objects get a "_g" schema and stop descendant expansion in `getAllDescendents`.
     */
    private final GroupObjects _groupObjects = new GroupObjects();
    private VmodlObject _any;
    private VmodlObject _managedObjectReference;
    private VmodlObject _dataObject;
    private VmodlObject _dynamicData;
    private VmodlObject _methodFault;
    private VmodlObject _runtimeFault;
    private VmodlObject _managedObjectNotFound;
}
