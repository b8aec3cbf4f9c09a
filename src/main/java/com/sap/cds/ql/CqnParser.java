package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.reflect.CdsModel;

/**
 * Parses statements from their CQN JSON form.
 */
public interface CqnParser {

	/**
	 * Parses a statement of any kind from its CQN JSON form.
	 *
	 * @return the statement, or null if the JSON holds none
	 */
	static CqnStatement parse(CdsModel model, String cqn) {
		return CqnBuilder.create().parse().statement(model, cqn);
	}

	Select<StructuredType<?>> select(String cqn);

	Insert insert(CdsModel model, String cqn);

	Upsert upsert(CdsModel model, String cqn);

	Update<StructuredType<?>> update(CdsModel model, String cqn);

	Delete<StructuredType<?>> delete(String cqn);

	CqnStatement statement(CdsModel model, String cqn);
}
