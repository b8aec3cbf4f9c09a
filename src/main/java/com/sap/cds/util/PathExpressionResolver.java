package com.sap.cds.util;

import com.sap.cds.SessionContext;
import com.sap.cds.impl.AssociationAnalyzer;
import com.sap.cds.impl.builder.model.Conjunction;
import com.sap.cds.impl.builder.model.InSubquery;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Delete;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.Insert;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.Update;
import com.sap.cds.ql.Upsert;
import com.sap.cds.ql.cqn.CqnAnalyzer;
import com.sap.cds.ql.cqn.CqnDelete;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.CqnXsert;
import com.sap.cds.ql.cqn.Modifier;
import com.sap.cds.ql.impl.SelectBuilder;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsStructuredType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Resolves path expression in insert/upsert, update, and delete statements by adding subquery for
 * filters and resolving FK values in inserts of new entries.
 *
 * <p>Select statements that use a path-expression as from are transformed into non-path expression
 * statements.
 */
public class PathExpressionResolver {
  private final CdsModel cdsModel;
  private final SessionContext sessionContext;

  /**
   * Creates a path expression resolver for a given model and session context.
   *
   * @param cdsModel the CDS model
   * @param sessionContext optional, session context
   */
  public PathExpressionResolver(CdsModel cdsModel, SessionContext sessionContext) {
    this.cdsModel = cdsModel;
    this.sessionContext = sessionContext != null ? sessionContext : SessionContext.create();
  }

  /**
   * Creates a path expression resolver for a given model.
   *
   * @param cdsModel the CDS model
   */
  public PathExpressionResolver(CdsModel cdsModel) {
    this(cdsModel, null);
  }

  /**
   * Resolves a select query with a path expression into a non-path expression select. Selects
   * whose source is not a ref are returned unchanged.
   *
   * @param stmt the given select statement
   * @param cdsModel the cds model
   * @return no path expression statement
   */
  public static CqnSelect resolvePath(CqnSelect stmt, CdsModel cdsModel) {
    if (!stmt.from().isRef()) {
      return stmt;
    }
    return new PathExpressionResolver(cdsModel).resolveSelect(stmt);
  }

  /**
   * Handles the select query with path expressions on runtime views by using an exists subquery.
   *
   * @param cdsModel the cds model
   * @param stmt the given select statement
   * @param ref the ref of the select query
   * @param targetEntity the target entity
   * @return resolved select query
   */
  public static CqnSelect resolvePathWithRuntimeViews(
      CdsModel cdsModel, CqnSelect stmt, CqnStructuredTypeRef ref, CdsEntity targetEntity) {
    return new PathExpressionResolver(cdsModel).resolveSelectWithRuntimeViews(stmt, ref, targetEntity);
  }

  /**
   * Resolves the path expression and instance filters of a delete into its where clause.
   *
   * @param stmt the given path expression stmt.
   * @param cdsModel the cds model
   * @return resolved delete statement
   */
  public static CqnDelete resolvePath(CqnDelete stmt, CdsModel cdsModel) {
    CdsEntity target = CdsModelUtils.entity(cdsModel, stmt.ref());
    return resolvePath(stmt, target);
  }

  /**
   * Resolves the path expression and instance filters of a delete into its where clause.
   *
   * @param stmt the given path expression stmt.
   * @param entity the target entity of the path expression
   * @return resolved delete statement
   */
  public static CqnDelete resolvePath(CqnDelete stmt, CdsEntity entity) {
    CqnStructuredTypeRef ref = stmt.ref();

    Delete<?> result = Delete.from(entity);
    addWhere(ref, entity, stmt.where(), result::where);
    return result;
  }

