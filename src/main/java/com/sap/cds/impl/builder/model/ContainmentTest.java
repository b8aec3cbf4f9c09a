/*
 * Substring test at the start, anywhere or at the end, built as a boolean function call whose name
 * comes from the position. Its arguments are value and term, plus a TRUE literal only when the
 * test is case-insensitive. The accessors read the arguments back by index, so the order set in
 * args() must stay in step with value(), term() and caseInsensitive().
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.CqnBoolLiteral;
import com.sap.cds.ql.cqn.CqnBooleanLiteral;
import com.sap.cds.ql.cqn.CqnContainmentTest;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.CqnVisitor;

import java.util.Arrays;
import java.util.List;

public class ContainmentTest extends BooleanFunctionCall implements CqnContainmentTest {

	private static final CqnBooleanLiteral CASE_INSENSITIVE = CqnBoolLiteral.TRUE;

	private final Position position;

	private ContainmentTest(CqnValue value, Position position, CqnValue term, boolean caseInsensitive) {
		super(position.func(), args(value, term, caseInsensitive));
		this.position = position;
	}

	private static List<? extends CqnValue> args(CqnValue value, CqnValue term, boolean caseInsensitive) {
		// A case-sensitive test leaves out the third argument instead of passing FALSE, so the
		// call has just two arguments.
		if (caseInsensitive) {
			return Arrays.asList(value, term, CASE_INSENSITIVE);
		} else {
			return Arrays.asList(value, term);
		}
	}

	public static ContainmentTest create(Position position, CqnValue value, CqnValue term, boolean caseInsensitive) {
		return new ContainmentTest(value, position, term, caseInsensitive);
	}

	public static ContainmentTest startsWith(CqnValue value, CqnValue term, boolean caseInsensitive) {
		// For example, startsWith(name, 'A', true) produces the START function with arguments
		// name, 'A', TRUE.
		return new ContainmentTest(value, Position.START, term, caseInsensitive);
	}

	public static ContainmentTest startsWith(CqnValue value, CqnValue term) {
		return startsWith(value, term, false);
	}

	public static ContainmentTest contains(CqnValue value, CqnValue term) {
		return contains(value, term, false);
	}

	public static ContainmentTest contains(CqnValue value, CqnValue term, boolean caseInsensitive) {
		return new ContainmentTest(value, Position.ANY, term, caseInsensitive);
	}

	public static ContainmentTest endsWith(CqnValue value, CqnValue term, boolean caseInsensitive) {
		return new ContainmentTest(value, Position.END, term, caseInsensitive);
	}

	public static ContainmentTest endsWith(CqnValue value, CqnValue term) {
		return endsWith(value, term, false);
	}

	@Override
	public CqnValue value() {
		return args().get(0);
	}

	@Override
	public CqnValue term() {
		return args().get(1);
	}

	@Override
	public boolean caseInsensitive() {
		// A third argument is read as a boolean literal; a call with two arguments means
		// case-sensitive.
		if (args().size() > 2) {
			return (Boolean) args().get(2).asLiteral().asBoolean().value();
		} else {
			return false;
		}
	}

	@Override
	public void accept(CqnVisitor visitor) {
		// Picks the CqnContainmentTest default accept over the one inherited from
		// BooleanFunctionCall.
		CqnContainmentTest.super.accept(visitor);
	}

	@Override
	public Position position() {
		return position;
	}
}
