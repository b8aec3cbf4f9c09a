package com.sap.cds.util;

import com.sap.cds.ql.CQL;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.Modifier;

import java.util.List;

/**
 * Modifier to be used with {@link CQL#copy} that rewrites an aggregate function whose single
 * argument is a path expression into an aggregate that is applied on the target of the path's
 * association.<br>
 * <br>
 * For example:<br>
 * {@code sum(items.amount)} becomes {@code items.aggregate(a -> sum(a.amount))}
 */
public class AggregateToSubqueryModifier implements Modifier {

  @Override
  public CqnValue function(String function, List<Value<?>> args, String type) {
    if (CqnStatementUtils.isAggregateFunction(function)
        && args.size() == 1
        && args.get(0) instanceof CqnElementRef ref
        && ref.size() > 1) {

      // All segments but the last form the association path: sum(items.amount) gives path items
      // and element amount. The size check above keeps this path non-empty.
      StructuredType<?> assoc = CQL.to(ref.segments().subList(0, ref.size() - 1));

      // The original result type is carried over to the rewritten aggregate.
      return assoc.aggregate(a -> CQL.func(function, a.get(ref.lastSegment())).type(type));
    } else {
      return Modifier.super.function(function, args, type);
    }
  }
}
