/*
 * Flattens a select's column list so that references to structured elements become references to
 * their leaf elements. resolveNestedStructs sends each top-level item through
 * resolveStructElements, which recurses through the items. Expands of associations stay expands,
 * and their inner items are resolved against the association target. Expands of structures
 * dissolve into their inner items, prefixed with the structure's path, and refs to structures
 * become one column per leaf. The joinToSLV overloads build each prefixed reference and a dotted
 * alias from parent and child, and all methods are static with no shared state.
 */
package com.sap.cds.util;

import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Expand;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.cqn.CqnExpand;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsStructuredType;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Resolves {@link CqnSelectListItem select list items} written with structures to a list with flat
 * columns.
 */
public class NestedStructsResolver {

  /**
   * Replaces the columns of the select with columns where structured elements are flattened.
   *
   * @param select select to resolve
   * @param structType start type
   * @param includeAssocs whether associations are included when resolving structures
   */
  public static void resolveNestedStructs(Select<?> select, CdsStructuredType structType, boolean includeAssocs) {
    // The parent value is null at the top level, so top-level columns keep their own path and
    // alias.
    List<CqnSelectListItem> resolvedItems =
        select.items().stream()
            .flatMap(i -> resolveStructElements(structType, null, i, includeAssocs))
            .collect(Collectors.toList());
    // The select is changed in place; its previous columns are replaced by the flattened list.
    select.columns(resolvedItems);
  }

  private static Stream<CqnSelectListItem> resolveStructElements(
      CdsStructuredType parentStructType, CqnSelectListValue parentSLV, CqnSelectListItem sli, boolean includeAssocs) {

    if (sli.isExpand()) {
      CqnExpand expand = sli.asExpand();
      if (expand.ref().firstSegment().equals("*")) {
        // star expands are kept as they are
        return Stream.of(sli);
      }
      // The element is looked up by the full expand path, relative to the type currently being
      // resolved.
      CdsElement element = CdsModelUtils.element(parentStructType, expand.ref().segments());
      if (element.getType().isAssociation()) {
        CdsStructuredType innerStructType =
            element.getType().as(CdsAssociationType.class).getTarget();
        // Inner items are resolved against the association target with a null parent, because
        // their paths start again at that target.
        Expand<?> expandCopy = CQL.copy(expand);
        expandCopy.items(
            expand.items().stream()
                .flatMap(i -> resolveStructElements(innerStructType, null, i, includeAssocs))
                .collect(Collectors.toList()));
        return Stream.of(expandCopy);
      } else if (element.getType().isStructured()) {
        CdsStructuredType innerStructType = element.getType();
        // The structure's path becomes the prefix for every inner item, and the expand itself
        // yields no column.
        CqnSelectListValue slv = joinToSLV(parentSLV, expand.ref());
        return expand.items().stream()
            .flatMap(i -> resolveStructElements(innerStructType, slv, i, includeAssocs));
      }
    } else if (sli.isRef()) {
      CdsElement element = CdsModelUtils.element(parentStructType, sli.asRef());
      CqnSelectListValue slv = joinToSLV(parentSLV, sli.asValue());
      if (element.getType().isStructured()) {
        return ElementSelector.structureOf(element, true, filter(includeAssocs))
            .map(e -> joinToSLV(slv, e.subList(1, e.size()))); // [this, foo, bar] -> [foo, bar]
      } else {
        return Stream.of(slv);
      }
    } else if (sli.isStar() && !(parentStructType instanceof CdsEntity)) {
      return new ElementSelector(parentStructType, filter(includeAssocs)).elements(true).map(e -> joinToSLV(parentSLV, e));
    }

    return Stream.of(sli);
  }

  private static ElementSelector.Filter filter(boolean includeAssocs) {
    // With associations included, to-one managed associations are selected alongside plain
    // elements.
    return includeAssocs ? ElementSelector.TO_ONE_MANAGED : ElementSelector.NO_ASSOCIATIONS;
  }

  private static CqnSelectListItem joinToSLV(
      CqnSelectListValue parentRef, List<String> path) {
    return joinToSLV(parentRef, CqnStatementUtils.elementRef(path));
  }

  private static CqnSelectListValue joinToSLV(CqnSelectListValue parentRef, CqnSelectListValue ref) {
    // Without a parent, the reference and its alias are returned unchanged.
    if (parentRef == null) {
      return ref;
    }
    return joinToSLV(parentRef.asRef(), parentRef.alias(), ref.asRef(), ref.alias());
  }

  private static CqnSelectListValue joinToSLV(CqnSelectListValue parentRef, CqnStructuredTypeRef ref) {
    if (parentRef == null) {
      return joinToSLV(null, null, ref, ref.alias());
    }
    return joinToSLV(parentRef.asRef(), parentRef.alias(), ref, ref.alias());
  }

  /**
   * Segments are concatenated and aliases joined with dots; for example, parent "addr" without
   * alias and child "city" give segments addr, city and alias "addr.city".
   */
  private static CqnSelectListValue joinToSLV(
      CqnReference parentRef,
      Optional<String> parentAlias,
      CqnReference ref,
      Optional<String> alias) {
    List<CqnReference.Segment> segments = new ArrayList<>();
    List<String> aliases = new ArrayList<>();

    if (parentRef != null) {
      segments.addAll(parentRef.segments());
      aliases.add(alias(parentRef, parentAlias));
    }

    segments.addAll(ref.segments());
    aliases.add(alias(ref, alias));

    return CQL.get(segments).as(String.join(".", aliases));
  }

  private static String alias(CqnReference ref, Optional<String> alias) {
    // The path stands in when no alias is set, so every alias part is non-empty.
    return alias.orElse(ref.path());
  }
}
