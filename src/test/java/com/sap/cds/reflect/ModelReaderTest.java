/*
 * Reads CSN JSON into a CdsModel and checks the lookups on it: services, entities, elements, enum
 * and alias types, associations, actions and events. Other tests cover the reader's generated
 * draft entities, the not-found exceptions for unknown names or wrong kinds, and broken
 * definitions that are reported as issues while the read still succeeds. SHOP is shared by the
 * first and third tests.
 */
package com.sap.cds.reflect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.sap.cds.reflect.impl.CdsModelReader;
import com.sap.cds.reflect.impl.reader.issuecollector.Issue;
import com.sap.cds.reflect.impl.reader.issuecollector.IssueCollectorFactory;
import com.sap.cds.reflect.impl.reader.issuecollector.IssueType;

class ModelReaderTest {

	/**
	 * Defines a service shop, an enum type Status, Orders with a to-many composition and a bound
	 * action cancel, Items with a managed association back to Orders, an unbound action submit and
	 * an event Submitted.
	 */
	private static final String SHOP = """
			{"definitions": {
			  "shop": {"kind": "service", "@title": "Shop"},
			  "shop.Status": {"kind": "type", "type": "cds.String", "length": 1,
			    "enum": {"open": {"val": "O"}, "closed": {"val": "C"}}},
			  "shop.Orders": {"kind": "entity", "@readonly": true, "elements": {
			    "ID": {"key": true, "type": "cds.Integer"},
			    "status": {"type": "shop.Status"},
			    "note": {"type": "cds.String", "length": 20, "@title": "Note"},
			    "items": {"type": "cds.Composition", "target": "shop.Items", "cardinality": {"max": "*"},
			      "on": [{"ref": ["items", "order"]}, "=", {"ref": ["$self"]}]}},
			   "actions": {"cancel": {"kind": "action", "params": {"reason": {"type": "cds.String"}},
			     "returns": {"type": "cds.Boolean"}}}},
			  "shop.Items": {"kind": "entity", "elements": {
			    "ID": {"key": true, "type": "cds.Integer"},
			    "label": {"type": "cds.String", "length": 20, "@Core.MediaType": "text/plain"},
			    "order": {"type": "cds.Association", "target": "shop.Orders", "keys": [{"ref": ["ID"]}]}}},
			  "shop.submit": {"kind": "action", "params": {"order": {"type": "cds.Integer"},
			    "status": {"type": "shop.Status"}}, "returns": {"type": "cds.Boolean"}},
			  "shop.Submitted": {"kind": "event", "elements": {"order": {"type": "cds.Integer"}}}
			}}
			""";

	@Test
	void readModelAndLookUp() {
		CdsModel model = CdsModel.read(SHOP);

		// The service annotation is stored as @title and found without the @.
		assertEquals("Shop", model.getService("shop").getAnnotationValue("title", null));
		// Only the two entities are listed, not the action or the event. Sorting makes the check
		// independent of stream order.
		assertEquals(List.of("shop.Items", "shop.Orders"),
				model.getService("shop").entities().map(CdsEntity::getQualifiedName).sorted().toList());

		CdsEntity orders = model.getEntity("shop.Orders");
		// getName gives the part after the namespace, while getQualifiedName gives the full name.
		assertEquals("Orders", orders.getName());
		assertEquals(true, orders.getAnnotationValue("@readonly", false));
		assertEquals(List.of("ID"), orders.keyElements().map(CdsElement::getName).toList());
		CdsElement note = orders.getElement("note");
		assertEquals(CdsBaseType.STRING, note.getType().as(CdsSimpleType.class).getType());
		// The length facet is read through get("length") and cast to int.
		assertEquals(20, (int) note.getType().as(CdsSimpleType.class).get("length"));
		assertEquals("Note", note.getAnnotationValue("title", null));
		// a media type makes a stream of it, also with a length
		assertEquals(String.class, note.getType().as(CdsSimpleType.class).getJavaType());
		assertEquals(java.io.Reader.class, model.getEntity("shop.Items").getElement("label").getType()
				.as(CdsSimpleType.class).getJavaType());

		// An element typed shop.Status resolves to a type equal to the Status definition, with
		// base type STRING.
		CdsSimpleType status = model.getType("shop.Status");
		assertEquals(status, orders.getElement("status").getType());
		assertEquals(CdsBaseType.STRING, status.getType());

		CdsAssociationType items = orders.getAssociation("items").getType().as(CdsAssociationType.class);
		assertTrue(items.isComposition());
		assertEquals("shop.Items", items.getTarget().getQualifiedName());
		// A cardinality max of "*" is returned as the string "*".
		assertEquals("*", items.getCardinality().getTargetMax());
		// The on condition is serialized back exactly as it was given in the CSN.
		assertEquals("[{\"ref\":[\"items\",\"order\"]},\"=\",{\"ref\":[\"$self\"]}]", items.onCondition().get().toJson());
		CdsAssociationType order = model.getEntity("shop.Items").getAssociation("order").getType()
				.as(CdsAssociationType.class);
		assertFalse(order.isComposition());
		assertEquals("shop.Orders", order.getTarget().getQualifiedName());
		// The managed association exposes its foreign key refs from the keys list, here just ID.
		assertEquals(List.of("ID"), order.refs().map(r -> r.path()).toList());
		assertEquals(orders, model.getEntity("shop.Items").getTargetOf("order"));

		CdsAction cancel = orders.getAction("cancel");
		// The parameters of a bound action are listed by name.
		assertEquals(List.of("reason"), cancel.parameters().map(CdsParameter::getName).toList());
		assertEquals(CdsBaseType.BOOLEAN, cancel.returnType().get().as(CdsSimpleType.class).getType());
		CdsAction submit = model.getAction("shop.submit");
		// A parameter of an unbound action typed shop.Status resolves to the same Status type.
		assertEquals(status, submit.parameters().filter(p -> p.getName().equals("status")).findFirst().get().getType());
		assertEquals(List.of("order"),
				model.getEvent("shop.Submitted").elements().map(CdsElement::getName).toList());
	}

