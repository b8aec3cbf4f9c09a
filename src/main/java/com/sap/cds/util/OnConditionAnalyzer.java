package com.sap.cds.util;

import com.sap.cds.SessionContext;
import com.sap.cds.impl.AssociationAnalyzer;
import com.sap.cds.ql.cqn.CqnComparisonPredicate;
import com.sap.cds.ql.cqn.CqnConnectivePredicate;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnNegation;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.reflect.CdsElement;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Provides utility to analyze the on-condition of associations and compositions.
 *
 * <p>Currently, it only supports the analysis of "simple" on-conditions that can be seen as foreign
 * key mappings, i.e. they are an AND-connected list of equality predicates on refs to the parent or
 * target. This is sufficient to resolve path expressions in insert/upsert.
 */
public class OnConditionAnalyzer {
  /**
   * Built from the ref or, if given, the association; every fk/pk decision compares ref first
   * segments with this name.
   */
  private final CqnPredicate on;
  private final String associationName;
  private final boolean reverse;
  private SessionContext sessionContext;

  /**
   * Creates an on-condition analyzer for a given predicate, based on the given association name.
   *
   * @param associationName the name of the association that this analyzer should operate on
   * @param on the on-condition
   * @param reverse whether to build the mapping in reverse direction
   * @param sessionContext the session context
   */
  public OnConditionAnalyzer(
      String associationName, CqnPredicate on, boolean reverse, SessionContext sessionContext) {
    this.associationName = associationName;
    this.reverse = reverse;
    this.on = on;
    this.sessionContext = sessionContext;
  }

  /**
   * @see #OnConditionAnalyzer(String, CqnPredicate, boolean, SessionContext)
   */
  public OnConditionAnalyzer(String associationName, CqnPredicate on, boolean reverse) {
    this(associationName, on, reverse, SessionContext.create());
  }

  /**
   * @see #OnConditionAnalyzer(String, CqnPredicate, boolean, SessionContext)
   */
  public OnConditionAnalyzer(
      CdsElement association, boolean reverse, SessionContext sessionContext) {
    this(association.getName(), onCondition(association), reverse, sessionContext);
  }

  /**
   * @see #OnConditionAnalyzer(String, CqnPredicate, boolean)
   */
  public OnConditionAnalyzer(CdsElement association, boolean reverse) {
    this(association.getName(), onCondition(association), reverse);
  }

  private static CqnPredicate onCondition(CdsElement association) {
    return new AssociationAnalyzer().getOnCondition(association);
  }

  /**
   * Analyzes the on-condition and returns the foreign key mapping that specifies which values of
   * the referenced entity match which values of the dependent entity. If the defined on-condition
   * is not supported by this implementation (e.g. uses "<" instead of "=") an {@link
   * UnsupportedOperationException} is thrown.
   *
   * <p>The returned map uses the names of the foreign keys in the dependent entity as keys and
   * their respective counterpart in the referenced table as associated value. In case the
   * expression used on the left-hand side or right-hand side is not a single element ref but some
   * expression, it is simply returned as {@link CqnValue}.
   *
   * <p>Example for an on-condition like {@code dependent.parent.x2 = parent.x1} the returned mapping
   * is {@code [x2=x1]}. The repeated foreign key mapping of the on-condition {@code parent.x1 =
   * dependent.parent.x2 and parent.y1 = dependent.parent.y2} are all returned in a single map.
   *
   * <p>NOTE: Currently only on-conditions with exclusively equality comparisons are supported.
   *
   * @return the foreign key mappings
   */
  public Map<String, CqnValue> getFkMapping() {
    return getFkMapping(
        message -> {
          // Throwing from the handler stops traversal at the first unsupported node, so no partial
          // mapping is returned.
          throw unsupported(message);
        });
  }

  /**
   * Analyzes the on-condition and returns the foreign key mapping that specifies which values of
   * the referenced entity match which values of the dependent entity. If the defined on-condition
   * is not supported by this implementation (e.g. uses "<" instead of "=") the error is ignored
   * and only the mappings collected before the unsupported part are returned.
   *
   * @return the foreign key mappings
   * @see #getFkMapping()
   */
  public Map<String, CqnValue> tryGetFkMapping() {
    return getFkMapping(message -> {});
  }

