package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.cqn.CqnLock;

import java.util.Optional;

/**
 * A row lock. Its JSON, under the key of the mode, is {"wait":n}, {"skipLocked":true} or {}.
 */
public class LockImpl implements CqnLock {

	private final Mode mode;
	private final Wait wait;

	/**
	 * A negative timeout waits as long as the database does by default.
	 */
	public LockImpl(Mode mode, int timeout) {
		this(mode, timeout < 0 ? Wait.DEFAULT : Wait.wait(timeout));
	}

	public LockImpl(Mode mode, Wait wait) {
		this.mode = mode;
		this.wait = wait;
	}

	@Override
	public Mode mode() {
		return mode;
	}

	@Override
	public Optional<Integer> timeout() {
		return wait.timeout();
	}

	@Override
	public String toJson() {
		Jsonizer cqn = Jsonizer.object();
		if (wait.skipLocked()) {
			cqn.put("skipLocked", true);
		} else {
			wait.timeout().ifPresent(t -> cqn.put("wait", t));
		}
		return cqn.toJson();
	}

	@Override
	public String toString() {
		return toJson();
	}
}
