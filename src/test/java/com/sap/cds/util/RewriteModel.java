/*
 * Holds the one CDS model shared by the statement rewrite tests. It is parsed once from CSN JSON
 * into a static constant that those test classes import statically.
 */
package com.sap.cds.util;

import com.sap.cds.reflect.CdsModel;

/**
 * The model of the statement rewrite tests: orders with a managed association to a customer, a
 * composition of items (unmanaged, through the items' backlink), a structured address and a
 * calculated element; projections on orders (one renames an element, one filters, one is stored as a
 * table, one is a runtime view on the first); a tenant-specific entity.
 */
final class RewriteModel {

	static final CdsModel MODEL = CdsModel.read("""
			{"meta": {"tenantDiscriminator": "tenant"}, "definitions": {
			  "shop.Customers": {"kind": "entity", "elements": {
			    "ID": {"key": true, "type": "cds.Integer"},
			    "name": {"type": "cds.String"}}},
			  "shop.Orders": {"kind": "entity", "elements": {
			    "ID": {"key": true, "type": "cds.Integer"},
			    "total": {"type": "cds.Decimal"},
			    "tax": {"type": "cds.Decimal"},
			    "net": {"type": "cds.Decimal", "value": {"xpr": [{"ref": ["total"]}, "-", {"ref": ["tax"]}]}},
			    "address": {"elements": {"street": {"type": "cds.String"}, "city": {"type": "cds.String"}}},
			    "customer": {"type": "cds.Association", "target": "shop.Customers", "keys": [{"ref": ["ID"]}]},
			    "customer_ID": {"type": "cds.Integer"},
			    "items": {"type": "cds.Composition", "target": "shop.Items", "cardinality": {"max": "*"},
			      "on": [{"ref": ["items", "order"]}, "=", {"ref": ["$self"]}]},
			    "myItems": {"type": "cds.Composition", "target": "shop.Items", "cardinality": {"max": "*"},
			      "on": [{"ref": ["myItems", "order"]}, "=", {"ref": ["$self"]}, "and", {"ref": ["myItems", "addedBy"]}, "=", {"ref": ["$user", "id"]}]}}},
			  "shop.Items": {"kind": "entity", "elements": {
			    "ID": {"key": true, "type": "cds.Integer"},
			    "amount": {"type": "cds.Decimal"},
			    "order": {"type": "cds.Association", "target": "shop.Orders", "keys": [{"ref": ["ID"]}]},
			    "order_ID": {"type": "cds.Integer"},
			    "addedBy": {"type": "cds.String"},
			    "customerName": {"type": "cds.String", "value": {"ref": ["order",
			      {"id": "customer", "where": [{"ref": ["ID"]}, ">", {"val": 0}]}, "name"]}}}},
			  "shop.OrderHeaders": {"kind": "entity",
			    "projection": {"from": {"ref": ["shop.Orders"]}, "columns": [{"ref": ["ID"]}, {"ref": ["total"], "as": "gross"}]},
			    "elements": {"ID": {"key": true, "type": "cds.Integer"}, "gross": {"type": "cds.Decimal"}}},
			  "shop.BigOrders": {"kind": "entity",
			    "projection": {"from": {"ref": ["shop.Orders"]}, "where": [{"ref": ["total"]}, ">", {"val": 100}]},
			    "elements": {"ID": {"key": true, "type": "cds.Integer"}, "total": {"type": "cds.Decimal"}}},
			  "shop.OrderTable": {"kind": "entity", "@cds.persistence.table": true,
			    "projection": {"from": {"ref": ["shop.Orders"]}, "columns": [{"ref": ["ID"]}]},
			    "elements": {"ID": {"key": true, "type": "cds.Integer"}}},
			  "shop.OrderView": {"kind": "entity", "@cds.persistence.skip": true,
			    "projection": {"from": {"ref": ["shop.OrderHeaders"]}, "columns": [{"ref": ["ID"]}, {"ref": ["gross"], "as": "amount"}]},
			    "elements": {"ID": {"key": true, "type": "cds.Integer"}, "amount": {"type": "cds.Decimal"}}},
			  "shop.Notes": {"kind": "entity", "elements": {
			    "tenant": {"key": true, "type": "cds.String"},
			    "ID": {"key": true, "type": "cds.Integer"},
			    "text": {"type": "cds.String"}}}}}
			""");

	/**
	 * The private constructor prevents instances; only the static MODEL is used.
	 */
	private RewriteModel() {
	}
}
