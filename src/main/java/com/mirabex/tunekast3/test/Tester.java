package com.mirabex.tunekast3.test;

/**
 * An in-app auto test: hooks in the app call executeTest and prepareTestData at test points.
 */
public interface Tester {
	void startTest();

	void executeTest(int testPoint, Object... args);

	/** Returns the data the app goes on with; inputData when the test does not change it. */
	Object prepareTestData(int testPoint, Object inputData, Object... args);

	String getName();

	String getDescription();

	/** One of TesterStatus' values. */
	int getStatus();

	String getResult();

	class TesterStatus {
		public static final int WAITING = 0;
		public static final int RUNNING = 1;
		public static final int PASSED = 2;
		public static final int FAILED = 3;

		public static String toString(int status) {
			switch (status) {
				case WAITING:
					return "Waiting";
				case RUNNING:
					return "Running";
				case PASSED:
					return "Passed";
				case FAILED:
					return "Failed";
				default:
					return "Unknown (" + status + ")";
			}
		}
	}
}