  /**
   * Resolves path expressions in insert/upsert statements. Infix filters without a path expression
   * are not supported.
   *
   * @param <S> the type of the statement
   * @param stmt the path expression statement
   * @return no path expression statement with only values which are assigned to the fks from the
   *     path
   */
  public <S extends CqnXsert> S resolveXsert(S stmt) {
    CqnStructuredTypeRef ref = stmt.ref();
    // One entry per segment; the first holds the root entity, each following one the target of
    // that segment's association.
    LinkedList<Entry> path = unfoldPathExpression(ref);

    // if no path expression, return original statement
    if (!isPathExpression(path)) {
      // A single-segment ref cannot carry an infix filter in insert/upsert; without a filter the
      // statement is returned unchanged.
      if (path.getFirst().filter != null) {
        throw new UnsupportedOperationException(
            "Infix filters are not supported in Insert/Upsert statements: " + stmt);
      } else {
        return stmt;
      }
    }

    // get the fks of the target entity from the path expression
    // e.g. for path Entity [x=5]/to_child, get {'x': 5}
    Entry parentEntry = parentEntry(path);
    // Only the filter of the segment right before the target contributes fk values; filters on
    // earlier segments are ignored.
    Map<String, Object> fkValues = getTargetFkValues(parentEntry, ref);

    // calculate entries with FKs added
    List<Map<String, Object>> entries = addValues(stmt.entries(), fkValues);

    // ensure FKs in the entries
    if (fkValues.isEmpty()) {
      CdsElement assoc = parentEntry.entity.getElement(ref.lastSegment());
      DataUtils.assertFKsInEntries(assoc, entries);
    }

    // create insert/upsert for target entry
    CdsEntity target = targetEntity(path);
    // The cast is unchecked; a statement that is neither insert nor upsert fails.
    if (stmt.isInsert()) {
      return (S) Insert.into(target).entries(entries);
    } else if (stmt.isUpsert()) {
      return (S) Upsert.into(target).entries(entries);
    } else {
      throw new IllegalStateException();
    }
  }

  /**
   * Replaces path expression within the where clause with entity reference and adds additional
   * where clause filter.
   *
   * @param stmt the path expression update
   * @return resolved update query
   */
  public CqnUpdate resolveUpdate(CqnUpdate stmt) {
    CqnStructuredTypeRef ref = stmt.ref();
    CdsEntity target = CdsModelUtils.entity(cdsModel, ref);

    Update<?> result = Update.entity(target).entries(stmt.entries()).setters(stmt.setters());
    addWhere(ref, target, stmt.where(), result::where);
    return result;
  }

  /**
   * Replaces path expression within the where clause with entity reference and adds additional
   * where clause filter.
   *
   * @param query the path expression delete
   * @return resolved delete query
   */
  public CqnDelete resolveDelete(CqnDelete query) {
    return resolvePath(query, cdsModel);
  }

  /**
   * Replaces path expression within the where clause with entity reference and add additional where
   * clause filter.
   *
   * @param query the path expression select
   * @return resolved select query
   */
  public CqnSelect resolveSelect(CqnSelect query) {
    CqnStructuredTypeRef ref = query.ref();
    CdsEntity target = CdsModelUtils.entity(cdsModel, ref);

    Select<?> result = Select.from(target).columns(query.items()).orderBy(query.orderBy());
    addWhere(ref, target, query.where(), result::where);
    return result;
  }

  /**
   * Replaces path expression within the where clause with entity reference and adds additional
   * where clause filter.
   *
   * @param query the path expression select
   * @param ref the ref of the select query
   * @param targetEntity the target entity
   * @return resolved select query
   */
  public CqnSelect resolveSelectWithRuntimeViews(
      CqnSelect query, CqnStructuredTypeRef ref, CdsEntity targetEntity) {
    // The analyzed target element is the association or composition named by the ref's last
    // segment.
    CdsElement targetElement =
        CqnAnalyzer.create(cdsModel)
            .analyze(ref)
            .target().element(); // we either have a composition or an association

    // In the subquery we need to adjust the on-condition because we need
    // an additional from element to be able to use the on-condition in the subquery.
    // "x: [$outer]/..., $outer.association_element = parentAlias.identifier"
    Predicate joinCond =
        CQL.copy(
            new AssociationAnalyzer().getOnCondition(targetElement),
            new Modifier() {

              @Override
              public CqnValue ref(CqnElementRef ref) {
                // Refs through the association point to the target row of the outer query, so
                // their first segment becomes $outer. Example: "books.author_ID = ID" becomes
                // "$outer.author_ID = ID".
                if (ref.firstSegment().equals(targetElement.getName())) {
                  ArrayList<CqnReference.Segment> segments = new ArrayList<>(ref.segments());
                  segments.set(0, CQL.refSegment("$outer"));
                  return CQL.get(segments);
                }
                return ref;
              }
            });

    Predicate where =
        CQL.exists(
                Select.from(CQL.to(ref.segments().subList(0, ref.segments().size() - 1)))
                    .where(joinCond))
            .and(
                Conjunction.and(query.where(), ref.targetSegment().filter()).orElse(CQL.TRUE),
                new CqnPredicate[0]);

    return SelectBuilder.from(CQL.entity(targetEntity.getQualifiedName()), query).where(where);
  }