	@Test
	void draftEntitiesAreAdapted() {
		// Orders and Items are draft enabled. Orders also has the IsActiveEntity key, a
		// DraftAdministrativeData association and a SiblingEntity association to itself, and there
		// are two admin data entities under different namespaces.
		String csn = """
				{"definitions": {
				  "d.Orders": {"kind": "entity", "@odata.draft.enabled": true, "elements": {
				    "ID": {"key": true, "type": "cds.Integer"},
				    "IsActiveEntity": {"key": true, "type": "cds.Boolean"},
				    "items": {"type": "cds.Composition", "target": "d.Items", "cardinality": {"max": "*"},
				      "on": [{"ref": ["items", "order"]}, "=", {"ref": ["$self"]}]},
				    "DraftAdministrativeData": {"type": "cds.Association", "target": "d.DraftAdministrativeData",
				      "keys": [{"ref": ["DraftUUID"]}]},
				    "SiblingEntity": {"type": "cds.Association", "target": "d.Orders",
				      "on": [{"ref": ["SiblingEntity", "ID"]}, "=", {"ref": ["ID"]}, "and",
				        {"ref": ["SiblingEntity", "IsActiveEntity"]}, "!=", {"ref": ["IsActiveEntity"]}]}}},
				  "d.Items": {"kind": "entity", "@odata.draft.enabled": true, "elements": {
				    "ID": {"key": true, "type": "cds.Integer"},
				    "order": {"type": "cds.Association", "target": "d.Orders", "keys": [{"ref": ["ID"]}]}}},
				  "d.DraftAdministrativeData": {"kind": "entity", "elements": {"DraftUUID": {"key": true, "type": "cds.UUID"}}},
				  "DRAFT.DraftAdministrativeData": {"kind": "entity", "elements": {"DraftUUID": {"key": true, "type": "cds.UUID"}}}
				}}
				""";
		// With the default config and the third argument true, the resulting model contains
		// generated _drafts entities, as the assertions below show.
		CdsModel model = CdsModelReader.read(new CdsModelReader.Config.Builder().build(), csn, true);

		CdsEntity active = model.getEntity("d.Orders");
		CdsEntity drafts = model.getEntity("d.Orders_drafts");
		// IsActiveEntity is a key only of the active entity; in its drafts copy it is not.
		assertTrue(active.getElement("IsActiveEntity").isKey());
		assertFalse(drafts.getElement("IsActiveEntity").isKey());
		assertEquals("d.Items", active.getTargetOf("items").getQualifiedName());
		// Associations of a drafts entity are redirected to the drafts of their target, in both
		// directions between Orders and Items.
		assertEquals("d.Items_drafts", drafts.getTargetOf("items").getQualifiedName());
		assertEquals("d.Orders_drafts", model.getEntity("d.Items_drafts").getTargetOf("order").getQualifiedName());
		// On the drafts entity, DraftAdministrativeData points to the DRAFT entity rather than the
		// d one, and the d entity reads as readonly.
		assertEquals("DRAFT.DraftAdministrativeData", drafts.getTargetOf("DraftAdministrativeData").getQualifiedName());
		assertEquals(true, model.getEntity("d.DraftAdministrativeData").getAnnotationValue("readonly", false));
		CdsAssociationType sibling = active.getAssociation("SiblingEntity").getType().as(CdsAssociationType.class);
		// SiblingEntity of the active entity targets Orders_drafts.
		assertEquals("d.Orders_drafts", sibling.getTarget().getQualifiedName());
		// Only a fragment of the rewritten condition is checked: a DraftUUID foreign key compared
		// by IN against a subselect.
		assertTrue(sibling.onCondition().get().toJson().contains(
				"{\"ref\":[\"SiblingEntity\",\"DraftAdministrativeData_DraftUUID\"]},\"IN (SELECT DraftUUID"));
	}

