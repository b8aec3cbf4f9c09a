package com.sap.cds.impl.builder.model;

import com.sap.cds.ql.Source;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSubQuery;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnVisitor;

import java.util.stream.Stream;

public class SubQuery implements CqnSubQuery, Source<StructuredTypeImpl> {
  public final static String OUTER = "$outer";
  private final CqnSelect query;
  /**
   * Null until setOuter is called; unlike the query, this can change after construction.
   */
  private Object outer;

  public SubQuery(CqnSelect query) {
    this.query = query;
  }

  @Override
  public CqnSelect query() {
    return query;
  }

  @Override
  public void accept(CqnVisitor visitor) {
    // The cast picks the visit(CqnSubQuery) overload rather than any other overload matching this
    // type.
    visitor.visit((CqnSubQuery) this);
  }

  @Override
  public Stream<CqnToken> tokens() {
    return Stream.of(query);
  }

  @Override
  public String toJson() {
    return query.toJson();
  }

  public void setOuter(Object outer) {
    this.outer = outer;
  }

  public Object getOuter() {
    return outer;
  }

  @Override
  public StructuredTypeImpl getType() {
    // TODO correct type
    return StructuredTypeImpl.builder();
  }
}
