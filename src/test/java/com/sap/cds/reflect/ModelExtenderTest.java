/*
 * Builds new models from a base model with CdsModelExtender and checks the result. The chain is
 * entity(...), then addElement, element or addAssociation, with and() stepping back to the parent
 * builder and build() producing the model. The first test shows that added elements, associations
 * and annotations appear only in the built model, not in the base. The second shows that separate
 * entity calls on one extender add up.
 */
package com.sap.cds.reflect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.sap.cds.ql.CQL;
import com.sap.cds.reflect.overlay.CdsModelExtender;

class ModelExtenderTest {

	private static final CdsModel MODEL = CdsModel.read("""
			{"definitions": {
			  "e.Books": {"kind": "entity", "elements": {
			    "ID": {"key": true, "type": "cds.Integer"},
			    "title": {"type": "cds.String", "@title": "Title"},
			    "author_ID": {"type": "cds.Integer"}}},
			  "e.Authors": {"kind": "entity", "elements": {"ID": {"key": true, "type": "cds.Integer"}}}
			}}
			""");

	@Test
	void extendEntity() {
		// Each and() returns to the enclosing level. After an element or association it returns to
		// the entity, and after the entity it returns to the extender before build.
		CdsModel extended = CdsModelExtender.create(MODEL).entity("e.Books")
				.addElement("stock").type(CdsBaseType.INTEGER).addAnnotation("@readonly", true).and()
				.element("title").addAnnotation("@label", "Book title").and()
				.addAssociation("author").toOne("e.Authors").on(CQL.get("author.ID").eq(CQL.get("author_ID"))).and()
				.addAnnotation("@cds.autoexpose", true)
				.and().build();

		CdsEntity books = extended.getEntity("e.Books");
		// Added elements come after the existing ones, in the order they were added.
		assertEquals(List.of("ID", "title", "author_ID", "stock", "author"),
				books.elements().map(CdsElement::getName).toList());
		CdsElement stock = books.getElement("stock");
		assertEquals(CdsBaseType.INTEGER, stock.getType().as(CdsSimpleType.class).getType());
		// An annotation added as "@readonly" is found when asked for as "readonly". The same holds
		// for "@cds.autoexpose" further down.
		assertEquals(true, stock.getAnnotationValue("readonly", false));
		assertEquals("Book title", books.getElement("title").getAnnotationValue("@label", null));
		// Adding @label to title keeps the @title annotation it already had.
		assertEquals("Title", books.getElement("title").getAnnotationValue("@title", null));
		assertEquals(true, books.getAnnotationValue("cds.autoexpose", false));
		CdsAssociationType author = books.getAssociation("author").getType().as(CdsAssociationType.class);
		assertEquals("e.Authors", author.getTarget().getQualifiedName());
		assertEquals("[{\"ref\":[\"author\",\"ID\"]},\"=\",{\"ref\":[\"author_ID\"]}]",
				author.onCondition().get().toJson());
		// e.Authors was not extended, so its elements are unchanged.
		assertEquals(List.of("ID"), extended.getEntity("e.Authors").elements().map(CdsElement::getName).toList());

		// The base model is left without stock, the label annotation and autoexpose.
		CdsEntity baseBooks = MODEL.getEntity("e.Books");
		assertFalse(baseBooks.findElement("stock").isPresent());
		assertFalse(baseBooks.getElement("title").findAnnotation("label").isPresent());
		assertFalse(baseBooks.findAnnotation("cds.autoexpose").isPresent());
	}

	@Test
	void secondEntityCallKeepsEarlierWorkAndUntypedElementIsUndefined() {
		CdsModelExtender extender = CdsModelExtender.create(MODEL);
		extender.entity("e.Books").addElement("stock").type(CdsBaseType.INTEGER);
		// A second entity call for the same name builds on the stock added before. The note
		// element is given no type.
		extender.entity("e.Books").addElement("note");

		CdsEntity books = extender.build().getEntity("e.Books");
		assertEquals(List.of("ID", "title", "author_ID", "stock", "note"),
				books.elements().map(CdsElement::getName).toList());
		// An element added without a type reads as UNDEFINED.
		assertEquals(CdsBaseType.UNDEFINED, books.getElement("note").getType().as(CdsSimpleType.class).getType());
	}
}