  private Map<String, CqnValue> getFkMapping(Consumer<String> errorHandler) {
    // Sorted map, so keys come out in a stable, alphabetical order regardless of comparison order.
    Map<String, CqnValue> mapping = new TreeMap<>();
    forEachComparison(
        on,
        cmp -> {
          // The side whose ref starts with the association name is the pk side; reverse swaps the
          // roles. Example: for "x2 = parent.x1" with association "parent", fk is x2 and pk is
          // parent.x1; with reverse it is the other way round.
          CqnValue fk = isRefToTarget(cmp.right()) ^ reverse ? cmp.left() : cmp.right();
          CqnValue pk = isRefToTarget(cmp.right()) ^ reverse ? cmp.right() : cmp.left();
          // Literals or expressions on the fk side yield no entry.
          if (fk.isRef()) {
            // Every segment equal to the association name is dropped, not only the first;
            // "parent.a.b" with association "parent" gives key "a.b".
            String key =
                fk.asRef().stream()
                    .map(CqnReference.Segment::id)
                    .filter(s -> !associationName.equals(s))
                    .collect(Collectors.joining("."));
            // A repeated fk key keeps the pk of the last comparison visited.
            mapping.put(key, pk);
          }
        },
        errorHandler);
    return mapping;
  }

  private void fkMapping(BiConsumer<CqnValue, CqnValue> consumer) {
    forEachComparison(
        on,
        cmp -> {
          CqnValue lhs = cmp.left();
          CqnValue rhs = cmp.right();
          // Same direction rule as getFkMapping, so the consumer always receives (fk side, pk
          // side).
          if (isRefToTarget(rhs) ^ reverse) {
            // let the consumer process the fk in the first element
            consumer.accept(lhs, rhs);
          } else {
            // let the consumer process the fk in the first element
            consumer.accept(rhs, lhs);
          }
        },
        error -> {
          throw unsupported(error);
        });
  }

  /**
   * Runs the {@code consumer} on each {@link CqnComparisonPredicate} recursively by traversing the
   * passed {@link CqnPredicate}. If an unsupported type of a {@link CqnComparisonPredicate} is
   * found or a {@link CqnNegation} occurs the provided {@code errorHandler} consumes the found type
   * as string.
   *
   * @param onCondition the on condition used to traverse the CQN predicates.
   * @param consumer which is called with every comparison predicate.
   * @param errorHandler the error handler used to consume a message describing the unsupported
   *     type if one occurs.
   * @return {@code true} if the method traversed everything; {@code false} in case of an
   *     unsupported type or a missing on condition
   */
  public boolean forEachComparison(
      CqnPredicate onCondition,
      Consumer<CqnComparisonPredicate> consumer,
      Consumer<String> errorHandler) {
    // A missing on-condition is reported by the return value only; the error handler is not called
    // and mappings stay empty.
    if (onCondition == null) {
      return false;
    }
    // Mutable flag shared with the anonymous visitor, which cannot assign a local variable.
    AtomicBoolean isSupported = new AtomicBoolean(true);
    onCondition.accept(
        new CqnVisitor() {
          @Override
          public void visit(CqnComparisonPredicate cmp) {
            if (cmp.operator() != CqnComparisonPredicate.Operator.EQ) {
              errorHandler.accept("expecting comparison predicate \"=\", but was " + cmp);
              isSupported.set(false);
            } else {
              // Once any unsupported node has been visited, later equality comparisons are no
              // longer passed to the consumer.
              if (isSupported.get()) {
                consumer.accept(cmp);
              }
            }
          }

          @Override
          public void visit(CqnConnectivePredicate connective) {
            // Only AND is accepted as connective; the connective itself adds no mapping.
            if (connective.operator() != CqnConnectivePredicate.Operator.AND) {
              errorHandler.accept("expecting 'and' operator, but was " + connective);
              isSupported.set(false);
            }
          }

          @Override
          public void visit(CqnNegation neg) {
            // Any negation is rejected whatever it wraps.
            errorHandler.accept("expecting 'and' operator, but was " + neg);
            isSupported.set(false);
          }
        });
    return isSupported.get();
  }

