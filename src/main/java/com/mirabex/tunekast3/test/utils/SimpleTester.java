/*
 * Base class for testers: it keeps the status and the result text that the Tester interface
 * reports, and subclasses set them as their checks pass or fail. A new tester is WAITING with an
 * empty result until startTest marks it RUNNING.
 */
package com.mirabex.tunekast3.test.utils;

import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.test.Tester;

/**
 * Holds a tester's status and result; starting it marks it running.
 */
public abstract class SimpleTester implements Tester {
	protected final TestingHelper testingHelper;
	protected int status = TesterStatus.WAITING;
	protected String result = "";

	public SimpleTester(TestingHelper testingHelper) {
		this.testingHelper = testingHelper;
	}

	@Override
	public void startTest() {
		// Only marks it running; subclasses set PASSED or FAILED later.
		status = TesterStatus.RUNNING;
	}

	@Override
	public int getStatus() {
		return status;
	}

	@Override
	public String getResult() {
		return result;
	}
}
