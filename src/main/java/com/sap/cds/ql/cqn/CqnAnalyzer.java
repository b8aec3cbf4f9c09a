package com.sap.cds.ql.cqn;

import com.sap.cds.Services;
import com.sap.cds.reflect.CdsModel;

import java.util.ServiceLoader;

/**
 * Analyzes statements and references against a {@link CdsModel}: which entities they target and
 * which key and other values their filters fix.
 */
public class CqnAnalyzer {

	private static final CqnAnalyzerSPI SPI = Services.get(CqnAnalyzerSPI.class);

	private final CdsModel model;

	private CqnAnalyzer(CdsModel model) {
		this.model = model;
	}

	public static CqnAnalyzer create(CdsModel model) {
		return new CqnAnalyzer(model);
	}

	public AnalysisResult analyze(CqnStructuredTypeRef ref) {
		return SPI.analyze(model, ref);
	}

	/**
	 * Analyzes a select, update or delete, including the values fixed by its where clause.
	 */
	public AnalysisResult analyze(CqnFilterableStatement statement) {
		return SPI.analyze(model, statement);
	}

	/**
	 * Whether the statement is a select whose only column is a count.
	 */
	public boolean isCountQuery(CqnStatement statement) {
		return SPI.isCountQuery(statement);
	}

	/**
	 * Resolves each ref of the select list to the element it selects, and through projections to
	 * the element of the underlying entity.
	 */
	public Iterable<ResolvedRefItem> resolveRefItems(CqnSelect query) {
		return SPI.resolveRefItems(model, query);
	}

	/**
	 * The implementation behind {@link CqnAnalyzer}, found through {@link ServiceLoader}.
	 */
	public interface CqnAnalyzerSPI {

		boolean isCountQuery(CqnStatement cqn);

		AnalysisResult analyze(CdsModel model, CqnStructuredTypeRef ref);

		AnalysisResult analyze(CdsModel model, CqnFilterableStatement stmt);

		Iterable<ResolvedRefItem> resolveRefItems(CdsModel model, CqnSelect query);
	}
}
