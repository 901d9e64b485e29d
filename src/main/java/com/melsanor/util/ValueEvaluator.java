package com.melsanor.util;

/**
 * Simple interface to require a String returning eval method
 * to be implemented by helper classes that may be used to
 * evaluate boolean expressions.
 * By convention, an empty string indicates a negative outcome
 * of the evaluation;any non-empty string is interpreted as
 * a positive outcome.
 */
public interface ValueEvaluator {

  /**
   * Empty String, a negative evaluation result
   */
  public final String EMPTY_VALUE = "";

  /**
   * True String, a positive evaluation result
   */
  public final String TRUE_VALUE = "true";

  /**
   * False String, a negative evaluation result
   */
  public final String FALSE_VALUE = "false";

  /**
   * Evaluate the value of the given expression.
   * By convention, an empty string, indicates a negative outcome
   * of the evaluation;any non-empty string is interpreted as
   * a positive outcome.
   * @param expression the expression to be evaluated
   * @return the evaluation result string
   */
  public String evaluate(String expression);

}