  private static void addWhere(
      CqnStructuredTypeRef ref,
      CdsEntity target,
      Optional<CqnPredicate> where,
      Consumer<CqnPredicate> filterable) {
    Optional<CqnPredicate> refFilter;
    // A single-segment ref needs no subquery; its infix filter is applied directly.
    if (ref.size() == 1) {
      refFilter = ref.rootSegment().filter();
    } else {
      refFilter = Optional.of(resolveUsingSubquery(target, ref));
    }

    // When neither a ref filter nor a where exists, nothing is set on the statement.
    Conjunction.and(refFilter, where).ifPresent(filterable::accept);
  }

  private static CqnPredicate resolveUsingSubquery(
      CdsStructuredType target, CqnStructuredTypeRef ref) {
    List<ElementRef<Object>> keys =
        CdsModelUtils.concreteKeyNames(target).stream().sorted().map(CQL::get).toList();

    Select<?> subquery = Select.from(ref).columns(keys);
    return InSubquery.in(CQL.list(keys), subquery);
  }

  private Map<String, Object> getTargetFkValues(Entry parentEntry, CqnStructuredTypeRef ref) {
    // No filter on the parent segment means no fk values; resolveXsert then requires the fks in
    // the entries.
    if (null == parentEntry.filter) {
      return Map.of();
    }
    String association = ref.lastSegment();
    CdsEntity entity = parentEntry.entity;

    // read all set pk values of the referenced entity, e.g. x: [x=5] -> {'x': 5}
    Map<String, Object> parentFilterValues =
        new OnConditionAnalyzer(association, parentEntry.filter, true, sessionContext).getParentPkValues();

    // get the fks of the related entity, e.g. for path Entity [x=5]/to_child, get {'child_id': 5}
    return calculateFkValues(entity, association, parentFilterValues);
  }

  private static Entry parentEntry(LinkedList<Entry> path) {
    Iterator<Entry> iterator = path.descendingIterator();
    // Skips the target entry; requires at least two entries.
    iterator.next();
    return iterator.next();
  }

  private static CdsEntity targetEntity(LinkedList<Entry> path) {
    return path.descendingIterator().next().entity;
  }

  private static List<Map<String, Object>> addValues(
      List<Map<String, Object>> entries, Map<String, Object> values) {
    // 1. copy to a new list to prevent to add data back to the caller
    // 2. copy each entry to make the entries modifiable as collections.unmodifiableList(),
    // for example, does not allow to put new entries
    List<Map<String, Object>> copy =
        entries.stream().map(HashMap<String, Object>::new).collect(Collectors.toList());
    copy.forEach(e -> e.putAll(values));
    return copy;
  }

  private LinkedList<Entry> unfoldPathExpression(CqnStructuredTypeRef ref) {
    LinkedList<Entry> path = new LinkedList<>();
    path.add(new Entry(cdsModel.getEntity(ref.firstSegment()), ref.segments().get(0).filter()));
    if (ref.size() > 1) {
      ref.stream()
          .skip(1)
          .forEach(
              s -> {
                CdsEntity entity = path.getLast().entity;
                path.add(new Entry(entity.getTargetOf(s.id()), s.filter()));
              });
    }
    return path;
  }

  private Map<String, Object> calculateFkValues(
      CdsEntity entity, String associationName, Map<String, Object> filterValues) {

    CdsElement association = entity.getAssociation(associationName);
    // Only associations whose fks sit on the target side can be filled from the parent's filter
    // values.
    if (!CdsModelUtils.isReverseAssociation(association)) {
      throw new UnsupportedOperationException(
          "Path expressions in insert on forward mapped associations are not supported");
    }
    return new OnConditionAnalyzer(association, true, sessionContext).getFkValues(filterValues);
  }

  private static boolean isPathExpression(List<Entry> path) {
    return path.size() > 1;
  }

  private static class Entry {
    CdsEntity entity;
    CqnPredicate filter;

    public Entry(CdsEntity entity, Optional<CqnPredicate> filter) {
      this.entity = entity;
      // A missing filter is stored as null; callers test for null instead of Optional.
      this.filter = filter.orElse(null);
    }
  }
}
