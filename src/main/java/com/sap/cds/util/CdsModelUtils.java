package com.sap.cds.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.sap.cds.impl.AssociationAnalyzer;
import com.sap.cds.impl.parser.VersionParser;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnReference.Segment;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnSource;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsDefinition;
import com.sap.cds.reflect.CdsDefinitionNotFoundException;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsElementNotFoundException;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsKind;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsReflectiveOperationException;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.CdsType;
import com.sap.cds.reflect.impl.CdsAnnotatableImpl;
import com.sap.cds.reflect.impl.CdsVersion;
import com.sap.cds.reflect.impl.reader.model.CdsConstants;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class CdsModelUtils {
  private static final String UNDERSCORE = "_";

  private static final CdsVersion DEFAULT_COMPILER_VERSION = new CdsVersion(1, 0, 0, 0);

  private CdsModelUtils() {
    // hidden
  }

  /**
   * Cardinality is compared as text: target max "1" is single-valued, "*" is to-many, and any
   * other bound such as "2" is neither.
   */
  public static boolean isSingleValued(CdsType associationElement) {
    CdsAssociationType assocType = associationElement.as(CdsAssociationType.class);
    return assocType.getCardinality().getTargetMax().equals("1");
  }

  public static boolean isToMany(CdsType associationElement) {
    CdsAssociationType assocType = associationElement.as(CdsAssociationType.class);
    return assocType.getCardinality().getTargetMax().equals("*");
  }

  public static boolean isManyTo(CdsType associationElement) {
    CdsAssociationType assocType = associationElement.as(CdsAssociationType.class);
    // Any source max other than "1" counts as many-to.
    return !assocType.getCardinality().getSourceMax().equals("1");
  }

  public static boolean managedToOne(CdsType associationElement) {
    if (associationElement.isAssociation()) {
      CdsAssociationType assoc = associationElement.as(CdsAssociationType.class);
      // Managed means there is no on-condition.
      return isSingleValued(assoc) && assoc.onCondition().isEmpty();
    }
    return false;
  }

  public static boolean isRuntimeView(CdsModel model, CdsEntity entity) {
    // A skipped entity is a runtime view only if its query reads from a non-virtual source; an
    // entity without a query is not one.
    return isPersistenceSkip(entity) && entity.query().map(q -> !isVirtual(model, q.from())).orElse(false);
  }

  public static boolean isVirtualEntity(CdsModel model, CdsEntity entity) {
    // External and docstore entities are never virtual, even when persistence is skipped.
    if (isPersistenceSkip(entity) && !isExternal(entity) && !isDocStoreEntity(entity)) {
      // either has a virtual source or no query at all -> virtual
      return entity.query().map(q -> isVirtual(model, q.from())).orElse(true);
    }
    return false;
  }

  private static boolean isVirtual(CdsModel model, CqnSource src) {
    // A source that is not a ref counts as virtual. A ref is resolved and checked recursively
    // through further views.
    return !src.isRef() || isVirtualEntity(model, entity(model, src.asRef()));
  }

  public static boolean usesRuntimeViews(CdsModel model, CqnStructuredTypeRef ref) {
    CdsEntity entity = model.getEntity(ref.firstSegment());
    boolean rtView = isRuntimeView(model, entity);
    // The root is checked first. For a path, each navigated target is checked too, and the first
    // runtime view ends the search.
    if (!rtView && ref.size() != 1) {
      for (Segment segment : ref.segments().subList(1, ref.size())) {
        entity = entity.getTargetOf(segment.id()).as(CdsEntity.class);
        if (isRuntimeView(model, entity)) {
          return true;
        }
      }
      return false;
    }
    return rtView;
  }

  public static boolean isPersistenceSkip(CdsStructuredType type) {
    // A missing or non-true annotation counts as false.
    return Boolean.TRUE.equals(type.getAnnotationValue("@cds.persistence.skip", Boolean.FALSE));
  }

  public static boolean isExternal(CdsStructuredType type) {
    return type.getAnnotationValue("@cds.external", Boolean.FALSE);
  }

  public static boolean isDocStoreEntity(CdsEntity entity) {
    return Boolean.TRUE.equals(entity.getAnnotationValue("@cds.persistence.docstore", Boolean.FALSE));
  }

  public static Optional<CqnElementRef> tenantDiscriminator(CdsStructuredType entity) {
    return entity
        .findAnnotation("@cds.java.tenant.discriminator")
        .map(CdsAnnotation::getValue)
        .map(CqnElementRef.class::cast);
  }

  /**
   * Retrieves the keys of the target (a.k.a. the keys of the referenced entity). Flattens complex
   * keys as well as recursively in case of nested associations.
   *
   * <p>E.g. the flattened and concrete keys of a Book entity are: <br>
   * - ID <br>
   * - localized_code_locale
   *
   * @return the set of flattened keys
   */
  public static Set<String> targetKeys(CdsElement assoc) {
    return concreteKeyNames(assocType(assoc).getTarget());
  }

  /**
   * Retrieves the keys used to establish an association, i.e. the aliases of the association's
   * mapping elements or, if there are none, the foreign keys derived from its on-condition.
   *
   * @param forwardMappedAssoc the association element, e.g. Books.author
   * @return the keys used to establish the association, e.g. <code>["author_ID"]</code>
   */
  public static Set<String> assocKeys(CdsElement forwardMappedAssoc) {
    // keys from the mapping elements
    Set<String> assocKeys =
        AssociationAnalyzer.mappingElements(forwardMappedAssoc)
            .map(AssociationAnalyzer.ElementWithRef::alias)
            .collect(Collectors.toSet());

    // foreign keys derived from the on-condition
    if (assocKeys.isEmpty()) {
      // Associations without mapping elements fall back to the foreign keys from the on-condition,
      // keeping only the last segment of each ref.
      assocKeys =
          new OnConditionAnalyzer(forwardMappedAssoc, false)
              .getFkMapping().values().stream()
              .flatMap(CqnValue::ofRef)
              .map(CqnReference::lastSegment)
              .collect(Collectors.toSet());
    }

    return assocKeys;
  }

  public static Set<String> concreteKeyNames(CdsStructuredType type) {
    Set<String> keys = resolveKeys(type, false);
    // IsActiveEntity is not counted as a concrete key
    keys.remove("IsActiveEntity");
    return keys;
  }

  public static Set<String> keyNames(CdsStructuredType type) {
    return resolveKeys(type, true);
  }

  private static Set<String> resolveKeys(CdsStructuredType entity, boolean includeVirtual) {
    return entity
        .keyElements()
        .filter(k -> includeVirtual || !k.isVirtual())
        .flatMap(e -> resolveAssocKeysToPaths(e, e.getName()))
        .map(path -> path.collect(Collectors.joining(UNDERSCORE)))
        .collect(Collectors.toSet());
  }

  /**
   * Resolves a single managed-to-one association's keys to their paths. Example for a Book entity
   * that has one association <code>author</code> to the <code>Author</code> entity:
   *
   * <ul>
   *   <li> <code>author</code> -> <code>[[author,id]]</code> for the unstructured db schema
   *   <li> <code>author</code> -> <code>[[author,locale_country,id]]</code> with a structured
   *       Locale key
   * </ul>
   *
   * @param managedToOne the managed to-one association element
   * @return all paths to the target keys
   */
  public static Stream<List<String>> assocKeyPaths(CdsElement managedToOne) {
    // Each path is prefixed with the association's own name.
    return AssociationAnalyzer.mappingElements(managedToOne)
        .flatMap(e -> resolveAssocKeysToPaths(e.element(), e.alias()))
        .map(path -> Stream.concat(Stream.of(managedToOne.getName()), path).collect(Collectors.toList()));
  }

  private static Stream<Stream<String>> resolveAssocKeysToPaths(CdsElement element, String name) {
    // Nested associations are followed down to simple elements, and each level prepends its name
    // or alias.
    if (element.getType().isAssociation()) {
      return AssociationAnalyzer.mappingElements(element)
          .flatMap(e -> resolveAssocKeysToPaths(e.element(), e.alias()))
          .map(path -> Stream.concat(Stream.of(name), path));
    } else {
      return Stream.of(Stream.of(name));
    }
  }

  private static CdsAssociationType assocType(CdsElement element) {
    return element.getType().as(CdsAssociationType.class);
  }

  /**
   * Returns the element that is addressed by the given {@link CqnElementRef} in the given {@link
   * CdsStructuredType}. Make sure that the {@link CqnElementRef} is relative to the {@link
   * CdsStructuredType}.
   *
   * @param struct the {@link CdsStructuredType}
   * @param ref the {@link CqnElementRef}
   * @return {@link Optional} with the element that is addressed by the reference in the entity,
   *     empty {@link Optional} if no such element can be found
   */
  public static Optional<CdsElement> findElement(CdsStructuredType struct, CqnElementRef ref) {
    String path = relativePath(struct, ref.segments());
    return struct.findElement(path);
  }

  /**
   * Returns the element that is addressed by the given {@link CqnElementRef} in the given {@link
   * CdsStructuredType}. Make sure that the {@link CqnElementRef} is relative to the {@link
   * CdsStructuredType}.
   *
   * @param struct the {@link CdsStructuredType}
   * @param ref the {@link CqnElementRef}
   * @return the {@link CdsElement} found in the {@link CdsStructuredType} using the path in the
   *     {@link CqnElementRef}
   * @throws CdsElementNotFoundException if the element does not exist
   */
  public static CdsElement element(CdsStructuredType struct, CqnElementRef ref) {
    return element(struct, ref.segments());
  }

  /**
   * Returns the element that is addressed by the given list of {@link Segment} in the given {@link
   * CdsStructuredType}. Make sure that the path {@link Segment} is relative to the {@link
   * CdsStructuredType}.
   *
   * @param struct the {@link CdsStructuredType}
   * @param segments the list of {@link Segment}
   * @return the {@link CdsElement} found in the {@link CdsStructuredType} using the path in the
   *     {@link Segment} list
   * @throws CdsElementNotFoundException if the element does not exist
   */
  public static CdsElement element(
      CdsStructuredType struct, List<? extends Segment> segments) {
    String path = relativePath(struct, segments);
    return struct.getElement(path);
  }

  /**
   * Generates relative path from a given {@link CdsStructuredType} and {@link Segment
   * Segments}.
   *
   * @param struct the {@link CdsStructuredType}
   * @param segments the {@link Segment Segments}
   * @return the relative path of the {@link Segment Segments}
   */
  private static String relativePath(
      CdsStructuredType struct, List<? extends Segment> segments) {
    // A single segment is returned as is, even if it names the type itself.
    if (segments.size() == 1) return segments.get(0).id();
    else {
      // Each kept segment is prefixed with a dot, and the final substring(1) drops the first one.
      // With an empty list that call throws.
      StringBuilder path = new StringBuilder();
      for (int i = 0; i < segments.size(); i++) {
        String segmentId = segments.get(i).id();
        // Only the first segment may be skipped, when it is the type's qualified name or a
        // break-out ref: [my.Books, author, name] gives author.name.
        if (i == 0
            && (segmentId.equals(struct.getQualifiedName())
                || CdsConstants.BREAK_OUT_REF.contains(segmentId))) {
          // a leading struct name or break-out ref is not part of the relative path
        } else {
          path.append('.');
          path.append(segmentId);
        }
      }
      // skip first '.'
      return path.substring(1);
    }
  }

  public static boolean isContextElementRef(CqnElementRef ref) {
    return switch (ref.firstSegment()) {
      // Any other $-prefixed name is not a context element here.
      case "$now", "$valid", "$at", "$user", "$tenant" -> true;
      default -> false;
    };
  }

  public static boolean isEtagPlaceholder(CqnElementRef ref) {
    // Only a ref whose whole path is $etag matches.
    return "$etag".equals(ref.path());
  }

  /**
   * Resolves all target types for given segments.
   *
   * @param model the {@link CdsModel} where to fetch the targets
   * @param segments the {@link Segment}s with types of target entities/elements they address
   * @return all target types for a {@link Segment} list, i.e. for {@link CqnReference#segments()}
   *     for each {@link Segment} its corresponding invariable target type
   */
  public static List<CdsStructuredType> targets(
      CdsModel model, List<? extends Segment> segments) {
    List<CdsStructuredType> targets = new ArrayList<>(segments.size());
    Iterator<? extends Segment> iter = segments.iterator();
    if (iter.hasNext()) {
      // The first segment names a type in the model, and each further segment navigates from the
      // previous target. The result has one entry per segment and is empty when there are no
      // segments.
      CdsStructuredType t = model.getStructuredType(iter.next().id());
      targets.add(t);
      while (iter.hasNext()) {
        t = t.getTargetOf(iter.next().id());
        targets.add(t);
      }
    }
    return targets;
  }

  /**
   * Resolves the target for the given segments.
   *
   * @param root the {@link CdsStructuredType} from which navigation/resolution begins
   * @param segments the {@link Segment}s with types of target entities/elements they address
   * @return the target type for a {@link Segment} list, i.e. for {@link CqnReference#segments()}
   */
  public static CdsStructuredType target(CdsStructuredType root, List<? extends Segment> segments) {
    CdsStructuredType target = root;
    boolean firstSegment = true;
    for (Segment seg : segments) {
      // A leading segment equal to the root's name is skipped, because navigation already starts
      // at the root.
      if (firstSegment && root.getQualifiedName().equals(seg.id())) {
        continue;
      }
      target = target.getTargetOf(seg.id());
      firstSegment = false;
    }
    return target;
  }

  public static CdsEntity entity(CdsModel model, CqnStructuredTypeRef ref) {
    CdsEntity entity = model.getEntity(ref.firstSegment());
    // A single segment is the entity itself. Longer refs start with the entity name, which
    // target() skips.
    if (ref.size() > 1) entity = CdsModelUtils.entity(entity, ref.segments());
    return entity;
  }

  /**
   * Resolves the target entity for the given segments, if last segment is structured
   *
   * @param root the {@link CdsStructuredType} from which navigation/resolution begins
   * @param segments the {@link Segment}s with types of target entities/elements they address
   * @return the target entity for a {@link Segment} list
   */
  public static CdsEntity entity(CdsStructuredType root, List<? extends Segment> segments) {
    return CdsModelUtils.target(root, segments).as(CdsEntity.class);
  }

  public static boolean isReverseAssociation(CdsElement assoc) {
    CdsAssociationType association = assoc.getType();
    // Any to-many association is treated as reverse. A to-one is reverse only if its on-condition
    // compares every concrete key of the declaring entity.
    if (association.getCardinality().getTargetMax().equalsIgnoreCase("*")) {
      return true;
    }
    return referencesAllKeysOfSource(assoc);
  }

  public static CdsVersion compilerVersion(CdsModel model) {
    String creator = model.getMeta("creator");
    if (creator == null) return DEFAULT_COMPILER_VERSION;
    try {
      return VersionParser.parse(creator.substring("CDS Compiler v".length()));
    } catch (IllegalArgumentException e) {
      return DEFAULT_COMPILER_VERSION;
    }
  }

  private static boolean referencesAllKeysOfSource(CdsElement assoc) {
    CdsAssociationType association = assoc.getType();
    if (association.onCondition().isEmpty()) {
      // no on-condition -> managed association
      return false;
    }
    // otherwise on-condition association -> check if all source keys are compared
    Set<String> sourceKeys = CdsModelUtils.concreteKeyNames(assoc.getDeclaringType());
    CqnVisitor visitor =
        new CqnVisitor() {
          @Override
          public void visit(CqnElementRef ref) {
            // Only single-segment refs count as source keys: ID does, target.ID does not. Removing
            // an already removed key has no effect, so repeated comparisons are fine.
            if (ref.size() == 1) { // is an unstructured first
              // level ref
              sourceKeys.remove(ref.lastSegment());
            }
          }
        };
    new AssociationAnalyzer().getOnCondition(assoc).accept(visitor);

    // This is also true when the declaring entity has no concrete keys.
    return sourceKeys.isEmpty(); // all source keys were compared
  }

  public static String getDoc(JsonNode csn) {
    if (csn.has("doc")) {
      return csn.get("doc").asText();
    }
    return null;
  }

  public static boolean isCascading(CascadeType cascadeType, CdsElement association) {
    CdsType type = association.getType();
    if (type.isAssociation()) {
      // Lookup order is cascade.<type>, then cascade.all; with neither present, only compositions
      // cascade.
      Optional<CdsAnnotation<Boolean>> cascade =
          association.findAnnotation("cascade." + cascadeType);
      if (!cascade.isPresent()) {
        cascade = association.findAnnotation("cascade.all");
      }
      return cascade
          .map(CdsAnnotation::getValue)
          .orElseGet(() -> type.as(CdsAssociationType.class).isComposition());
    }
    return false;
  }

  public static String getFullRefPath(CqnSelectListValue val) {
    if (val.isRef()) {
      return val.asRef().path();
    }
    return val.displayName();
  }

  private record CdsElementRefSegHolder(
      CdsElement element, String alias, List<String> path) {
  }

  /**
   * Traverses a managed to-one association and returns all simple, non-virtual elements it
   * resolves to, each mapped to its path starting with the association's name.
   *
   * @param element the {@link CdsElement} the traversal starts
   * @return element columns with their path
   */
  public static Stream<Map<CdsElement, List<String>>> resolveManagedToOneAssociationMapping(
      CdsElement element) {
    // An explicit stack is used instead of recursion. Every child gets its own copy of the path,
    // so siblings never share one list.
    Deque<CdsElementRefSegHolder> stack = new ArrayDeque<>();
    stack.push(new CdsElementRefSegHolder(element, element.getName(), new ArrayList<>()));

    Stream<Map<CdsElement, List<String>>> stream = Stream.empty();

    while (!stack.isEmpty()) {
      CdsElementRefSegHolder holder = stack.pop();
      final CdsElement current = holder.element();
      List<String> currentPath = holder.path();

      // A managed to-one adds its element name to the path, a simple leaf adds its alias. For
      // example, author with key ID yields [author, ID], and a nested managed author.address with
      // key street yields [author, address, street].
      if (managedToOne(current.getType())) {
        currentPath.add(current.getName());
        CdsAssociationType assoc = current.getType().as(CdsAssociationType.class);
        final CdsEntity target = assoc.getTarget();
        var refElements =
            assoc.refs()
                .map(
                    ref ->
                        new CdsElementRefSegHolder(
                            target.getElement(singleSegment(ref)),
                            ref.displayName(),
                            new ArrayList<>(currentPath)))
                .toList();

        Stream<CdsElementRefSegHolder> s = null;
        // Without explicit refs, the target's key elements are used under their own names.
        if (refElements.isEmpty()) {
          // no explicit refs -> use the keys of the target
          CdsAssociationType assocType = assocType(current);
          s =
              assocType
                  .getTarget()
                  .keyElements()
                  .map(
                      k ->
                          new CdsElementRefSegHolder(
                              target.getElement(k.getName()),
                              k.getName(),
                              new ArrayList<>(currentPath)));
        } else {
          s = refElements.stream();
        }
        // Virtual elements are dropped. Popped elements that are neither managed to-one nor simple
        // are dropped too.
        s.filter(key -> !key.element().isVirtual()).forEach(stack::push);
      } else if (current.getType().isSimple()) {
        currentPath.add(holder.alias());
        var m = new HashMap<CdsElement, List<String>>();
        m.put(current, new ArrayList<>(currentPath));
        // Each map holds one element; prepending reverses the pop order.
        stream = Stream.concat(Stream.of(m), stream);
      }
    }
    return stream;
  }

  /**
   * Retrieves all flat column elements of a given {@link CdsEntity}, including associations.
   *
   * @param entity the {@link CdsEntity} which contains the columns
   * @return all flat element columns
   */
  public static Stream<CdsElement> columnsOf(CdsEntity entity) {
    Set<CdsElement> columns = new HashSet<>();
    entity.concreteNonAssociationElements().forEach(columns::add);
    entity
        .associations()
        .filter(a -> managedToOne(a.getType()))
        .flatMap(a -> resolveManagedToOneAssociationMapping(a))
        .flatMap(k -> k.values().stream())
        .map(k -> String.join(UNDERSCORE, k))
        .forEach(k -> entity.findElement(k).ifPresent(columns::add));

    return columns.stream();
  }

  /**
   * Find element by path in {@link CdsStructuredType}
   *
   * @param structuredType to search in
   * @param path to search for
   * @return {@link Optional} with the element, if path is not found it will return an empty {@link
   *     Optional}
   */
  public static Optional<CdsElement> findElementByPath(
      CdsStructuredType structuredType, String path) {
    Optional<CdsElement> element = Optional.empty();

    CdsType type = structuredType;

    // Walks dot-separated segments through associations and structured types. When a segment is
    // missing, the remaining segments joined with underscores are looked up in the current type,
    // so author.ID can resolve to author_ID.
    String[] segments = path.split("\\.");

    for (int i = 0; i < segments.length; i++) {

      String segment = segments[i];

      CdsStructuredType struct;

      if (type.isAssociation()) {

        struct = type.as(CdsAssociationType.class).getTarget();

      } else if (type.isStructured()) {

        struct = type.as(CdsStructuredType.class);

      } else if (type.isSimpleType(CdsBaseType.MAP)) {
        // Below a MAP-typed element the rest of the path is not checked; the map element itself is
        // returned.
        return element;
      } else {
        // Any other simple type with segments left cannot be navigated.
        return Optional.empty();
      }

      element = struct.findElement(segment);

      if (element.isEmpty()) {
        return struct.findElement(
            String.join(UNDERSCORE, Arrays.copyOfRange(segments, i, segments.length)));
      }

      type = element.get().getType();
    }

    return element;
  }

  /**
   * Gets the target {@link CdsStructuredType} of the given property belonging to the given {@link
   * CdsStructuredType}.
   *
   * @param structuredType context for the property
   * @param path path to the property
   * @return target type of the given property
   */
  public static <S extends CdsStructuredType> S getTargetOf(
      CdsStructuredType structuredType, String path) {
    CdsElement element = structuredType.findElement(path).orElseThrow(noSuchElement(path, structuredType));
    CdsType type = element.getType();
    if (type.isAssociation()) {
      return (S) type.as(CdsAssociationType.class).getTarget();
    } else if (type.isStructured()) {
      return (S) type;
    } else {
      throw new CdsReflectiveOperationException(
          "The element addressed by '" + path + "' must be structured or of type association");
    }
  }

  /**
   * Supplies an {@link CdsElementNotFoundException} Supplier that takes a CDS {@link CdsDefinition
   * Context} and a possible element name.
   *
   * @param elementName Possible name of the element
   * @param context The {@link CdsDefinition Context} in which the element was tried to be found
   * @return {@link CdsElementNotFoundException} Supplier
   */
  public static Supplier<CdsElementNotFoundException> noSuchElement(
      String elementName, CdsDefinition context) {
    return () -> new CdsElementNotFoundException(elementName, context);
  }

  /**
   * Supplies a {@link CdsDefinitionNotFoundException} Supplier that takes a CDS {@link
   * CdsKind} and a possible model definition name.
   *
   * @param modelDefinitionName Possible name of the model definition
   * @param kind The {@link CdsKind} in which the name was tried to be found
   * @return {@link CdsDefinitionNotFoundException} Supplier
   */
  public static Supplier<CdsDefinitionNotFoundException> notFound(
      CdsKind kind, String modelDefinitionName) {
    return () -> new CdsDefinitionNotFoundException(kind, modelDefinitionName);
  }

  /**
   * Checks whether the given {@link CqnElementRef} has only one reference segment and returns it.
   *
   * @param ref the {@link CqnElementRef} to check
   * @return first and only segment of the given {@link CqnElementRef}
   * @throws UnsupportedOperationException Exception if the {@link CqnElementRef} has more than one
   *     segment
   */
  public static String singleSegment(CqnElementRef ref) {
    if (ref.size() == 1) return ref.firstSegment();
    throw new UnsupportedOperationException("Reference with more than one segment: " + ref);
  }

  public static boolean isCoreMediaTypeAnnotated(Stream<CdsAnnotation<?>> annotations) {
    // Annotation names are compared without the leading @.
    String withoutAt = CdsAnnotatableImpl.removeAt("@Core.MediaType");
    return annotations.anyMatch(a -> withoutAt.equals(a.getName()));
  }

  public enum CascadeType {
    ALL,
    INSERT,
    UPDATE,
    DELETE;

    @Override
    public String toString() {
      return name().toLowerCase(Locale.US);
    }
  }
}
