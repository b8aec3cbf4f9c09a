/*
 * Checks how TransformationToSelect rewrites the ordered step chain of a select into plain
 * clauses, nesting an inner select whenever a step cannot merge into the clauses left by the step
 * before it. Each case builds a chain with chain(), converts it with assertSelect and compares the
 * resulting JSON with an expected string. Two cases skip the conversion: one reads hierarchy
 * columns through HierarchyUtils, and the other serializes a custom step unchanged.
 */
package com.sap.cds.util.transformations;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.transformation.CqnTransformation;
import com.sap.cds.ql.impl.SelectBuilder;
import com.sap.cds.ql.impl.transformations.AggregateTrafo;
import com.sap.cds.ql.impl.transformations.CustomTrafo;
import com.sap.cds.ql.impl.transformations.FilterTrafo;
import com.sap.cds.ql.impl.transformations.GroupByTrafo;
import com.sap.cds.ql.impl.transformations.OrderByTrafo;
import com.sap.cds.ql.impl.transformations.SkipTrafo;
import com.sap.cds.ql.impl.transformations.TopLevelsTrafo;
import com.sap.cds.ql.impl.transformations.TopTrafo;
import com.sap.cds.reflect.CdsModel;

/** A data store turns the transformation chain of a select into plain clauses before it runs it. */
class TransformationToSelectTest {

	/**
	 * Only the hierarchy assertion uses this model: hierarchy H names ID as its node property and
	 * the association parent as its parent navigation, whose foreign key is parent_ID.
	 */
	private static final CdsModel MODEL = CdsModel.read("""
			{"definitions": {"org.Units": {"kind": "entity",
			  "@Aggregation.RecursiveHierarchy#H.NodeProperty": {"=": "ID"},
			  "@Aggregation.RecursiveHierarchy#H.ParentNavigationProperty": {"=": "parent"},
			  "elements": {
			    "ID": {"type": "cds.Integer", "key": true},
			    "name": {"type": "cds.String"},
			    "size": {"type": "cds.Integer"},
			    "parent": {"type": "cds.Association", "target": "org.Units", "keys": [{"ref": ["ID"]}]},
			    "parent_ID": {"type": "cds.Integer"}}}}}
			""");

	private static final String UNITS = "{'ref':['org.Units']}";
	private static final String SIZE_GT_1 = "{'ref':['size']},'>',{'val':1}";

	/**
	 * Steps are appended in argument order, which matters because whether a step merges or wraps
	 * depends on the step before it; the cast requires Select.from to return a SelectBuilder.
	 */
	private static SelectBuilder<?> chain(Select<?> select, CqnTransformation... steps) {
		SelectBuilder<?> builder = (SelectBuilder<?>) select;
		for (CqnTransformation step : steps) {
			builder.addTransformation(step);
		}
		return builder;
	}

	/**
	 * applyTransformations must run before get(), or get() would return the select without the
	 * chain applied.
	 */
	private static void assertSelect(String expected, Select<?> select) {
		TransformationToSelect toSelect = new TransformationToSelect(select);
		toSelect.applyTransformations();
		assertEquals(json(expected), toSelect.get().toJson());
	}

	/**
	 * Every single quote becomes a double quote, so expected strings cannot carry an apostrophe
	 * inside a value.
	 */
	private static String json(String singleQuoted) {
		return singleQuoted.replace('\'', '"');
	}

	private static CqnTransformation sizeGt1() {
		return FilterTrafo.filter(CQL.get("size").gt(1));
	}

	private static CqnSelectListValue total() {
		return CQL.sum(CQL.get("size")).as("total");
	}

	@Test
	void chainsBecomeClauses() {
		// The filter and aggregate merge into one inner select; the filter on the alias total must
		// sit outside it, because total exists only as an output column of that inner select.
		assertSelect("{'SELECT':{'from':{'SELECT':{'from':" + UNITS + ",'columns':[{'func':'sum','args':[{'ref':['size']}],'as':'total'}],"
				+ "'where':[" + SIZE_GT_1 + "]}},'columns':[{'ref':['total']}],'where':[{'ref':['total']},'>',{'val':10}]}}",
				chain(Select.from("org.Units"), sizeGt1(), AggregateTrafo.aggregate(total()),
						FilterTrafo.filter(CQL.get("total").gt(10))));
		// Top then skip fold into a single limit: skipping 3 of the first 10 rows leaves rows 7 =
		// 10 - 3, at offset 3.
		assertSelect("{'SELECT':{'from':" + UNITS + ",'limit':{'rows':{'val':7},'offset':{'val':3}}}}",
				chain(Select.from("org.Units"), TopTrafo.top(10), SkipTrafo.skip(3)));
		// the query's own group by keeps its having
		assertSelect("{'SELECT':{'from':{'SELECT':{'from':" + UNITS + ",'limit':{'rows':{'val':10}}}},'columns':[{'ref':['name']}],"
				+ "'groupBy':[{'ref':['name']}],'having':[{'func':'sum','args':[{'ref':['size']}]},'>',{'val':10}]}}",
				chain(Select.from("org.Units").columns("name").groupBy(List.of(CQL.get("name"))).having(CQL.sum(CQL.get("size")).gt(10)),
						TopTrafo.top(10)));
		// Ordering by a group column after the group by needs no wrap, so the group columns, the
		// aggregate and orderBy share one select.
		assertSelect("{'SELECT':{'from':" + UNITS + ",'columns':[{'ref':['name']},{'func':'sum','args':[{'ref':['size']}],'as':'total'}],"
				+ "'groupBy':[{'ref':['name']}],'orderBy':[{'ref':['name'],'sort':'desc'}]}}",
				chain(Select.from("org.Units"), GroupByTrafo.groupBy("name").aggregate(total()),
						OrderByTrafo.orderBy(CQL.get("name").desc())));

		// The toplevels step stays in the JSON as a step; addNodeAndParentElements reads hierarchy
		// H from the model and adds ID as node_id and parent_ID as parent_id.
		SelectBuilder<?> units = chain(Select.from("org.Units").columns("name"), TopLevelsTrafo.topLevels("H", 2));
		assertEquals(json("{'SELECT':{'from':" + UNITS + ",'columns':[{'ref':['name']},{'ref':['ID'],'as':'node_id'},"
				+ "{'ref':['parent_ID'],'as':'parent_id'}],'steps':[{'step':'toplevels','qualifier':'H','levels':2}]}}"),
				HierarchyUtils.addNodeAndParentElements(MODEL, units, units.transformations()).toJson());
	}

