/*
 * Reads a one-entity CSN model, builds a Select of the title column filtered by ID, and checks the
 * CQN JSON of the statement.
 */
package com.sap.cds;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.sap.cds.ql.Select;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;

/** The README's example, as a user's code runs it: only the API. */
class ReadmeExampleTest {

	@Test
	void readModelBuildSelectPrintJson() {
		String csn = """
				{"definitions": {"shop.Books": {"kind": "entity", "elements": {
				  "ID": {"type": "cds.Integer", "key": true},
				  "title": {"type": "cds.String", "length": 100}}}}}
				""";
		CdsModel model = CdsModel.read(csn);
		CdsEntity books = model.getEntity("shop.Books");

		// The lambdas get the entity's structured type; eq(1) turns into a val literal on the
		// right of "=".
		Select<?> select = Select.from(books).columns(b -> b.get("title")).where(b -> b.get("ID").eq(1));

		assertEquals("{\"SELECT\":{\"from\":{\"ref\":[\"shop.Books\"]},\"columns\":[{\"ref\":[\"title\"]}],"
				+ "\"where\":[{\"ref\":[\"ID\"]},\"=\",{\"val\":1}]}}", select.toJson());
	}
}