  private UnsupportedOperationException unsupported(String message) {
    return new UnsupportedOperationException(
        "Cannot determine FK mapping of '"
            + associationName
            + "' with on condition "
            + on
            + ". Unsupported condition: "
            + message);
  }

  /**
   * Given the source object, calculates and returns the dependent key values under the assumption
   * that the referenced entity is part of the path expression. The values are calculated according
   * to the foreign key mapping - in case of {@code [x2=x1]} the calculated dependent key/value
   * pair is for example {@code [x2=1]}. Values missing in the source object are set to null.
   *
   * @param sourceObject the source object
   * @return the map with dependent key/value pairs
   */
  public Map<String, Object> getFkValues(Map<String, Object> sourceObject) {
    return getFkValues(sourceObject, true);
  }

  /**
   * Given the source object, calculates and returns the dependent key values under the assumption
   * that the referenced entity is part of the path expression. The values are calculated according
   * to the foreign key mapping - in case of {@code [x2=x1]} the calculated dependent key/value
   * pair is for example {@code [x2=1]}.
   *
   * @param sourceObject the source object
   * @param defaultToNull whether to default to null if value could not be resolved
   * @return the map with dependent key/value pairs
   */
  public Map<String, Object> getFkValues(Map<String, Object> sourceObject, boolean defaultToNull) {
    Map<String, Object> fkValues = new HashMap<>();
    fkMapping((fk, pk) -> addMapping(sourceObject, sessionContext, fkValues, fk, pk, defaultToNull));
    return fkValues;
  }

  /**
   * Returns the values of the referenced/target entity of the path expression, resolved from the
   * literals and session variables of the on-condition. Values that cannot be resolved are null.
   *
   * @return the referenced pk values
   */
  public Map<String, Object> getParentPkValues() {
    Map<String, Object> pkValues = new HashMap<>();
    // The source object is empty, so plain refs give null; only literals or session variables give
    // actual values.
    fkMapping((fk, pk) -> addMapping(Collections.emptyMap(), sessionContext, pkValues, fk, pk, true));
    return pkValues;
  }

  private static void addMapping(
      Map<String, Object> sourceObject,
      SessionContext sessionContext,
      Map<String, Object> fkValues,
      CqnValue fkSide,
      CqnValue pkSide,
      boolean defaultToNull) {
    // Only the fk side's last segment is used, so "parent.x2" yields key "x2", unlike the joined
    // path of getFkMapping.
    if (!fkSide.isRef()) { // we cannot resolve composite FKs that are not directly mapped yet
      return;
    }
    String fk = fkSide.asRef().lastSegment();
    Object value;
    if (pkSide.isRef()) {
      CqnElementRef elRef = pkSide.asRef();
      // first try to find session context parameters
      Optional<SessionUtils.SessionContextVariable> sessionParameter =
          SessionUtils.getSessionParameter(elRef, sessionContext);
      if (sessionParameter.isPresent()) {
        value = sessionParameter.get().getValueSupplier().get();
      } else {
        String pk = elRef.lastSegment();
        // With defaultToNull false, an absent pk leaves the fk out; a key present with a null
        // value is still copied as null.
        if (!defaultToNull && !sourceObject.containsKey(pk)) {
          return;
        }
        value = sourceObject.get(pk);
      }
    } else if (pkSide.isLiteral()) {
      value = pkSide.asLiteral().value();
    } else {
      // Pk sides that are neither ref nor literal always abort, even if earlier fks were
      // collected.
      throw new UnsupportedOperationException("PK must be a ref or literal, but was: " + pkSide);
    }
    fkValues.put(fk, value);
  }

  private boolean isRefToTarget(CqnValue token) {
    if (token.isRef()) {
      // Only the first segment decides; a later segment with the same name does not make the ref
      // point to the target.
      return associationName.equals(token.asRef().firstSegment());
    }
    return false;
  }
}
