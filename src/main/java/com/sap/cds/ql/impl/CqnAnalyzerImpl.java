/*
 * Resolves CQN references and statements against a CDS model and works out which elements a filter
 * fixes to a single value. analyze builds one resolved segment per path segment and wraps them in
 * a Result, which merges the statement's where clause into the target segment only. ResolvedSeg
 * joins its segment filter with that clause and runs a ValueExtractor over the simplified
 * predicate. The extractor keeps a stack of maps, one per visited predicate, and connectives and
 * negations pop their children's maps, so children must be visited before their parent. Two
 * sentinels shape the result: AMBIGUOUS marks an element with no single value, and GIVE_UP marks a
 * predicate that cannot be analyzed.
 */
package com.sap.cds.ql.impl;

import com.sap.cds.impl.builder.model.Conjunction;
import com.sap.cds.impl.util.Stack;
import com.sap.cds.ql.BooleanFunction;
import com.sap.cds.ql.cqn.AnalysisResult;
import com.sap.cds.ql.cqn.CqnAnalyzer;
import com.sap.cds.ql.cqn.CqnComparisonPredicate;
import com.sap.cds.ql.cqn.CqnConnectivePredicate;
import com.sap.cds.ql.cqn.CqnContainmentTest;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnFilterableStatement;
import com.sap.cds.ql.cqn.CqnFunc;
import com.sap.cds.ql.cqn.CqnInPredicate;
import com.sap.cds.ql.cqn.CqnNegation;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnSource;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.ql.cqn.ResolvedRefItem;
import com.sap.cds.ql.cqn.ResolvedSegment;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.util.CdsModelUtils;
import com.sap.cds.util.CqnStatementUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class CqnAnalyzerImpl implements CqnAnalyzer.CqnAnalyzerSPI {

  /**
   * Both the upper-cased function name and the exact name countDistinct are checked, so count and
   * Count match but COUNTDISTINCT does not.
   */
  private static final String COUNT = "COUNT";
  private static final String COUNT_DISTINCT = "countDistinct";

  /**
   * Identity sentinels, compared with ==. NULL stands in for a null value inside a Set, so that IN
   * (null) counts as one distinct value.
   */
  private static final Object AMBIGUOUS = new Object();
  private static final Object NULL = new Object();

  // use empty map as a signal to give up analysis of the respective predicate
  private static final Map<String, Object> GIVE_UP = new HashMap<>();

  @Override
  public boolean isCountQuery(CqnStatement cqn) {
    // This is true only for a select with exactly one item, and that item must be a count function
    // value; a select such as count(*), ID returns false.
    if (cqn.isSelect() && cqn.asSelect().items().size() == 1) {
      CqnSelectListItem item = cqn.asSelect().items().get(0);
      if (item.isValue()) {
        CqnValue val = item.asValue().value();
        if (val.isFunction()) {
          String func = val.asFunction().func();
          return COUNT.equals(func.toUpperCase(Locale.US)) || COUNT_DISTINCT.equals(func);
        }
      }
    }

    return false;
  }

  @Override
  public AnalysisResult analyze(CdsModel model, CqnStructuredTypeRef ref) {
    // A bare ref has no where clause, so only the segments' own filters add keys and values.
    List<ResolvedSegment> segments = resolveSegments(model, ref.segments());
    return new Result(segments, Optional.empty());
  }

  @Override
  public AnalysisResult analyze(CdsModel model, CqnFilterableStatement stmt) {
    List<ResolvedSegment> segments = resolveSegments(model, stmt.ref().segments());
    return new Result(segments, stmt.where());
  }

  @Override
  public Iterable<ResolvedRefItem> resolveRefItems(CdsModel model, CqnSelect query) {
    return resolveRefItems(model, query, i -> true);
  }

  private static List<ResolvedRefItem> resolveRefItems(CdsModel model, CqnSelect query,
      Predicate<CqnSelectListValue> filter) {

    CqnSource from = query.from();

    if (from.isRef()) {
      CdsEntity target = CdsModelUtils.entity(model, from.asRef());
      // The star is resolved against the source entity before the selected refs are read, and only
      // then is the filter applied.
      query = CqnStatementUtils.resolveStar(query, target);

      return CqnStatementUtils.selectedRefs(query)
          .filter(filter)
          .map(r -> new ResolvedRef(model, target, r))
          .collect(Collectors.toList());
    }

    // A source that is not a ref, such as a subquery or a join, yields no items.
    return Collections.emptyList();
  }

  private List<ResolvedSegment> resolveSegments(CdsModel model, List<? extends CqnReference.Segment> segments) {
    // This holds one structured type per segment, in the same order as segments.
    List<CdsStructuredType> types = CdsModelUtils.targets(model, segments);
    List<ResolvedSegment> resolvedSegments = new ArrayList<>(segments.size());
    CdsStructuredType parent = null;

    for (int i = 0; i < segments.size(); i++) {
      CqnReference.Segment segment = segments.get(i);
      // The first segment has no parent, so its element is null. Each later segment looks up its
      // id in the previous segment's type; for Books/author that is the author element of Books.
      CdsElement element = parent != null ? parent.getElement(segment.id()) : null;
      CdsStructuredType type = types.get(i);

      resolvedSegments.add(new ResolvedSeg(segment, element, type, Optional.empty()));
      parent = type;
    }
    return resolvedSegments;
  }

  /**
   * Only the segment's own filter is used, and there is no parent element. A segment without a
   * filter yields an immutable empty map.
   */
  public static Map<String, Object> extractKeys(CqnReference.Segment seg, CdsEntity entity) {
    Optional<CqnPredicate> filter = seg.filter();
    if (filter.isPresent()) {
      return new ResolvedSeg(seg, null, entity, filter).keys();
    }
    return Collections.emptyMap();
  }

  private static class ResolvedRef implements ResolvedRefItem {

    private final CdsModel model;
    private final CdsEntity entity;
    private final CqnSelectListValue value;
    private final CqnElementRef ref;

    private ResolvedRef(CdsModel model, CdsEntity entity, CqnSelectListValue value) {
      this.model = model;
      this.entity = entity;
      this.value = value;
      this.ref = value.value().asRef();
    }

    @Override
    public String displayName() {
      return value.displayName();
    }

    @Override
    public CqnElementRef ref() {
      return ref;
    }

    @Override
    public CdsElement element() {
      return CdsModelUtils.element(entity, ref);
    }

    @Override
    public Optional<ResolvedRefItem> origin() {
      // If the entity is defined by a projection, this looks in that query for the select item
      // whose display name equals the ref's last segment. It resolves that item against the
      // projection's own source and returns the first match.
      Optional<CqnSelect> projection = entity.query();
      if (projection.isPresent()) {
        List<ResolvedRefItem> refs = resolveRefItems(
            model,
            projection.get(),
            i -> i.displayName().equals(ref.lastSegment()));
        if (!refs.isEmpty()) {
          return Optional.of(refs.get(0));
        }
      }
      return Optional.empty();
    }
  }

  private static class Result extends PathImpl implements AnalysisResult {

    private final Optional<CqnPredicate> where;

    public Result(List<ResolvedSegment> segments, Optional<CqnPredicate> where) {
      super(new LinkedList<>(segments));
      this.where = where;
    }

    @Override
    public CdsEntity rootEntity() {
      return root().entity();
    }

    @Override
    public Map<String, Object> rootKeys() {
      return root().keys();
    }

    @Override
    public CdsEntity targetEntity() {
      return target().entity();
    }

    @Override
    public Map<String, Object> targetKeys() {
      return target(ResolvedSegment::keys);
    }

    @Override
    public Map<String, Object> targetKeyValues() {
      return target(ResolvedSegment::keyValues);
    }

    @Override
    public Map<String, Object> targetValues() {
      return target(ResolvedSegment::values);
    }

    /**
     * The where clause is added only here, so rootKeys still reflects the root's own filter. For
     * Books[ID=1]/author with where name='x', rootKeys holds ID and targetValues holds name.
     */
    private Map<String, Object> target(Function<ResolvedSegment, Map<String, Object>> part) {
      ResolvedSegment target = target();
      if (where.isPresent()) {
        target = new ResolvedSeg(target.segment(), target.element(), target.type(), where);
      }
      return part.apply(target);
    }
  }

  private static class ResolvedSeg extends PathImpl.ResolvedSegImpl {

    private final CqnPredicate filter;

    private ResolvedSeg(CqnReference.Segment segment, CdsElement element, CdsStructuredType type,
        Optional<CqnPredicate> where) {
      super(segment, element, type);

      // If neither the segment filter nor the where clause is present, the combined predicate is
      // null.
      CqnPredicate combined = Conjunction.and(segment.filter(), where).orElse(null);
      this.filter = CqnStatementUtils.simplifyPredicate(combined);
    }

    @Override
    public Map<String, Object> values() {
      // A filter that simplifies to a boolean literal names no elements, so a new empty map is
      // returned.
      if (filter != null && !(filter.isLiteral() && filter.asLiteral().isBoolean())) {
        ValueExtractor extractor = new ValueExtractor();
        filter.accept(extractor);
        return extractor.values();
      }
      return new HashMap<>();
    }

  }

  private static final class ValueExtractor implements CqnVisitor {

    private Stack<Map<String, Object>> stack = new Stack<>();

    private Map<String, Object> values() {
      // Once the root predicate is visited, only its own map is left on the stack.
      Map<String, Object> map = stack.pop();
      if (map == GIVE_UP) {
        // A new empty map is returned, so the shared sentinel never leaves the extractor.
        return new HashMap<>(2, 1f);
      }
      Map<String, Object> result = new HashMap<>(map);
      // remove any ambiguous values
      result.entrySet().removeIf(e -> e.getValue() == AMBIGUOUS);
      return result;
    }

    @Override
    public void visit(CqnComparisonPredicate predicate) {
      CqnValue left = predicate.left();
      CqnValue right = predicate.right();
      Map<String, Object> map = Collections.emptyMap();
      // EQ and IS map an element ref to the other side's value, and IS NOT null adds no
      // constraint. IS NOT with any other value falls through to the default case, as do NE, LT
      // and the rest, which mark the referenced element ambiguous; if neither side is an element
      // ref, the map is empty.
      switch (predicate.operator()) {
        case IS:
        case EQ:
          if (left.isList() && right.isList()) {
            // unpack and delegate
            CqnStatementUtils.unfold(predicate).accept(this);
            // The unfolded predicate pushed its own map. It is popped here so that the single push
            // below leaves exactly one entry for this predicate.
            map = stack.pop();
            break;
          }
          map = eq(left, right);
          break;
        case IS_NOT:
          if (right.isNullValue()) {
            // not and is null are acceptable
            break;
          }
        default:
          if (isElementRef(left)) {
            map = ambiguous(left.asRef());
          } else if (isElementRef(right)) {
            map = ambiguous(right.asRef());
          }
      }
      stack.push(map);
    }

    private static Map<String, Object> eq(CqnValue left, CqnValue right) {
      // The left side wins when both sides are element refs. value() then turns the right side
      // into AMBIGUOUS, so a = b gives {a: AMBIGUOUS}.
      if (isElementRef(left)) {
        return mapping(left.asRef(), right);
      }
      if (isElementRef(right)) {
        return mapping(right.asRef(), left);
      }
      return Collections.emptyMap();
    }

    private static boolean isElementRef(CqnValue val) {
      // Refs accepted by isContextElementRef count as values, not as constrained elements.
      return val.isRef() && !CdsModelUtils.isContextElementRef(val.asRef());
    }

    @Override
    public void visit(CqnInPredicate in) {
      CqnValue val = in.value();
      if (val.isList()) {
        // unpack and delegate
        CqnStatementUtils.unfold(in).accept(this);
      } else if (isElementRef(val) && in.valueSet().isList()) {
        Collection<CqnValue> values = in.values();
        // For x IN (1, 1) the set is {1}, giving {x: 1}. For x IN (1, 2) x becomes ambiguous. For
        // x IN (null) the NULL placeholder is stored and uniqueVal restores null, giving {x:
        // null}.
        Set<Object> valueSet = values.stream()
            .map(ValueExtractor::value)
            .map(value -> value == null ? NULL : value)
            .collect(Collectors.toSet());
        Map<String, Object> result;
        switch (valueSet.size()) {
          case 0:
            result = Collections.emptyMap();
            break;
          case 1:
            result = mapping(val.asRef().path(), uniqueVal(valueSet));
            break;
          default:
            result = ambiguous(val.asRef());
            break;
        }
        stack.push(result);
      } else {
        // An IN whose value is not an element ref, or whose value set is not a list, adds no
        // constraint.
        stack.push(Collections.emptyMap());
      }
    }

    private Object uniqueVal(Set<Object> valueSet) {
      Object val = valueSet.iterator().next();
      return val == NULL ? null : val;
    }

    @Override
    public void visit(CqnPredicate pred) {
      // This is the fallback for every other predicate type. GIVE_UP is an empty map, so inside an
      // AND it adds nothing, while OR and NOT pass it upward.
      stack.push(GIVE_UP);
    }

    @Override
    public void visit(CqnContainmentTest test) {
      CqnValue val = test.value();
      if (val.isRef()) {
        stack.push(ambiguous(val.asRef()));
      } else {
        stack.push(GIVE_UP);
      }
    }

    @Override
    public void visit(CqnFunc func) {
      // Functions that are neither matchesPattern nor boolean push nothing. They are not
      // predicates, so no parent pops a map for them, and pushing one would unbalance the stack.
      if (func.func().equals("matchesPattern")) {
        CqnValue val = func.args().get(0);
        if (isElementRef(val)) {
          stack.push(ambiguous(val.asRef()));
        } else {
          stack.push(GIVE_UP);
        }
      } else if (func instanceof BooleanFunction) {
        stack.push(GIVE_UP);
      }
    }

    @Override
    public void visit(CqnConnectivePredicate con) {
      int n = con.predicates().size();
      // Exactly one map is popped per child predicate, in child order.
      List<Map<String, Object>> maps = stack.pop(n);
      if (con.operator() == CqnConnectivePredicate.Operator.OR) {
        stack.push(disjunction(maps));
      } else {
        stack.push(conjunction(maps));
      }
    }

    /**
     * A key keeps a value only if every branch maps it to an equal value, and a branch that lacks
     * the key counts as AMBIGUOUS. (a=1 and b=2) or a=1 gives {a: 1, b: AMBIGUOUS}.
     */
    private static Map<String, Object> disjunction(List<Map<String, Object>> maps) {
      if (anyGiveUp(maps)) {
        return GIVE_UP;
      }
      Set<String> allKeys = new HashSet<>();
      maps.forEach(m -> allKeys.addAll(m.keySet()));

      Map<String, Object> result = new HashMap<>(allKeys.size());
      for (String key : allKeys) {
        Object val = null;
        boolean first = true;
        for (Map<String, Object> map : maps) {
          Object v = map.getOrDefault(key, AMBIGUOUS);

          if (first) {
            val = v;
            first = false;
          } else if (!Objects.equals(val, v)) {
            val = AMBIGUOUS;
            break;
          }
        }
        result.put(key, val);
      }
      return result;
    }

    /**
     * If any predicate is ambiguous for a given key, any other mapped value can be used.
     */
    private static Map<String, Object> conjunction(List<Map<String, Object>> maps) {
      // The first non-ambiguous value per key wins, even when a later value conflicts, so a=1 and
      // a=2 gives {a: 1}. A key that is ambiguous in every branch is dropped rather than marked.
      Map<String, Object> result = new HashMap<>();
      for (Map<String, Object> map : maps) {
        map.forEach((k, v) -> {
          if (v != AMBIGUOUS) {
            result.putIfAbsent(k, v);
          }
        });
      }
      return result;
    }

    private static boolean anyGiveUp(List<Map<String, Object>> maps) {
      return maps.stream().anyMatch(m -> m == GIVE_UP);
    }

    @Override
    public void visit(CqnNegation neg) {
      // Every key of the operand becomes ambiguous, so not (a=1) gives {a: AMBIGUOUS}. GIVE_UP
      // passes through unchanged.
      Map<String, Object> map = stack.pop();
      if (map == GIVE_UP) {
        stack.push(GIVE_UP);
        return;
      }
      Map<String, Object> result = new HashMap<>();
      map.keySet().forEach(k -> result.put(k, AMBIGUOUS));
      stack.push(result);
    }

    private static Map<String, Object> mapping(CqnElementRef ref, CqnValue value) {
      return mapping(ref.path(), value(value));
    }

    private static Map<String, Object> ambiguous(CqnElementRef ref) {
      return Collections.singletonMap(ref.path(), AMBIGUOUS);
    }

    private static Map<String, Object> mapping(String name, Object val) {
      return Collections.singletonMap(name, val);
    }

    private static Object value(CqnValue value) {
      // Literals yield their value and a null value yields null. Parameters and context refs are
      // kept as the CqnValue itself, and anything else, such as an element ref or an expression,
      // yields AMBIGUOUS.
      if (value.isLiteral()) {
        return value.asLiteral().value();
      } else if (value.isNullValue()) {
        return null;
      } else if (value.isParameter()
          || (value.isRef() && CdsModelUtils.isContextElementRef(value.asRef()))) {
        return value;
      } else {
        return AMBIGUOUS;
      }
    }

  }

}
