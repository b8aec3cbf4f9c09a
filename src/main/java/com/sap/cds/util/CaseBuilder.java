/*
 * Fluently builds CASE expressions. when() returns a WhenImpl whose then() appends a CaseImpl to
 * the builder's shared list and returns the builder for the next branch. orElse() stores the
 * default value and turns the collected branches into a Cases value. Cases renders as a CASE … END
 * token stream and serializes as an "xpr" JSON object.
 */
package com.sap.cds.util;

import com.sap.cds.impl.builder.model.AbstractValue;
import com.sap.cds.impl.parser.builder.ExpressionBuilder;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Then;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.When;
import com.sap.cds.ql.cqn.CqnCaseExpression;
import com.sap.cds.ql.cqn.CqnCaseExpression.Case;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnValue;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class CaseBuilder<T> implements Then {
  /**
   * Shared with every WhenImpl of this builder; insertion order becomes the order of the WHEN
   * clauses.
   */
  final List<CaseImpl> cases = new ArrayList<>(2);
  CqnValue elseVal;

  private CaseBuilder() {}

  public static <T> CaseBuilder<T> create() {
    return new CaseBuilder<>();
  }

  public static class CaseImpl implements Case {

    private final CqnPredicate when;
    private final CqnValue then;

    public CaseImpl(CqnPredicate when, CqnValue then) {
      this.when = when;
      this.then = then;
    }

    @Override
    public CqnPredicate condition() {
      return when;
    }

    @Override
    public CqnValue value() {
      return then;
    }
  }

  @Override
  public When when(CqnPredicate when) {
    return new WhenImpl(when);
  }

  @Override
  public Value<T> orElse(CqnValue val) {
    elseVal = val;
    return end();
  }

  public Value<?> orElse(Object val) {
    return orElse(CQL.val(val));
  }

  /**
   * Non-static so that then() can append to the enclosing builder's cases and return that builder.
   */
  private class WhenImpl implements When {

    private final CqnPredicate when;

    public WhenImpl(CqnPredicate when) {
      this.when = when;
    }

    @Override
    public Then then(CqnValue then) {
      cases.add(new CaseImpl(when, then));
      return CaseBuilder.this;
    }

    public Then then(Object value) {
      return then(CQL.val(value));
    }
  }

  private static class Cases<T> extends AbstractValue<T> implements CqnCaseExpression {

    private final List<Case> cases;
    private final CqnValue elseVal;

    public Cases(List<? extends Case> cases, CqnValue elseVal) {
      this(cases, elseVal, null);
    }

    public Cases(List<? extends Case> cases, CqnValue elseVal, String type) {
      super(type);
      // Copies the list, so cases added to the builder after orElse() do not change an already
      // built value.
      this.cases = new ArrayList<>();
      this.cases.addAll(cases);
      this.elseVal = elseVal;
    }

    @Override
    public List<Case> cases() {
      return cases;
    }

    public CqnValue defaultValue() {
      return elseVal;
    }

    @Override
    public <U> Cases<U> type(String type) {
      // Returns a new Cases with the same branches instead of changing this one.
      return new Cases<>(cases, elseVal, type);
    }

    /**
     * With one branch and a default, the tokens are CASE WHEN cond THEN val ELSE dflt END; with a
     * null default, the ELSE part is left out.
     */
    @Override
    public Stream<CqnToken> tokens() {
      ExpressionBuilder expr = ExpressionBuilder.create();
      expr.plain("CASE");
      for (Case c : cases) {
        expr.plain("WHEN").add(c.condition());
        expr.plain("THEN").add(c.value());
      }
      if (defaultValue() != null) {
        expr.plain("ELSE").add(defaultValue());
      }
      expr.plain("END");
      return expr.xpr().tokens();
    }

    @Override
    protected Jsonizer json() {
      // Serializes as {"xpr": [...]}, holding the same tokens that tokens() yields.
      return Jsonizer.object("xpr", tokens().collect(Collectors.toList()));
    }
  }

  private Value<T> end() {
    return new Cases<>(cases, elseVal);
  }
}
