package com.mirabex.tunekast3.test.utils;

import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.test.Tester;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs several testers as one: every call is handed to each of them in order.
 */
public class TestingSequence implements Tester {
	private final List<Tester> tests = new ArrayList<Tester>();

	public TestingSequence(TestingHelper testingHelper) {
	}

	/** The live list, so a view over it shows testers appended later. */
	public List<Tester> getTests() {
		return tests;
	}

	public void appendTest(Tester test) {
		tests.add(test);
	}

	public void clear() {
		tests.clear();
	}

	@Override
	public void startTest() {
		for (Tester test : new ArrayList<Tester>(tests)) test.startTest();
	}

	@Override
	public void executeTest(int testPoint, Object... args) {
		for (Tester test : new ArrayList<Tester>(tests)) test.executeTest(testPoint, args);
	}

	/** Each tester gets the data the one before it returned. */
	@Override
	public Object prepareTestData(int testPoint, Object inputData, Object... args) {
		Object data = inputData;
		for (Tester test : new ArrayList<Tester>(tests)) data = test.prepareTestData(testPoint, data, args);
		return data;
	}

	@Override
	public String getName() {
		return "Testing sequence";
	}

	@Override
	public String getDescription() {
		return tests.size() + " tests";
	}

	/** Failed when one failed, passed when all passed, else running. */
	@Override
	public int getStatus() {
		boolean allPassed = true;
		for (Tester test : tests) {
			if (test.getStatus() == TesterStatus.FAILED) return TesterStatus.FAILED;
			allPassed &= test.getStatus() == TesterStatus.PASSED;
		}
		return allPassed ? TesterStatus.PASSED : TesterStatus.RUNNING;
	}

	@Override
	public String getResult() {
		StringBuilder result = new StringBuilder();
		for (Tester test : tests) {
			result.append(test.getName()).append(": ").append(TesterStatus.toString(test.getStatus())).append('\n');
		}
		return result.toString();
	}
}
