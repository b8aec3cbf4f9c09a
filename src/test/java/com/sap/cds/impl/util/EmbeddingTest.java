/*
 * Tests that the default embedding service from EmbeddingServiceRegistry gives unit vectors of 384
 * floats, the same for DOCUMENT and QUERY, and different vectors for different texts. A service
 * registered by name is returned for that name, and an unknown name falls back to the default.
 * Vector literals and functions are checked in their CQN JSON.
 */
package com.sap.cds.impl.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.cqn.CqnVector;

/** A user embeds texts and orders a select by the similarity of vectors. */
class EmbeddingTest {

	/**
	 * Euclidean length, the square root of the sum of squares: {0.6, 0.8} gives sqrt(0.36 + 0.64)
	 * = 1.0.
	 */
	private static double length(float[] vector) {
		double sum = 0;
		for (float v : vector) {
			sum += v * v;
		}
		return Math.sqrt(sum);
	}

	@Test
	void embedTextsAndOrderBySimilarity() {
		assertTrue(EmbeddingServiceRegistry.isActive());
		EmbeddingService service = EmbeddingServiceRegistry.getDefault();
		assertTrue(service.isAvailable());
		float[] tea = service.embed("A pot of green tea", "DOCUMENT");
		float[] coffee = service.embed("Strong black coffee", "DOCUMENT");
		assertEquals(384, tea.length);
		assertEquals(384, coffee.length);
		assertEquals(1.0, length(tea), 1e-6);
		assertEquals(1.0, length(coffee), 1e-6);
		assertArrayEquals(tea, service.embed("A pot of green tea", "QUERY"));
		assertFalse(Arrays.equals(tea, coffee));

		EmbeddingService small = new HashEmbeddingService(8, 3);
		EmbeddingServiceRegistry.register("small", small);
		// get returns the registered instance itself, and an unknown name returns the default
		// service.
		assertSame(small, EmbeddingServiceRegistry.get("small"));
		assertSame(service, EmbeddingServiceRegistry.get("unknown"));

		// The literal is written as the string "[0.5, -1.0]" tagged as a vector; l2Normalize adds
		// a cast to cds.Vector.
		CqnVector query = CQL.vector(new float[] { 0.5f, -1.0f });
		Select<?> select = Select.from("shop.Notes").columns(n -> n.get("ID"))
				.where(n -> CQL.l2Distance(n.get("embedding"), CQL.l2Normalize(query)).lt(1.0))
				.orderBy(n -> CQL.cosineSimilarity(n.get("embedding"), query).desc());
		String vector = "{\"val\":\"[0.5, -1.0]\",\"literal\":\"vector\"}";
		assertEquals("{\"SELECT\":{\"from\":{\"ref\":[\"shop.Notes\"]},\"columns\":[{\"ref\":[\"ID\"]}],"
				+ "\"where\":[{\"func\":\"l2distance\",\"args\":[{\"ref\":[\"embedding\"]},{\"func\":\"l2normalize\","
				+ "\"args\":[" + vector + "],\"cast\":{\"type\":\"cds.Vector\"}}]},\"<\",{\"val\":1.0}],"
				+ "\"orderBy\":[{\"func\":\"cosine_similarity\",\"args\":[{\"ref\":[\"embedding\"]}," + vector
				+ "],\"sort\":\"desc\"}]}}", select.toJson());
		// The text type goes in as a val, and the service name follows as the last argument.
		assertEquals("{\"func\":\"vector_embedding\",\"args\":[{\"ref\":[\"text\"]},{\"val\":\"QUERY\"},{\"val\":\"small\"}],"
				+ "\"cast\":{\"type\":\"cds.Vector\"}}",
				CQL.vectorEmbedding(CQL.get("text"), CqnVector.TextType.QUERY, "small").toJson());
	}

	@Test
	void textAndBytesGiveTheSameVectorLiteral() {
		// Floats, text with other spacing and 3 for 3.0, and byte arrays made from either all give
		// one literal, with 3 written as 3.0.
		float[] floats = { 1.5f, -0.25f, 3f };
		String json = CQL.vector(floats).toJson();
		assertEquals("{\"val\":\"[1.5, -0.25, 3.0]\",\"literal\":\"vector\"}", json);
		assertEquals(json, CQL.vector("[1.5, -0.25, 3]").toJson());
		assertEquals(json, CQL.vector(RealVectorUtils.toByteArray(floats)).toJson());
		assertEquals(json, CQL.vector(RealVectorUtils.toByteArray("[1.5,-0.25,3]")).toJson());
		String cqn = Select.from("shop.Notes").where(n -> n.get("v").eq(CQL.vector(floats))).toJson();
		// Select.cqn parses the JSON back, and writing it again gives the same text, so the vector
		// literal survives the round trip.
		assertEquals(cqn, Select.cqn(cqn).toJson());
	}
}
