/*
 * Checks how OnConditionAnalyzer reads an on condition into a map from each foreign-key element to
 * the ref it equals, and how it computes those values from parent data or a session context.
 * Managed and backlink associations of RewriteModel are covered, as are hand-built conditions. It
 * also covers rejecting non-equality terms and an unsupported session variable.
 */
package com.sap.cds.util;

import static com.sap.cds.util.RewriteModel.MODEL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.Instant;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.sap.cds.SessionContext;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSyntaxException;
import com.sap.cds.reflect.CdsEntity;

/** The foreign-key mappings that path expressions and deep writes rest on. */
class OnConditionAnalyzerTest {

	private static final CdsEntity ORDERS = MODEL.getEntity("shop.Orders");

	@Test
	void fkMappingOfManagedAssociation() {
		// For managed customer, customer_ID maps to customer.ID, so the target data ID 4 yields
		// customer_ID 4.
		assertEquals("{customer_ID={\"ref\":[\"customer\",\"ID\"]}}",
				new OnConditionAnalyzer(ORDERS.getAssociation("customer"), false).getFkMapping().toString());
		assertEquals(Map.of("customer_ID", 4),
				new OnConditionAnalyzer(ORDERS.getAssociation("customer"), false).getFkValues(Map.of("ID", 4)));
	}

	@Test
	void fkMappingOfUnmanagedAssociation() {
		// items.order = $self, resolved through the backlink's foreign key
		assertEquals("{order_ID={\"ref\":[\"ID\"]}}",
				new OnConditionAnalyzer(ORDERS.getAssociation("items"), true).getFkMapping().toString());
		// The parent's ID 3 becomes order_ID 3 through the backlink mapping.
		assertEquals(Map.of("order_ID", 3), new OnConditionAnalyzer(ORDERS.getAssociation("items"), true).getFkValues(Map.of("ID", 3)));
	}

	@Test
	void onlyEqualityConjunctionsAreMappings() {
		CqnPredicate on = CQL.get("to.a").eq(CQL.get("x")).and(CQL.get("to.b").gt(CQL.get("y")));
		OnConditionAnalyzer analyzer = new OnConditionAnalyzer("to", on, false);

		// The gt term makes the strict getFkMapping throw. The lenient tryGetFkMapping keeps the
		// equality term, keyed by the other side x with value to.a.
		assertThrows(UnsupportedOperationException.class, analyzer::getFkMapping);
		assertEquals("{x={\"ref\":[\"to\",\"a\"]}}", analyzer.tryGetFkMapping().toString());
	}

	@Test
	void sessionVariablesTakeTheValuesOfTheSessionContext() {
		Instant from = Instant.parse("2024-01-01T00:00:00Z");
		Instant to = Instant.parse("2025-01-01T00:00:00Z");
		SessionContext session = SessionContext.create().setLocale(Locale.GERMANY).setValidFrom(from).setValidTo(to);
		session.getUserContext().setId("alice").setTenant("t1");
		CqnPredicate on = CQL.get("t.now").eq(CQL.get("$now")).and(CQL.get("t.user").eq(CQL.get("$user.id")))
				.and(CQL.get("t.locale").eq(CQL.get("$user.locale"))).and(CQL.get("t.tenant").eq(CQL.get("$tenant")))
				.and(CQL.get("t.from").eq(CQL.get("$valid.from"))).and(CQL.get("t.to").eq(CQL.get("$at.to")));

		// Each variable maps to its context value: $user.locale gives the locale's string form
		// de_DE. Variables $valid.from and $at.to read the validity bounds set on the session.
		assertEquals(Map.of("now", session.getNow(), "user", "alice", "locale", "de_DE", "tenant", "t1", "from", from, "to", to),
				new OnConditionAnalyzer("t", on, true, session).getFkValues(Map.of()));
		// Variable $user.name is not resolved from the session, so getFkValues throws
		// CqnSyntaxException.
		assertThrows(CqnSyntaxException.class,
				() -> new OnConditionAnalyzer("t", CQL.get("t.a").eq(CQL.get("$user.name")), true, session).getFkValues(Map.of()));
	}
}
