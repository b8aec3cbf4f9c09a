package com.sap.cds.ql.cqn;

import java.util.Optional;

import com.sap.cds.JSONizable;

/**
 * A lock on the rows read by a select.
 */
public interface CqnLock extends JSONizable {

	Mode mode();

	/**
	 * @return the number of seconds to wait for the lock, if there is a timeout
	 */
	Optional<Integer> timeout();

	/**
	 * The kind of a lock; {@link #csn()} is its key in CQN.
	 */
	enum Mode {
		SHARED("forShareLock"), EXCLUSIVE("forUpdate");

		private final String csn;

		Mode(String csn) {
			this.csn = csn;
		}

		public String csn() {
			return csn;
		}
	}

	/**
	 * How to wait for rows that are locked by others: as long as the database does by default, a
	 * number of seconds, or not at all, skipping them.
	 */
	final class Wait {

		public static final Wait DEFAULT = new Wait(null, false);
		public static final Wait SKIP_LOCKED = new Wait(null, true);

		private final Integer timeout;
		private final boolean skipLocked;

		private Wait(Integer timeout, boolean skipLocked) {
			this.timeout = timeout;
			this.skipLocked = skipLocked;
		}

		/**
		 * @param seconds the number of seconds to wait
		 * @return a strategy waiting that long
		 */
		public static Wait wait(int seconds) {
			return new Wait(seconds, false);
		}

		/**
		 * @return the number of seconds to wait, if given
		 */
		public Optional<Integer> timeout() {
			return Optional.ofNullable(timeout);
		}

		/**
		 * @return true if locked rows are skipped
		 */
		public boolean skipLocked() {
			return skipLocked;
		}
	}
}
