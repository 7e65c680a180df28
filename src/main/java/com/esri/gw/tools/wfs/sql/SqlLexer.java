/*
 * Turns a where-clause string into ANTLR tokens, one per nextToken() call. Each call skips
 * whitespace, reads one token starting at the shared position and moves that position past it, so
 * tokens come out in text order. It recognises operators, quoted strings, hex and decimal numbers,
 * and names or keywords. Any other character becomes an invalid token, and the end of the text
 * gives EOF.
 */
package com.esri.gw.tools.wfs.sql;

import java.util.Locale;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenSource;

/**
 * Splits a where clause into the tokens that SqlParser reads (token types as SqlParser numbers them).
 */
public class SqlLexer implements TokenSource {
	static final int AND_SYM = 4;
	static final int EQ_SYM = 13;
	static final int FALSE_SYM = 15;
	static final int GTEQ_SYM = 17;
	static final int GT_SYM = 18;
	static final int HEX_DIGIT = 20;
	static final int INTEGER_NUM = 23;
	static final int LIKE_SYM = 27;
	static final int LPAREN = 28;
	static final int LTEQ_SYM = 29;
	static final int LT_SYM = 30;
	static final int MINUS = 32;
	static final int NOEQ_SYM = 36;
	static final int NULL_SYM = 39;
	static final int OR_SYM = 41;
	static final int PLUS = 43;
	static final int QUOTED_STRING = 46;
	static final int REAL_NUMBER = 48;
	static final int RPAREN = 49;
	static final int STRING = 51;
	static final int TRUE_SYM = 53;

	private final String text;
	/**
	 * Index of the next unread character. Only nextToken() moves it, and token() takes the text
	 * from a start index up to it.
	 */
	private int pos = 0;

	public SqlLexer(String text) {
		this.text = text;
	}

	@Override
	public Token nextToken() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
			pos++;
		}
		// Past the end, each call returns EOF again without moving pos, so the parser may ask more
		// than once.
		if (pos >= text.length()) {
			return new CommonToken(Token.EOF, "");
		}
		int start = pos;
		char c = text.charAt(pos++);
		// One character of lookahead for the two-character operators. It is 0 when c is the last
		// character, which matches none of them.
		char next = (pos < text.length()) ? text.charAt(pos) : 0;
		switch (c) {
		case '(':
			return token(LPAREN, start);
		case ')':
			return token(RPAREN, start);
		case '=':
			return token(EQ_SYM, start);
		case '+':
			return token(PLUS, start);
		case '-':
			return token(MINUS, start);
		case '!':
			// A lone '!' becomes an invalid one-character token; followed by '=' both characters
			// form "!=".
			pos += (next == '=') ? 1 : 0;
			return token((next == '=') ? NOEQ_SYM : Token.INVALID_TOKEN_TYPE, start);
		case '<':
			// "<=" and "<>" both take two characters, and "<>" gets the same type as "!=".
			pos += (next == '=' || next == '>') ? 1 : 0;
			return token((next == '=') ? LTEQ_SYM : (next == '>') ? NOEQ_SYM : LT_SYM, start);
		case '>':
			pos += (next == '=') ? 1 : 0;
			return token((next == '=') ? GTEQ_SYM : GT_SYM, start);
		case '\'':
			// a quoted string, '' standing for a quote; the token keeps its outer quotes
			while (pos < text.length()) {
				// A quote followed by another quote is an escaped quote, and scanning goes on. Any
				// other quote closes the string, so 'it''s' gives the token 'it's'.
				if (text.charAt(pos++) == '\'') {
					if (pos < text.length() && text.charAt(pos) == '\'') {
						pos++;
					} else {
						String quoted = text.substring(start + 1, pos - 1).replace("''", "'");
						return new CommonToken(QUOTED_STRING, "'" + quoted + "'");
					}
				}
			}
			// With no closing quote, the whole rest of the text becomes one invalid token.
			return token(Token.INVALID_TOKEN_TYPE, start);
		default:
			break;
		}
		// "0x" with no hex digit after it still gives a HEX_DIGIT token "0x".
		if (c == '0' && (next == 'x' || next == 'X')) {
			pos++;
			while (pos < text.length() && Character.digit(text.charAt(pos), 16) != -1) {
				pos++;
			}
			return token(HEX_DIGIT, start);
		}
		if (Character.isDigit(c)) {
			while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
				pos++;
			}
			// A fraction needs a digit after the dot, so "3.5" is one REAL_NUMBER, while "3."
			// gives INTEGER_NUM "3" and then an invalid token for the dot.
			if (pos + 1 < text.length() && text.charAt(pos) == '.' && Character.isDigit(text.charAt(pos + 1))) {
				pos++;
				while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
					pos++;
				}
				return token(REAL_NUMBER, start);
			}
			return token(INTEGER_NUM, start);
		}
		if (Character.isLetter(c) || c == '_') {
			// After the first letter or underscore, dots and colons stay part of the name, so
			// "ns:road.name" is a single STRING.
			while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || "_.:".indexOf(text.charAt(pos)) != -1)) {
				pos++;
			}
			// Keywords match in any case, and the fixed locale keeps the upper-casing from
			// depending on the default locale.
			switch (text.substring(start, pos).toUpperCase(Locale.ENGLISH)) {
			case "AND":
				return token(AND_SYM, start);
			case "OR":
				return token(OR_SYM, start);
			case "LIKE":
				return token(LIKE_SYM, start);
			case "TRUE":
				return token(TRUE_SYM, start);
			case "FALSE":
				return token(FALSE_SYM, start);
			case "NULL":
				return token(NULL_SYM, start);
			default:
				return token(STRING, start);
			}
		}
		return token(Token.INVALID_TOKEN_TYPE, start);
	}

	/**
	 * The token's text runs from start to the current pos, so each caller moves pos past the token
	 * before calling.
	 */
	private Token token(int type, int start) {
		return new CommonToken(type, text.substring(start, pos));
	}

	@Override
	public String getSourceName() {
		return "";
	}
}
