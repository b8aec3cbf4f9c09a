package com.sap.cds.ql.cqn;

import java.util.List;
import java.util.Optional;

import com.sap.cds.ql.cqn.transformation.CqnTransformation;

/**
 * A select statement. A select can be the source of another select.
 */
public interface CqnSelect extends CqnFilterableStatement, CqnSource {

	CqnSource from();

	List<CqnSelectListItem> items();

	/**
	 * @return the names of elements left out of the result
	 */
	List<String> excluding();

	boolean isDistinct();

	/**
	 * @return true if the total number of rows is to be counted along
	 */
	boolean hasInlineCount();

	Optional<CqnPredicate> search();

	List<CqnValue> groupBy();

	Optional<CqnPredicate> having();

	List<CqnSortSpecification> orderBy();

	/**
	 * @return the maximum number of rows, -1 without a limit
	 */
	long top();

	/**
	 * @return the number of rows to skip
	 */
	long skip();

	/**
	 * @return true if the number of rows is limited or rows are skipped
	 */
	default boolean hasLimit() {
		return top() >= 0 || skip() > 0;
	}

	Optional<CqnLock> getLock();

	/**
	 * @return the transformations applied to the rows of the source, in order
	 */
	List<CqnTransformation> transformations();

	@Override
	default boolean isSelect() {
		return true;
	}

	@Override
	default CqnSelect asSelect() {
		return this;
	}

	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}
}
