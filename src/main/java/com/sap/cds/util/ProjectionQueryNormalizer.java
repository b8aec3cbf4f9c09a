package com.sap.cds.util;

import com.sap.cds.ql.CQL;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.SelectableValue;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.Modifier;

/**
 * Allows to alias select items and to normalize ref paths which use a from element prefix.
 *
 * <p>Select items given as multi-segment refs without an alias are aliased with their last
 * segment, as for example in {@code SELECT Books.title FROM Books}, which yields {@code title}.
 */
public class ProjectionQueryNormalizer implements Modifier {

  private final String prefix;

  /**
   * Creates a projection query normalizer from the structured type ref.
   *
   * @param ref the from element ref of the query that uses the normalizer
   */
  public ProjectionQueryNormalizer(CqnStructuredTypeRef ref) {
    // Prefix is the alias if present, else the unqualified entity name, e.g. "my.bookshop.Books"
    // gives "Books".
    this.prefix = ref.alias().orElse(lastSegment(ref));
  }

  @Override
  public CqnSelectListItem selectListValue(SelectableValue<?> value, String alias) {
    if (value.isRef()) {
      CqnElementRef ref = value.asRef();
      // Single-segment refs and refs with an explicit alias keep their alias, which may be null.
      if (ref.segments().size() > 1 && alias == null) {
        return value.as(ref.lastSegment());
      }
    }

    return value.as(alias);
  }

  @Override
  public CqnValue ref(CqnElementRef ref) {
    // Single-segment refs are never stripped, so an element named like the prefix stays intact.
    if (ref.segments().size() > 1 && prefix.equals(ref.firstSegment())) {
      // the element ref is prefixed with the from element; remove the prefix from the element ref
      return stripFirstSegment(ref);
    }

    return ref;
  }

  private static ElementRef<Object> stripFirstSegment(CqnElementRef ref) {
    return CQL.get(ref.segments().subList(1, ref.segments().size()));
  }

  private static String lastSegment(CqnStructuredTypeRef ref) {
    String lastSegment = ref.lastSegment();
    // Without a dot lastIndexOf gives -1, so the whole name is kept.
    return lastSegment.substring(lastSegment.lastIndexOf('.') + 1);
  }
}