	@Test
	void wrapsUnlessThePreviousStepLetsTheClauseMerge() {
		// Two filters in a row merge into one where joined by AND.
		assertSelect("{'SELECT':{'from':" + UNITS + ",'where':[" + SIZE_GT_1 + ",'AND',{'ref':['name']},'=',{'val':'a'}]}}",
				chain(Select.from("org.Units"), sizeGt1(), FilterTrafo.filter(CQL.get("name").eq("a"))));
		// A filter after top wraps, since filtering the first 10 rows differs from taking the
		// first 10 filtered rows.
		assertSelect("{'SELECT':{'from':{'SELECT':{'from':" + UNITS + ",'limit':{'rows':{'val':10}}}},'where':[" + SIZE_GT_1 + "]}}",
				chain(Select.from("org.Units"), TopTrafo.top(10), sizeGt1()));
		// A group by after orderBy wraps, so the ordering stays on the inner select.
		assertSelect("{'SELECT':{'from':{'SELECT':{'from':" + UNITS + ",'orderBy':[{'ref':['name']}]}},"
				+ "'columns':[{'ref':['name']}],'groupBy':[{'ref':['name']}]}}",
				chain(Select.from("org.Units"), OrderByTrafo.orderBy("name"), GroupByTrafo.groupBy("name")));
		// Aggregate and top share the inner select, while the query's own column list moves to the
		// outer one.
		assertSelect("{'SELECT':{'from':{'SELECT':{'from':" + UNITS + ",'columns':[{'func':'sum','args':[{'ref':['size']}],'as':'total'}],"
				+ "'limit':{'rows':{'val':10}}}},'columns':[{'ref':['total']}]}}",
				chain(Select.from("org.Units").columns("total"), AggregateTrafo.aggregate(total()), TopTrafo.top(10)));
	}

	@Test
	void filterOnGroupAggregateKeepsTheEarlierFilter() {
		// Filtering on a group aggregate becomes a correlated EXISTS: the $outer name match ties
		// each row to its group, and the earlier size filter is repeated inside so the sum covers
		// the same rows.
		String inner = "{'SELECT':{'from':" + UNITS + ",'columns':[{'ref':['name']}],'where':[" + SIZE_GT_1
				+ ",'AND',{'ref':['$outer','name']},'=',{'ref':['name']}],'groupBy':[{'ref':['name']}],"
				+ "'having':[{'func':'sum','args':[{'ref':['size']}]},'>',{'val':10}]}}";
		assertSelect("{'SELECT':{'from':" + UNITS + ",'where':[" + SIZE_GT_1 + ",'AND','EXISTS'," + inner + "]}}",
				chain(Select.from("org.Units"), sizeGt1(), GroupByTrafo.groupBy("name").filter(CQL.sum(CQL.get("size")).gt(10))));
	}

	@Test
	void filterOnAvgOrCountDistinctGoesToHaving() {
		// A filter on avg or countDistinct is placed in having rather than where; two such filters
		// in a row join with AND there.
		assertSelect("{'SELECT':{'from':" + UNITS + ",'having':[{'func':'avg','args':[{'ref':['size']}]},'>',{'val':10}]}}",
				chain(Select.from("org.Units"), FilterTrafo.filter(CQL.func("avg", CQL.get("size")).gt(10))));
		assertSelect("{'SELECT':{'from':" + UNITS + ",'having':[{'func':'countDistinct','args':[{'ref':['size']}]},'>',{'val':2}]}}",
				chain(Select.from("org.Units"), FilterTrafo.filter(CQL.countDistinct(CQL.get("size")).gt(2L))));
		assertSelect("{'SELECT':{'from':" + UNITS + ",'having':[{'func':'avg','args':[{'ref':['size']}]},'>',{'val':10},'AND',"
				+ "{'func':'countDistinct','args':[{'ref':['size']}]},'>',{'val':2}]}}",
				chain(Select.from("org.Units"), FilterTrafo.filter(CQL.func("avg", CQL.get("size")).gt(10)),
						FilterTrafo.filter(CQL.countDistinct(CQL.get("size")).gt(2L))));
	}

	@Test
	void customStepKeepsNameAndParametersInJson() {
		// toJson is called without a conversion here, so the custom step appears with its name and
		// parameters as given.
		assertEquals(json("{'SELECT':{'from':" + UNITS + ",'steps':[{'step':'custom','name':'rank','parameters':{'by':{'ref':['size']}}}]}}"),
				chain(Select.from("org.Units"), CustomTrafo.custom("rank", Map.of("by", CQL.get("size")))).toJson());
	}
}
