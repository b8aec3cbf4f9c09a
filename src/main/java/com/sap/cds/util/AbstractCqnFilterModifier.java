/*
 * Rebuilds element references so that each segment filter is copied through a modifier, while
 * segments without a filter are reused unchanged; ref() applies this same modifier to every
 * filter, and subclasses can pass their own per-segment modifier to copyRef.
 */
package com.sap.cds.util;

import com.sap.cds.ql.CQL;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnReference.Segment;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.Modifier;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

abstract class AbstractCqnFilterModifier implements Modifier {
  @Override
  public CqnValue ref(CqnElementRef ref) {
    return copyRef(ref, segment -> this);
  }

  /**
   * For a ref like a[x=1].b, segment a is rebuilt with its filter copied via
   * modifierSupplier.apply(a), and segment b is kept as is.
   */
  final ElementRef<?> copyRef(CqnReference source, Function<Segment, Modifier> modifierSupplier) {
    List<Segment> list = new ArrayList<>(source.segments().size());
    for (Segment segment : source.segments()) {
      list.add(
          segment
              .filter()
              .map(f -> CQL.refSegment(segment.id(), CQL.copy(f, modifierSupplier.apply(segment))))
              .orElse(segment));
    }

    return CQL.get(list);
  }
}
