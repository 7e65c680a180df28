package com.esri.gw.tools.wfs.sql;

/**
 * One comparison of a where clause: a field, an operator and a value.
 */
public class BooleanExpression {
	final String operator;
	final String variable;
	final String value;

	public BooleanExpression(String operator, String variable, String value) {
		this.operator = operator;
		this.variable = variable;
		this.value = value;
	}
}