	@Test
	void unknownNamesThrowNotFound() {
		CdsModel model = CdsModel.read(SHOP);

		// Lookups are by kind. An unknown name and the name of a type both fail when asked for as
		// an entity.
		assertThrows(CdsDefinitionNotFoundException.class, () -> model.getEntity("shop.Nope"));
		assertThrows(CdsDefinitionNotFoundException.class, () -> model.getEntity("shop.Status"));
		assertThrows(CdsElementNotFoundException.class, () -> model.getEntity("shop.Orders").getElement("nope"));
		assertThrows(CdsOperationNotFoundException.class, () -> model.getEntity("shop.Orders").getAction("nope"));
		// The message names the kind asked for and the name.
		assertEquals("No aspect with name 'shop.Status' found in the CDS model",
				assertThrows(CdsDefinitionNotFoundException.class, () -> model.getAspect("shop.Status")).getMessage());
	}

	@Test
	void aliasTypesTakeTheAliasedDefinition() {
		// Home aliases a structured type and Labels aliases an arrayed type.
		CdsModel model = CdsModel.read("""
				{"definitions": {
				  "a.Address": {"kind": "type", "elements": {"street": {"type": "cds.String"}}},
				  "a.Home": {"kind": "type", "type": "a.Address"},
				  "a.Tags": {"kind": "type", "items": {"type": "cds.String"}},
				  "a.Labels": {"kind": "type", "type": "a.Tags"}
				}}
				""");

		// Through the alias, the structured lookup returns the elements of Address.
		assertEquals(List.of("street"),
				model.getStructuredType("a.Home").elements().map(CdsElement::getName).toList());
		// The explicit type argument picks CdsArrayedType for the generic getType.
		assertEquals(CdsBaseType.STRING, model.<CdsArrayedType>getType("a.Labels").getItemsType()
				.as(CdsSimpleType.class).getType());
	}

	@Test
	void brokenDefinitionsAreReportedNotFatal() {
		// Issues are gathered through static methods, so entries from earlier reads could remain.
		// Clearing them first keeps the expected list exact.
		IssueCollectorFactory.clearIssues();
		CdsModel model = CdsModel.read("""
				{"definitions": {
				  "b.Alias": {"kind": "type", "type": "b.Nope"},
				  "b.E": {"kind": "entity", "elements": {
				    "ID": {"key": true, "type": "cds.Integer"},
				    "unknown": {"type": "b.Nope"},
				    "computed": {"type": "cds.Integer", "default": {"xpr": [{"val": 1}, "+", {"val": 1}]}}}}
				}}
				""");

		// The alias of an unknown type is left out of the model, not fatal.
		assertFalse(model.findType("b.Alias").isPresent());
		// Both the element of unknown type and the element with an expression default are dropped,
		// leaving only ID.
		assertEquals(List.of("ID"), model.getEntity("b.E").elements().map(CdsElement::getName).toList());
		// Issue paths are definition names or entity.element. They are sorted so the comparison
		// does not depend on reporting order.
		assertEquals(List.of("b.Alias", "b.E.computed", "b.E.unknown"), IssueCollectorFactory
				.filterIssues(IssueType.ERROR).map(Issue::getPath).sorted().toList());
	}
}
