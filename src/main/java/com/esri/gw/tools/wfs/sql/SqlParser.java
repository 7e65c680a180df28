/*
 * Parses a small SQL-style filter language from an ANTLR token stream along two separate paths.
 * The stat path runs through expression, or_expression, and_expression and boolean_expression. It
 * builds nested Lists whose leaves are BooleanExpression objects, and parenthesised groups recurse
 * back into expression. The where path looks ahead up to six tokens to pick a shape of at most two
 * comparisons, then concatenates entries of the static fragment table around field names and
 * literals to build one string. Both paths share the token stream, the follow-set stack kept by
 * pushFollow and the _fsp decrement, and the string tables decoded when the class loads.
 */
package com.esri.gw.tools.wfs.sql;

import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.BitSet;
import org.antlr.runtime.MismatchedSetException;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.Parser;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RecognizerSharedState;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenStream;

/**
 * Extends the ANTLR runtime Parser, which supplies match, pushFollow, reportError and recover.
 * Each rule catches RecognitionException itself and recovers, so bad input usually shows up as a
 * null or partial return value rather than a thrown exception.
 */
public class SqlParser extends Parser
{
  /**
   * Filled in the static block with 62 decoded names, one for each token type from 0 to 61, and
   * handed to the runtime through getTokenNames.
   */
  public static final String[] tokenNames;

  public SqlParser(TokenStream input)
  {
    // Supplies a fresh RecognizerSharedState, so a parser built this way has its own follow stack,
    // error count and recovery flag.
    this(input, new RecognizerSharedState());
  }
  /**
   * Takes a caller-supplied state, which lets several recognizers on the same input share one
   * follow stack and one error count.
   */
  public SqlParser(TokenStream input, RecognizerSharedState state) {
    super(input, state);
  }

  public String[] getTokenNames()
  {
    return tokenNames; } 
  /**
   * Returns entry 11 of the decoded fragment table, which no parse rule reads.
   */
  public String getGrammarFileName() { return sqlFragments[11]; }

  /**
   * The ANTLR base reportError counts each syntax error and then calls this method to print it.
   * The empty body keeps errors silent, so callers can detect failures only through null or
   * partial results or through the syntax error count.
   */
  public void displayRecognitionError(String[] tokenNames, RecognitionException e)
  {
  }

  /**
   * Parses one expression and then requires end of input. The expression result is copied into ret
   * only after the end-of-input match returns normally.
   */
  public final Object stat()
    throws Exception, org.antlr.runtime.RecognitionException
  {
    Object ret = null;
    Object e = null;
    try
    {
      // Every pushFollow is paired with the _fsp decrement after the call. The pushed set tells
      // recover which tokens may legally follow the subrule, and leaving it on the stack would
      // make later recovery resynchronize against the wrong set.
      pushFollow(FOLLOW_expression_in_stat1176);
      e = expression();
      this.state._fsp -= 1;
      // Token type -1 is EOF, so tokens left over after a complete expression, such as a stray
      // RPAREN, make this match report a mismatch.
      match(this.input, -1, FOLLOW_EOF_in_stat1178);
      ret = e; } catch (org.antlr.runtime.RecognitionException re) {
      // recover consumes tokens until one in the current follow set appears, and the method then
      // returns whatever ret held at the point of failure.
      reportError(re);
      recover(this.input, re);
    } finally {
    }
    return ret;
  }

  /**
   * Adds no structure of its own and returns or_expression's List unchanged. It is the single
   * entry point that both stat and the parenthesised expression_list recurse into.
   */
  public final Object expression()
    throws Exception, org.antlr.runtime.RecognitionException
  {
    Object ret = null;
    Object e = null;
    try
    {
      pushFollow(FOLLOW_or_expression_in_expression1224);
      e = or_expression();
      this.state._fsp -= 1;
      ret = e; } catch (org.antlr.runtime.RecognitionException re) {
      reportError(re);
      recover(this.input, re);
    } finally {
    }
    return ret;
  }

  /**
   * Returns a List with one element per OR-separated operand, each element being the List from
   * and_expression. For a = 1 AND b = 2 OR c = 3 the result is [[a=1, b=2], [c=3]], so AND groups
   * bind tighter than OR.
   */
  public final Object or_expression()
    throws Exception, org.antlr.runtime.RecognitionException
  {
    Object e = null;

    List orList = null;
    try
    {
      pushFollow(FOLLOW_and_expression_in_or_expression1272);
      e = and_expression();
      this.state._fsp -= 1;
      // The list is created only after the first operand returns. A recognition error raised later
      // in this method still returns the operands gathered so far.
      orList = new ArrayList();
      orList.add(e);
      loop3:
      while (true)
      {
        int alt3 = 2;
        // One token of lookahead drives the loop. Only OR_SYM (41) continues it; any other token,
        // such as EOF or RPAREN, ends the list and is left for the caller to match.
        int LA3_0 = this.input.LA(1);

        if (LA3_0 == 41) {
          alt3 = 1;
        }
        switch (alt3)
        {
        case 1:
          match(this.input, 41, FOLLOW_OR_SYM_in_or_expression1301);

          pushFollow(FOLLOW_and_expression_in_or_expression1305);
          e = and_expression();
          this.state._fsp -= 1;

          orList.add(e);

          break;
        default:
          break loop3;
        }
      }
    }
    catch (org.antlr.runtime.RecognitionException re)
    {
      reportError(re);
      recover(this.input, re);
    } finally {
    }
    return orList;
  }

  /**
   * Returns a List holding one element per AND-separated operand. Each element is either a
   * BooleanExpression or the nested List of a parenthesised group, and a single comparison still
   * yields a one-element List.
   */
  public final Object and_expression()
    throws Exception, org.antlr.runtime.RecognitionException
  {
    Object e = null;

    List andList = null;
    try
    {
      pushFollow(FOLLOW_boolean_expression_in_and_expression1345);
      e = boolean_expression();
      this.state._fsp -= 1;
      // As in or_expression, the list exists only after the first operand is parsed, so an error
      // inside the loop returns a partial list.
      andList = new ArrayList();
      andList.add(e);
      loop2:
      while (true)
      {
        int alt2 = 2;
        int LA2_0 = this.input.LA(1);

        // Only AND_SYM (4) continues the loop. Stopping on OR_SYM hands control back to
        // or_expression, which is how AND binds tighter.
        if (LA2_0 == 4) {
          alt2 = 1;
        }
        switch (alt2)
        {
        case 1:
          match(this.input, 4, FOLLOW_AND_SYM_in_and_expression1370);

          pushFollow(FOLLOW_boolean_expression_in_and_expression1374);
          e = boolean_expression();
          this.state._fsp -= 1;

          andList.add(e);

          break;
        default:
          break loop2;
        }
      }
    }
    catch (org.antlr.runtime.RecognitionException re)
    {
      reportError(re);
      recover(this.input, re);
    } finally {
    }
    return andList;
  }

  /**
   * Chooses among eight alternatives with at most two tokens of lookahead. The first seven are a
   * STRING followed by one of seven comparison operators and then a literal; the eighth is LPAREN,
   * which opens a parenthesised group.
   */
  public final Object boolean_expression()
    throws Exception, org.antlr.runtime.RecognitionException
  {
    Object ret = null;
    try
    {
      // The default of 8 is overwritten on every path that does not throw. Input starting with
      // anything other than STRING (51) or LPAREN (28), or a STRING followed by a non-operator,
      // throws NoViableAltException. The catch below handles it, and the method returns null.
      int alt3 = 8;
      switch (this.input.LA(1))
      {
      case 51:
        switch (this.input.LA(2))
        {
        case 13:
          alt3 = 1; break;
        case 36:
          alt3 = 2; break;
        case 30:
          alt3 = 3; break;
        case 29:
          alt3 = 4; break;
        case 18:
          alt3 = 5; break;
        case 17:
          alt3 = 6; break;
        case 27:
          alt3 = 7; break;
        default:
          NoViableAltException nvae = 
            new NoViableAltException("", 3, 1, this.input);

          throw nvae;
        }break;
      case 28:
        alt3 = 8; break;
      default:
        NoViableAltException nvae = 
          new NoViableAltException("", 3, 0, this.input);

        throw nvae;
      }

      switch (alt3)
      {
      // Each comparison alternative reads the field name, takes the operator text from its own
      // fragment-table entry rather than from the token, then matches the operator token and a
      // literal. For price >= 10, LA(2) is GTEQ_SYM (17), so alternative 6 runs with fragment
      // entry 4.
      case 1:
      {
        String var = null; String val = null; String opr = null;

        pushFollow(FOLLOW_variable_in_boolean_expression1409);
        var = variable();
        this.state._fsp -= 1;

        opr = sqlFragments[2];

        match(this.input, 13, FOLLOW_EQ_SYM_in_boolean_expression1411);

        pushFollow(FOLLOW_literal_value_in_boolean_expression1417);
        val = literal_value();
        this.state._fsp -= 1;

        // BooleanExpression gets the operator first, then the field name, then the literal text,
        // in the same argument order in all seven alternatives.
        ret = new BooleanExpression(opr, var, val);

        break;
      }
      case 2:
      {
        String var = null; String val = null; String opr = null;

        pushFollow(FOLLOW_variable_in_boolean_expression1427);
        var = variable();
        this.state._fsp -= 1;

        opr = sqlFragments[1];

        match(this.input, 36, FOLLOW_NOEQ_SYM_in_boolean_expression1429);

        pushFollow(FOLLOW_literal_value_in_boolean_expression1433);
        val = literal_value();
        this.state._fsp -= 1;

        ret = new BooleanExpression(opr, var, val);

        break;
      }
      case 3:
      {
        String var = null; String val = null; String opr = null;

        pushFollow(FOLLOW_variable_in_boolean_expression1443);
        var = variable();
        this.state._fsp -= 1;

        opr = sqlFragments[6];

        match(this.input, 30, FOLLOW_LT_SYM_in_boolean_expression1445);

        pushFollow(FOLLOW_literal_value_in_boolean_expression1451);
        val = literal_value();
        this.state._fsp -= 1;

        ret = new BooleanExpression(opr, var, val);

        break;
      }
      case 4:
      {
        String var = null; String val = null; String opr = null;

        pushFollow(FOLLOW_variable_in_boolean_expression1461);
        var = variable();
        this.state._fsp -= 1;

        opr = sqlFragments[3];

        match(this.input, 29, FOLLOW_LTEQ_SYM_in_boolean_expression1463);

        pushFollow(FOLLOW_literal_value_in_boolean_expression1467);
        val = literal_value();
        this.state._fsp -= 1;

        ret = new BooleanExpression(opr, var, val);

        break;
      }
      case 5:
      {
        String var = null; String val = null; String opr = null;

        pushFollow(FOLLOW_variable_in_boolean_expression1477);
        var = variable();
        this.state._fsp -= 1;

        opr = sqlFragments[0];

        match(this.input, 18, FOLLOW_GT_SYM_in_boolean_expression1479);

        pushFollow(FOLLOW_literal_value_in_boolean_expression1485);
        val = literal_value();
        this.state._fsp -= 1;

        ret = new BooleanExpression(opr, var, val);

        break;
      }
      case 6:
      {
        String var = null; String val = null; String opr = null;

        pushFollow(FOLLOW_variable_in_boolean_expression1495);
        var = variable();
        this.state._fsp -= 1;

        opr = sqlFragments[4];

        match(this.input, 17, FOLLOW_GTEQ_SYM_in_boolean_expression1497);

        pushFollow(FOLLOW_literal_value_in_boolean_expression1501);
        val = literal_value();
        this.state._fsp -= 1;

        ret = new BooleanExpression(opr, var, val);

        break;
      }
      case 7:
      {
        String var = null; String val = null; String opr = null;

        pushFollow(FOLLOW_variable_in_boolean_expression1511);
        var = variable();
        this.state._fsp -= 1;

        opr = sqlFragments[5];

        match(this.input, 27, FOLLOW_LIKE_SYM_in_boolean_expression1513);

        pushFollow(FOLLOW_literal_value_in_boolean_expression1517);
        val = literal_value();
        this.state._fsp -= 1;

        ret = new BooleanExpression(opr, var, val);

        break;
      }
      // Returns the List produced by the nested expression unchanged. An operand like (a = 1 OR b
      // = 2) therefore becomes a list of lists nested inside the enclosing and_expression list.
      case 8:
      {
        pushFollow(FOLLOW_expression_list_in_boolean_expression1527);
        Object t = expression_list();
        this.state._fsp -= 1;

        ret = t;

        break;
      }
      }
    }
    catch (org.antlr.runtime.RecognitionException re)
    {
      reportError(re);
      recover(this.input, re);
    } finally {
    }
    return ret;
  }

  /**
   * Matches LPAREN, a full expression and RPAREN. The parentheses are consumed but leave no trace
   * in the returned value.
   */
  public final Object expression_list()
    throws Exception, org.antlr.runtime.RecognitionException
  {
    Object ret = null;

    try
    {
      match(this.input, 28, FOLLOW_LPAREN_in_expression_list1569);

      pushFollow(FOLLOW_expression_in_expression_list1573);
      Object e = expression();
      this.state._fsp -= 1;

      match(this.input, 49, FOLLOW_RPAREN_in_expression_list1575);

      ret = e;
    }
    catch (org.antlr.runtime.RecognitionException re)
    {
      reportError(re);
      recover(this.input, re);
    } finally {
    }
    return ret;
  }

  /**
   * Returns the raw text of a single STRING token, with no wrapping or quote stripping, for use as
   * a field name in BooleanExpression.
   */
  public final String variable()
    throws org.antlr.runtime.RecognitionException
  {
    String ret = null;
    Token v = null;
    try
    {
      v = (Token)match(this.input, 51, FOLLOW_STRING_in_variable1606);

      ret = v != null ? v.getText() : null; } catch (org.antlr.runtime.RecognitionException re) {
      reportError(re);
      recover(this.input, re);
    } finally {
    }
    return ret;
  }

  /**
   * Accepts six literal forms, selected by the first token alone. Quoted strings lose their
   * delimiters, numbers come from the number token, hex literals keep their token text, and TRUE,
   * FALSE and NULL map to fixed fragment entries 34, 32 and 33 instead of token text.
   */
  public final String literal_value()
    throws org.antlr.runtime.RecognitionException
  {
    String value = null;
    Token s = null; Token i = null; Token y = null;
    try
    {
      int alt5 = 6;
      switch (this.input.LA(1))
      {
      case 46:
        alt5 = 1; break;
      case 23:
      // MINUS (32) and PLUS (43) share alternative 2 with INTEGER_NUM (23) and REAL_NUMBER (48)
      // because a sign may come before a number.
      case 32:
      case 43:
      case 48:
        alt5 = 2; break;
      case 20:
        alt5 = 3; break;
      case 53:
        alt5 = 4; break;
      case 15:
        alt5 = 5; break;
      case 39:
        alt5 = 6; break;
      default:
        NoViableAltException nvae = 
          new NoViableAltException("", 5, 0, this.input);

        throw nvae;
      }

      switch (alt5)
      {
      case 1:
        s = (Token)match(this.input, 46, FOLLOW_QUOTED_STRING_in_literal_value1655);

        // substring(1, length - 1) drops the first and last characters, so the five-character
        // token 'abc' becomes abc. The token text must be at least two characters long.
        value = (s != null ? s.getText() : null).substring(1, (s != null ? s
          .getText() : null).length() - 1);

        break;
      case 2:
        int alt6 = 2;
        int LA6_0 = this.input.LA(1);

        if ((LA6_0 == 32) || (LA6_0 == 43)) {
          alt6 = 1;
        }
        switch (alt6)
        {
        case 1:
          // LT(1) saves the sign token before it is consumed. Clearing errorRecovery after a
          // successful consume lets later errors be reported again.
          s = this.input.LT(1);
          if ((this.input.LA(1) == 32) || (this.input.LA(1) == 43)) {
            this.input.consume();
            this.state.errorRecovery = false;
          } else {
            MismatchedSetException mse = 
              new MismatchedSetException(null, this.input);

            throw mse;
          }
          break;
        }

        i = this.input.LT(1);
        // The number itself must be INTEGER_NUM or REAL_NUMBER. A sign followed by anything else,
        // such as -abc, throws MismatchedSetException.
        if ((this.input.LA(1) == 23) || (this.input.LA(1) == 48)) {
          this.input.consume();
          this.state.errorRecovery = false;
        } else {
          MismatchedSetException mse = 
            new MismatchedSetException(null, this.input);

          throw mse;
        }
        value = "" + ((s != null ? s.getText() : null) != null && s.getText().equalsIgnoreCase("") ? "" : "") + (i != null ? i
          .getText() : null);

        break;
      case 3:
        y = (Token)match(this.input, 20, FOLLOW_HEX_DIGIT_in_literal_value1725);

        // The hex literal is returned exactly as the lexer produced it, with no prefix stripping
        // or numeric conversion.
        value = (y != null ? y.getText() : null);

        break;
      case 4:
        match(this.input, 53, FOLLOW_TRUE_SYM_in_literal_value1770);

        // Boolean and null literals are returned as fragment-table entries, so the token's own
        // spelling does not affect the result.
        value = sqlFragments[34];

        break;
      case 5:
        match(this.input, 15, FOLLOW_FALSE_SYM_in_literal_value1819);

        value = sqlFragments[32];

        break;
      case 6:
        match(this.input, 39, FOLLOW_NULL_SYM_in_literal_value1867);

        value = sqlFragments[33];
      }

    }
    catch (org.antlr.runtime.RecognitionException re)
    {
      reportError(re);
      recover(this.input, re);
    } finally {
    }
    return value;
  }

  /**
   * Decides among four shapes before consuming anything. These are INTEGER = INTEGER, a single
   * comparison, two comparisons joined by AND, and two comparisons joined by OR. The chosen rule
   * then re-matches the tokens it looked at.
   */
  public final String where()
    throws org.antlr.runtime.RecognitionException
  {
    String ret = null;
    try
    {
      // Looks past the first comparison to see whether it stands alone or is joined by AND / OR.
      int alt6 = 4;
      switch (this.input.LA(1))
      {
      // A leading INTEGER_NUM (23) picks the integer-equality shape at once. The three match calls
      // below then check the remaining tokens.
      case 23:
        alt6 = 1; break;
      case 51:
        // For a bare comparison the operator is at LA(2), the literal at LA(3) must be INTEGER_NUM
        // (23) or QUOTED_STRING (46), and LA(4) decides. EOF selects the single comparison,
        // AND_SYM selects and(), and OR_SYM selects or(). For example, name = 'x' OR id = 2 has
        // LA(4) = 41 and takes alternative 4.
        switch (this.input.LA(2))
        {
        case 13:
          switch (this.input.LA(3))
          {
          case 23:
            switch (this.input.LA(4))
            {
            case -1:
              alt6 = 2; break;
            case 4:
              alt6 = 3; break;
            case 41:
              alt6 = 4; break;
            default:
              // The state numbers in these NoViableAltException objects only identify where
              // lookahead failed. All of them are caught by this method's catch, so where returns
              // null.
              throw new NoViableAltException("", 6, 12, this.input);
            }
            break;
          case 46:
            switch (this.input.LA(4))
            {
            case -1:
              alt6 = 2; break;
            case 4:
              alt6 = 3; break;
            case 41:
              alt6 = 4; break;
            default:
              throw new NoViableAltException("", 6, 13, this.input);
            }
            break;
          default:
            throw new NoViableAltException("", 6, 4, this.input);
          }
          break;
        case 36:
          switch (this.input.LA(3))
          {
          case 23:
            switch (this.input.LA(4))
            {
            case -1:
              alt6 = 2; break;
            case 4:
              alt6 = 3; break;
            case 41:
              alt6 = 4; break;
            default:
              throw new NoViableAltException("", 6, 14, this.input);
            }
            break;
          case 46:
            switch (this.input.LA(4))
            {
            case -1:
              alt6 = 2; break;
            case 4:
              alt6 = 3; break;
            case 41:
              alt6 = 4; break;
            default:
              throw new NoViableAltException("", 6, 15, this.input);
            }
            break;
          default:
            throw new NoViableAltException("", 6, 5, this.input);
          }
          break;
        case 30:
          switch (this.input.LA(3))
          {
          case 23:
            switch (this.input.LA(4))
            {
            case -1:
              alt6 = 2; break;
            case 4:
              alt6 = 3; break;
            case 41:
              alt6 = 4; break;
            default:
              throw new NoViableAltException("", 6, 16, this.input);
            }
            break;
          case 46:
            switch (this.input.LA(4))
            {
            case -1:
              alt6 = 2; break;
            case 4:
              alt6 = 3; break;
            case 41:
              alt6 = 4; break;
            default:
              throw new NoViableAltException("", 6, 17, this.input);
            }
            break;
          default:
            throw new NoViableAltException("", 6, 6, this.input);
          }
          break;
        case 29:
          switch (this.input.LA(3))
          {
          case 23:
            switch (this.input.LA(4))
            {
            case -1:
              alt6 = 2; break;
            case 4:
              alt6 = 3; break;
            case 41:
              alt6 = 4; break;
            default:
              throw new NoViableAltException("", 6, 18, this.input);
            }
            break;
          case 46:
            switch (this.input.LA(4))
            {
            case -1:
              alt6 = 2; break;
            case 4:
              alt6 = 3; break;
            case 41:
              alt6 = 4; break;
            default:
              throw new NoViableAltException("", 6, 19, this.input);
            }
            break;
          default:
            throw new NoViableAltException("", 6, 7, this.input);
          }
          break;
        case 18:
          switch (this.input.LA(3))
          {
          case 23:
            switch (this.input.LA(4))
            {
            case -1:
              alt6 = 2; break;
            case 4:
              alt6 = 3; break;
            case 41:
              alt6 = 4; break;
            default:
              throw new NoViableAltException("", 6, 20, this.input);
            }
            break;
          case 46:
            switch (this.input.LA(4))
            {
            case -1:
              alt6 = 2; break;
            case 4:
              alt6 = 3; break;
            case 41:
              alt6 = 4; break;
            default:
              throw new NoViableAltException("", 6, 21, this.input);
            }
            break;
          default:
            throw new NoViableAltException("", 6, 8, this.input);
          }
          break;
        case 17:
          switch (this.input.LA(3))
          {
          case 23:
            switch (this.input.LA(4))
            {
            case -1:
              alt6 = 2; break;
            case 4:
              alt6 = 3; break;
            case 41:
              alt6 = 4; break;
            default:
              throw new NoViableAltException("", 6, 22, this.input);
            }
            break;
          case 46:
            switch (this.input.LA(4))
            {
            case -1:
              alt6 = 2; break;
            case 4:
              alt6 = 3; break;
            case 41:
              alt6 = 4; break;
            default:
              throw new NoViableAltException("", 6, 23, this.input);
            }
            break;
          default:
            throw new NoViableAltException("", 6, 9, this.input);
          }
          break;
        case 27:
          switch (this.input.LA(3))
          {
          case 23:
            switch (this.input.LA(4))
            {
            case -1:
              alt6 = 2; break;
            case 4:
              alt6 = 3; break;
            case 41:
              alt6 = 4; break;
            default:
              throw new NoViableAltException("", 6, 24, this.input);
            }
            break;
          case 46:
            switch (this.input.LA(4))
            {
            case -1:
              alt6 = 2; break;
            case 4:
              alt6 = 3; break;
            case 41:
              alt6 = 4; break;
            default:
              throw new NoViableAltException("", 6, 25, this.input);
            }
            break;
          default:
            throw new NoViableAltException("", 6, 10, this.input);
          }
          break;
        default:
          throw new NoViableAltException("", 6, 2, this.input);
        }
        break;
      // A parenthesised first comparison shifts every position by one and also needs RPAREN (49)
      // at LA(5), so LA(6) decides. For (id > 5) AND name = 'x', LA(6) is AND_SYM (4), which
      // selects alternative 3.
      case 28:
        if (this.input.LA(2) != 51) {
          throw new NoViableAltException("", 6, 3, this.input);
        }
        switch (this.input.LA(3))
        {
        case 13:
          switch (this.input.LA(4))
          {
          case 23:
            if (this.input.LA(5) != 49) {
              throw new NoViableAltException("", 6, 36, this.input);
            }
            switch (this.input.LA(6))
            {
            case -1:
              alt6 = 2; break;
            case 4:
              alt6 = 3; break;
            case 41:
              alt6 = 4; break;
            default:
              throw new NoViableAltException("", 6, 50, this.input);
            }
            break;
          case 46:
            if (this.input.LA(5) != 49) {
              throw new NoViableAltException("", 6, 37, this.input);
            }
            switch (this.input.LA(6))
            {
            case -1:
              alt6 = 2; break;
            case 4:
              alt6 = 3; break;
            case 41:
              alt6 = 4; break;
            default:
              throw new NoViableAltException("", 6, 50, this.input);
            }
            break;
          default:
            throw new NoViableAltException("", 6, 26, this.input);
          }
          break;
        case 36:
          switch (this.input.LA(4))
          {
          case 23:
            if (this.input.LA(5) != 49) {
              throw new NoViableAltException("", 6, 38, this.input);
            }
            switch (this.input.LA(6))
            {
            case -1:
              alt6 = 2; break;
            case 4:
              alt6 = 3; break;
            case 41:
              alt6 = 4; break;
            default:
              throw new NoViableAltException("", 6, 50, this.input);
            }
            break;
          case 46:
            if (this.input.LA(5) != 49) {
              throw new NoViableAltException("", 6, 39, this.input);
            }
            switch (this.input.LA(6))
            {
            case -1:
              alt6 = 2; break;
            case 4:
              alt6 = 3; break;
            case 41:
              alt6 = 4; break;
            default:
              throw new NoViableAltException("", 6, 50, this.input);
            }
            break;
          default:
            throw new NoViableAltException("", 6, 27, this.input);
          }
          break;
        case 30:
          switch (this.input.LA(4))
          {
          case 23:
            if (this.input.LA(5) != 49) {
              throw new NoViableAltException("", 6, 40, this.input);
            }
            switch (this.input.LA(6))
            {
            case -1:
              alt6 = 2; break;
            case 4:
              alt6 = 3; break;
            case 41:
              alt6 = 4; break;
            default:
              throw new NoViableAltException("", 6, 50, this.input);
            }
            break;
          case 46:
            if (this.input.LA(5) != 49) {
              throw new NoViableAltException("", 6, 41, this.input);
            }
            switch (this.input.LA(6))
            {
            case -1:
              alt6 = 2; break;
            case 4:
              alt6 = 3; break;
            case 41:
              alt6 = 4; break;
            default:
              throw new NoViableAltException("", 6, 50, this.input);
            }
            break;
          default:
            throw new NoViableAltException("", 6, 28, this.input);
          }
          break;
        case 29:
          switch (this.input.LA(4))
          {
          case 23:
            if (this.input.LA(5) != 49) {
              throw new NoViableAltException("", 6, 42, this.input);
            }
            switch (this.input.LA(6))
            {
            case -1:
              alt6 = 2; break;
            case 4:
              alt6 = 3; break;
            case 41:
              alt6 = 4; break;
            default:
              throw new NoViableAltException("", 6, 50, this.input);
            }
            break;
          case 46:
            if (this.input.LA(5) != 49) {
              throw new NoViableAltException("", 6, 43, this.input);
            }
            switch (this.input.LA(6))
            {
            case -1:
              alt6 = 2; break;
            case 4:
              alt6 = 3; break;
            case 41:
              alt6 = 4; break;
            default:
              throw new NoViableAltException("", 6, 50, this.input);
            }
            break;
          default:
            throw new NoViableAltException("", 6, 29, this.input);
          }
          break;
        case 18:
          switch (this.input.LA(4))
          {
          case 23:
            if (this.input.LA(5) != 49) {
              throw new NoViableAltException("", 6, 44, this.input);
            }
            switch (this.input.LA(6))
            {
            case -1:
              alt6 = 2; break;
            case 4:
              alt6 = 3; break;
            case 41:
              alt6 = 4; break;
            default:
              throw new NoViableAltException("", 6, 50, this.input);
            }
            break;
          case 46:
            if (this.input.LA(5) != 49) {
              throw new NoViableAltException("", 6, 45, this.input);
            }
            switch (this.input.LA(6))
            {
            case -1:
              alt6 = 2; break;
            case 4:
              alt6 = 3; break;
            case 41:
              alt6 = 4; break;
            default:
              throw new NoViableAltException("", 6, 50, this.input);
            }
            break;
          default:
            throw new NoViableAltException("", 6, 30, this.input);
          }
          break;
        case 17:
          switch (this.input.LA(4))
          {
          case 23:
            if (this.input.LA(5) != 49) {
              throw new NoViableAltException("", 6, 46, this.input);
            }
            switch (this.input.LA(6))
            {
            case -1:
              alt6 = 2; break;
            case 4:
              alt6 = 3; break;
            case 41:
              alt6 = 4; break;
            default:
              throw new NoViableAltException("", 6, 50, this.input);
            }
            break;
          case 46:
            if (this.input.LA(5) != 49) {
              throw new NoViableAltException("", 6, 47, this.input);
            }
            switch (this.input.LA(6))
            {
            case -1:
              alt6 = 2; break;
            case 4:
              alt6 = 3; break;
            case 41:
              alt6 = 4; break;
            default:
              throw new NoViableAltException("", 6, 50, this.input);
            }
            break;
          default:
            throw new NoViableAltException("", 6, 31, this.input);
          }
          break;
        case 27:
          switch (this.input.LA(4))
          {
          case 23:
            if (this.input.LA(5) != 49) {
              throw new NoViableAltException("", 6, 48, this.input);
            }
            switch (this.input.LA(6))
            {
            case -1:
              alt6 = 2; break;
            case 4:
              alt6 = 3; break;
            case 41:
              alt6 = 4; break;
            default:
              throw new NoViableAltException("", 6, 50, this.input);
            }
            break;
          case 46:
            if (this.input.LA(5) != 49) {
              throw new NoViableAltException("", 6, 49, this.input);
            }
            switch (this.input.LA(6))
            {
            case -1:
              alt6 = 2; break;
            case 4:
              alt6 = 3; break;
            case 41:
              alt6 = 4; break;
            default:
              throw new NoViableAltException("", 6, 50, this.input);
            }
            break;
          default:
            throw new NoViableAltException("", 6, 32, this.input);
          }
          break;
        default:
          throw new NoViableAltException("", 6, 11, this.input);
        }
        break;
      default:
        throw new NoViableAltException("", 6, 0, this.input);
      }

      switch (alt6)
      {
      case 1:
        // Consumes INTEGER_NUM, EQ_SYM and INTEGER_NUM and returns an empty string without any
        // fragment wrapping, so a filter like 1 = 1 adds no text.
        match(this.input, 23, FOLLOW_INTEGER_NUM_in_where1935);

        match(this.input, 13, FOLLOW_EQ_SYM_in_where1937);

        match(this.input, 23, FOLLOW_INTEGER_NUM_in_where1941);

        ret = "";

        break;
      case 2:
        pushFollow(FOLLOW_quoteEqual_in_where1953);
        // A single comparison is returned exactly as quoteEqual built it, with no outer wrapping.
        ret = quoteEqual();
        this.state._fsp -= 1;

        break;
      case 3:
        pushFollow(FOLLOW_and_in_where1983);
        // and() and or() each parse exactly two comparisons. Tokens after the second comparison
        // are not consumed by where.
        ret = and();
        this.state._fsp -= 1;

        break;
      case 4:
        pushFollow(FOLLOW_or_in_where2020);
        ret = or();
        this.state._fsp -= 1;
      }
    }
    catch (org.antlr.runtime.RecognitionException re)
    {
      reportError(re);
      recover(this.input, re);
    } finally {
    }
    return ret;
  }

  /**
   * Parses two comparisons joined by AND_SYM. The AND token adds no text; the connective comes
   * entirely from fragment entries 13 and 12, which wrap the two comparison strings placed back to
   * back.
   */
  public final String and()
    throws org.antlr.runtime.RecognitionException
  {
    String ret = null;
    String y = null; String k = null;
    try
    {
      pushFollow(FOLLOW_quoteEqual_in_and2069);
      y = quoteEqual();
      this.state._fsp -= 1;

      match(this.input, 4, FOLLOW_AND_SYM_in_and2071);

      pushFollow(FOLLOW_quoteEqual_in_and2075);
      k = quoteEqual();
      this.state._fsp -= 1;

      // For comparisons y and k the result is entry 13, then y, then k, then entry 12, so the
      // order of operands is kept.
      ret = "" + sqlFragments[13] + y + k + sqlFragments[12];
    } catch (org.antlr.runtime.RecognitionException re) {
      reportError(re);
      recover(this.input, re);
    } finally {
    }
    return ret;
  }

  /**
   * Mirrors and() for OR_SYM, wrapping the two comparison strings between fragment entries 7 and
   * 8. The OR token's own text is never copied.
   */
  public final String or()
    throws org.antlr.runtime.RecognitionException
  {
    String ret = null;
    String y = null; String k = null;
    try
    {
      pushFollow(FOLLOW_quoteEqual_in_or2097);
      y = quoteEqual();
      this.state._fsp -= 1;

      match(this.input, 41, FOLLOW_OR_SYM_in_or2099);

      pushFollow(FOLLOW_quoteEqual_in_or2103);
      k = quoteEqual();
      this.state._fsp -= 1;

      ret = "" + sqlFragments[7] + y + k + sqlFragments[8];
    } catch (org.antlr.runtime.RecognitionException re) {
      reportError(re);
      recover(this.input, re);
    } finally {
    }
    return ret;
  }

  /**
   * Accepts a bare comparison or one enclosed in a single pair of parentheses and returns the same
   * string for both, so (a = 1) and a = 1 are equivalent. Doubled parentheses reach equal with
   * LPAREN at LA(1) and fail there.
   */
  public final String quoteEqual()
    throws org.antlr.runtime.RecognitionException
  {
    String ret = null;

    String t = null;
    try
    {
      int alt7 = 2;
      int LA7_0 = this.input.LA(1);

      // STRING (51) means a bare comparison and LPAREN (28) a parenthesised one; any other first
      // token throws NoViableAltException, and the method returns null.
      if (LA7_0 == 51) {
        alt7 = 1;
      }
      else if (LA7_0 == 28) {
        alt7 = 2;
      }
      else {
        NoViableAltException nvae = 
          new NoViableAltException("", 7, 0, this.input);

        throw nvae;
      }
      switch (alt7)
      {
      case 1:
        pushFollow(FOLLOW_equal_in_quoteEqual2126);
        t = equal();
        this.state._fsp -= 1;

        ret = t;

        break;
      case 2:
        match(this.input, 28, FOLLOW_LPAREN_in_quoteEqual2157);

        pushFollow(FOLLOW_equal_in_quoteEqual2161);
        t = equal();
        this.state._fsp -= 1;

        match(this.input, 49, FOLLOW_RPAREN_in_quoteEqual2163);

        ret = t;
      }

    }
    catch (org.antlr.runtime.RecognitionException re)
    {
      reportError(re);
      recover(this.input, re);
    } finally {
    }
    return ret;
  }

  /**
   * Uses the same seven-operator lookahead as boolean_expression but has no parenthesised
   * alternative. Each operator has its own pair of fragment entries, one placed before the wrapped
   * field and one after the wrapped literal. The operator token's text never appears in the
   * result.
   */
  public final String equal()
    throws org.antlr.runtime.RecognitionException
  {
    String ret = null;
    Object k = null; Object e = null;
    try
    {
      int alt8 = 7;
      switch (this.input.LA(1))
      {
      case 51:
        switch (this.input.LA(2))
        {
        case 13:
          alt8 = 1; break;
        case 36:
          alt8 = 2; break;
        case 30:
          alt8 = 3; break;
        case 29:
          alt8 = 4; break;
        case 18:
          alt8 = 5; break;
        case 17:
          alt8 = 6; break;
        case 27:
          alt8 = 7; break;
        default:
          NoViableAltException nvae = 
            new NoViableAltException("", 8, 1, 
            this.input);

          throw nvae;
        }break;
      default:
        NoViableAltException nvae = 
          new NoViableAltException("", 8, 0, this.input);

        throw nvae;
      }

      switch (alt8)
      {
      case 1:
        pushFollow(FOLLOW_parameter_in_equal2195);
        k = parameter();
        this.state._fsp -= 1;

        match(this.input, 13, FOLLOW_EQ_SYM_in_equal2197);

        pushFollow(FOLLOW_literal_in_equal2203);
        e = literal();
        this.state._fsp -= 1;

        // EQ_SYM uses entries 19 and 21. The result is entry 19, then parameter's output, then
        // literal's output, then entry 21.
        ret = "" + sqlFragments[19] + k + e + sqlFragments[21];

        break;
      case 2:
        // Each case declares its own k and e variables because all case labels of a Java switch
        // share one block scope, so reusing the names would not compile.
        Object k1 = null; Object e1 = null;

        pushFollow(FOLLOW_parameter_in_equal2218);
        k1 = parameter();
        this.state._fsp -= 1;

        match(this.input, 36, FOLLOW_NOEQ_SYM_in_equal2220);

        pushFollow(FOLLOW_literal_in_equal2224);
        e1 = literal();
        this.state._fsp -= 1;

        // NOEQ_SYM uses entries 30 and 22, in the same layout as the EQ_SYM case.
        ret = "" + sqlFragments[30] + k1 + e1 + sqlFragments[22];

        break;
      case 3:
        Object k2 = null; Object e2 = null;

        pushFollow(FOLLOW_parameter_in_equal2239);
        k2 = parameter();
        this.state._fsp -= 1;

        match(this.input, 30, FOLLOW_LT_SYM_in_equal2241);

        pushFollow(FOLLOW_literal_in_equal2247);
        e2 = literal();
        this.state._fsp -= 1;

        // LT_SYM uses entries 31 and 29.
        ret = "" + sqlFragments[31] + k2 + e2 + sqlFragments[29];

        break;
      case 4:
        Object k3 = null; Object e3 = null;

        pushFollow(FOLLOW_parameter_in_equal2262);
        k3 = parameter();
        this.state._fsp -= 1;

        match(this.input, 29, FOLLOW_LTEQ_SYM_in_equal2264);

        pushFollow(FOLLOW_literal_in_equal2268);
        e3 = literal();
        this.state._fsp -= 1;

        // LTEQ_SYM uses entries 24 and 28.
        ret = "" + sqlFragments[24] + k3 + e3 + sqlFragments[28];

        break;
      case 5:
        Object k4 = null; Object e4 = null;

        pushFollow(FOLLOW_parameter_in_equal2283);
        k4 = parameter();
        this.state._fsp -= 1;

        match(this.input, 18, FOLLOW_GT_SYM_in_equal2285);

        pushFollow(FOLLOW_literal_in_equal2291);
        e4 = literal();
        this.state._fsp -= 1;

        // GT_SYM uses entries 27 and 25.
        ret = "" + sqlFragments[27] + k4 + e4 + sqlFragments[25];

        break;
      case 6:
        Object k5 = null; Object e5 = null;

        pushFollow(FOLLOW_parameter_in_equal2306);
        k5 = parameter();
        this.state._fsp -= 1;

        match(this.input, 17, FOLLOW_GTEQ_SYM_in_equal2308);

        pushFollow(FOLLOW_literal_in_equal2312);
        e5 = literal();
        this.state._fsp -= 1;

        // GTEQ_SYM uses entries 26 and 18.
        ret = "" + sqlFragments[26] + k5 + e5 + sqlFragments[18];

        break;
      case 7:
        Object k6 = null; Object e6 = null;

        pushFollow(FOLLOW_parameter_in_equal2327);
        k6 = parameter();
        this.state._fsp -= 1;

        match(this.input, 27, FOLLOW_LIKE_SYM_in_equal2329);

        pushFollow(FOLLOW_literal_in_equal2333);
        e6 = literal();
        this.state._fsp -= 1;

        // LIKE_SYM uses entries 23 and 20.
        ret = "" + sqlFragments[23] + k6 + e6 + sqlFragments[20];
      }

    }
    catch (org.antlr.runtime.RecognitionException re)
    {
      reportError(re);
      recover(this.input, re);
    } finally {
    }
    return ret;
  }

  /**
   * Wraps the STRING token's text between fragment entries 10 and 9. This is the only place a
   * field name enters the string built by the where path.
   */
  public final String parameter()
    throws org.antlr.runtime.RecognitionException
  {
    String ret = null;
    Token s = null;
    try
    {
      s = (Token)match(this.input, 51, FOLLOW_STRING_in_parameter2361);

      ret = sqlFragments[10] + (s != null ? s.getText() : null) + sqlFragments[9];
    } catch (org.antlr.runtime.RecognitionException re) {
      reportError(re);
      recover(this.input, re);
    } finally {
    }
    return ret;
  }

  /**
   * Accepts only INTEGER_NUM or QUOTED_STRING, unlike literal_value, which also takes signs,
   * reals, hex, booleans and NULL. Integers are wrapped with entries 16 and 15 and quoted text
   * with entries 17 and 14, so the output can mark the two kinds differently.
   */
  public final String literal()
    throws org.antlr.runtime.RecognitionException
  {
    String valueToReturn = null;
    Token intLiteral = null; Token text = null;
    try
    {
      int alt9 = 2;
      int LA9_0 = this.input.LA(1);

      if (LA9_0 == 23) {
        alt9 = 1;
      }
      else if (LA9_0 == 46) {
        alt9 = 2;
      }
      else {
        NoViableAltException nvae = 
          new NoViableAltException("", 9, 0, this.input);

        throw nvae;
      }
      switch (alt9)
      {
      case 1:
        intLiteral = (Token)match(this.input, 23, FOLLOW_INTEGER_NUM_in_literal2404);

        valueToReturn = sqlFragments[16] + (intLiteral != null ? intLiteral
          .getText() : null) + sqlFragments[15];

        break;
      case 2:
        text = (Token)match(this.input, 46, FOLLOW_QUOTED_STRING_in_literal2431);

        // Removes the first and last characters of the quoted token the same way literal_value
        // does, so the token must be at least two characters long.
        valueToReturn = sqlFragments[17] + (text != null ? text.getText() : null).substring(1, (text != null ? text
          .getText() : null).length() - 1) + sqlFragments[14];
      }

    }
    catch (org.antlr.runtime.RecognitionException re)
    {
      reportError(re);
      recover(this.input, re);
    } finally {
    }
    return valueToReturn;
  }

  /**
   * Holds 35 entries, and each index from 0 to 34 is read at exactly one place in this class.
   * Reordering the array changes which rule emits which piece of text.
   */
  private static final String[] sqlFragments;

  // The string tables are kept XOR-encoded and decoded once when the class loads.
  static
  {
    String[] fragments = {
      "", "", "", "", "",
      "", "", "", "", "",
      "", "", "", "", "",
      "", "", "", "", "",
      "", "", "", "", "",
      "", "", "", "", "",
      "", "", "", "", ""
    };
    // The array is decoded in place, and the static final field is assigned only after every entry
    // has been converted.
    for (int index = 0; index < fragments.length; index++) {
      fragments[index] = decode(fragments[index]);
    }
    sqlFragments = fragments;

    // Holds 62 entries, so tokenNames[type] is a valid index for every token type constant
    // declared below, the largest being 61.
    String[] names = {
      "", "", "", "", "",
      "", "", "", "", "",
      "", "", "", "", "",
      "", "", "", "", "",
      "", "", "", "", "",
      "", "", "", "", "",
      "", "", "", "", "",
      "", "", "", "", "",
      "", "", "", "", "",
      "", "", "", "", "",
      "", "", "", "", "",
      "", "", "", "", "",
      "", ""
    };
    for (int index = 0; index < names.length; index++) {
      names[index] = decode(names[index]);
    }
    tokenNames = names;
  }

  /**
   * XORs each character with a key chosen by its position modulo 5, cycling through 27, 110, 84,
   * 72 and 119. Index 7 gives 7 % 5 = 2 and so key 84. XOR is its own inverse, so applying the
   * routine twice returns the input. intern returns the pooled instance, so equal results share
   * one object.
   */
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    for (int index = 0; index < chars.length; index++) {
      int key;
      switch (index % 5) {
      case 0:
        key = 27; break;
      case 1:
        key = 110; break;
      case 2:
        key = 84; break;
      case 3:
        key = 72; break;
      default:
        key = 119; break;
      }
      // The int result is cast back to char, which keeps the low 16 bits. The keys are all below
      // 128 and only flip low bits, so the cast never truncates.
      chars[index] = (char) (chars[index] ^ key);
    }
    return new String(chars).intern();
  }

  /**
   * These token type numbers must match the types produced by the lexer that feeds the token
   * stream. The rules above compare against literal numbers equal to these constants, so editing a
   * value here does not change how input is parsed.
   */
  public static final int NOEQ_SYM = 36;
  public static final int STRING = 51;
  public static final int LIKE_SYM = 27;
  public static final int AND_SYM = 4;
  public static final int L_ = 31;

  public static final int T_ = 54;
  public static final int DOT = 11;
  public static final int GTEQ_SYM = 17;

  public static final int INTEGER_NUM = 23;
  public static final int QUOTED_STRING = 46;

  public static final int C_ = 8;

  public static final int B_ = 6;

  public static final int M_ = 34;

  public static final int A_ = 5;
  public static final int J_ = 25;
  public static final int X_ = 59;
  public static final int H_ = 22;
  public static final int Z_ = 61;
  public static final int COMMA = 7;

  public static final int FALSE_SYM = 15;
  public static final int P_ = 44;
  public static final int D_ = 12;

  public static final int HEX_DIGIT = 20;

  public static final int QUOTE = 45;

  public static final int REAL_NUMBER = 48;
  public static final int W_ = 58;

  public static final int I_ = 24;
  public static final int NEWLINE = 35;

  public static final int Y_ = 60;
  public static final int K_ = 26;
  public static final int HEX_DIGIT_FRAGMENT = 21;
  public static final int MULT = 33;

  public static final int N_ = 40;
  public static final int G_ = 19;
  public static final int O_ = 42;
  public static final int DIV = 10;
  public static final int NULL_SYM = 39;

  public static final int OR_SYM = 41;
  public static final int WHITESPACE = 57;
  public static final int MINUS = 32;

  public static final int GT_SYM = 18;
  public static final int E_ = 14;

  public static final int U_ = 55;
  public static final int DIGIT = 9;

  public static final int LTEQ_SYM = 29;

  public static final int NOT_SYM = 38;

  public static final int LPAREN = 28;
  public static final int TRUE_SYM = 53;

  public static final int F_ = 16;

  public static final int S_ = 52;

  public static final int R_ = 50;

  public static final int NOT = 37;

  public static final int Q_ = 47;
  public static final int PLUS = 43;

  public static final int RPAREN = 49;

  public static final int V_ = 56;

  public static final int EQ_SYM = 13;
  public static final int LT_SYM = 30;
  /**
   * Equals ANTLR's Token.EOF value, which both stat and the where lookahead test for.
   */
  public static final int EOF = -1;

  /**
   * Returns an empty array, so this parser has no delegate grammars.
   */
  public Parser[] getDelegates() {
    return new Parser[0];
  }

  /**
   * Each BitSet sets bit n for token type n. Bit 1 (value 2L) is ANTLR's end-of-rule marker, which
   * tells recovery to consult the caller's follow set as well. This one is empty because stat is
   * the outermost rule.
   */
  public static final BitSet FOLLOW_expression_in_stat1176 = new BitSet(new long[] { 0L });
  public static final BitSet FOLLOW_EOF_in_stat1178 = new BitSet(new long[] { 2L });
  public static final BitSet FOLLOW_or_expression_in_expression1224 = new BitSet(new long[] { 2L });
  /**
   * 2199023255554 is 2^41 + 2, meaning OR_SYM or the end of the rule.
   */
  public static final BitSet FOLLOW_and_expression_in_or_expression1272 = new BitSet(new long[] { 2199023255554L });
  /**
   * 2251800082120704 is 2^51 + 2^28, meaning STRING or LPAREN, the two tokens that can start a
   * boolean_expression.
   */
  public static final BitSet FOLLOW_OR_SYM_in_or_expression1301 = new BitSet(new long[] { 2251800082120704L });
  public static final BitSet FOLLOW_and_expression_in_or_expression1305 = new BitSet(new long[] { 2199023255554L });
  /**
   * 18 is 16 + 2, meaning AND_SYM (bit 4) or the end of the rule.
   */
  public static final BitSet FOLLOW_boolean_expression_in_and_expression1345 = new BitSet(new long[] { 18L });
  public static final BitSet FOLLOW_AND_SYM_in_and_expression1370 = new BitSet(new long[] { 2251800082120704L });
  public static final BitSet FOLLOW_boolean_expression_in_and_expression1374 = new BitSet(new long[] { 18L });
  public static final BitSet FOLLOW_variable_in_boolean_expression1409 = new BitSet(new long[] { 8192L });
  /**
   * 9368393128902656 has bits 53, 48, 46, 43, 39, 32, 23, 20 and 15 set. These are the nine token
   * types that can start literal_value.
   */
  public static final BitSet FOLLOW_EQ_SYM_in_boolean_expression1411 = new BitSet(new long[] { 9368393128902656L });
  public static final BitSet FOLLOW_literal_value_in_boolean_expression1417 = new BitSet(new long[] { 2L });
  public static final BitSet FOLLOW_variable_in_boolean_expression1427 = new BitSet(new long[] { 68719476736L });
  public static final BitSet FOLLOW_NOEQ_SYM_in_boolean_expression1429 = new BitSet(new long[] { 9368393128902656L });
  public static final BitSet FOLLOW_literal_value_in_boolean_expression1433 = new BitSet(new long[] { 2L });
  public static final BitSet FOLLOW_variable_in_boolean_expression1443 = new BitSet(new long[] { 1073741824L });
  public static final BitSet FOLLOW_LT_SYM_in_boolean_expression1445 = new BitSet(new long[] { 9368393128902656L });
  public static final BitSet FOLLOW_literal_value_in_boolean_expression1451 = new BitSet(new long[] { 2L });
  public static final BitSet FOLLOW_variable_in_boolean_expression1461 = new BitSet(new long[] { 536870912L });
  public static final BitSet FOLLOW_LTEQ_SYM_in_boolean_expression1463 = new BitSet(new long[] { 9368393128902656L });
  public static final BitSet FOLLOW_literal_value_in_boolean_expression1467 = new BitSet(new long[] { 2L });
  public static final BitSet FOLLOW_variable_in_boolean_expression1477 = new BitSet(new long[] { 262144L });
  public static final BitSet FOLLOW_GT_SYM_in_boolean_expression1479 = new BitSet(new long[] { 9368393128902656L });
  public static final BitSet FOLLOW_literal_value_in_boolean_expression1485 = new BitSet(new long[] { 2L });
  public static final BitSet FOLLOW_variable_in_boolean_expression1495 = new BitSet(new long[] { 131072L });
  public static final BitSet FOLLOW_GTEQ_SYM_in_boolean_expression1497 = new BitSet(new long[] { 9368393128902656L });
  public static final BitSet FOLLOW_literal_value_in_boolean_expression1501 = new BitSet(new long[] { 2L });
  public static final BitSet FOLLOW_variable_in_boolean_expression1511 = new BitSet(new long[] { 134217728L });
  public static final BitSet FOLLOW_LIKE_SYM_in_boolean_expression1513 = new BitSet(new long[] { 9368393128902656L });
  public static final BitSet FOLLOW_literal_value_in_boolean_expression1517 = new BitSet(new long[] { 2L });
  public static final BitSet FOLLOW_expression_list_in_boolean_expression1527 = new BitSet(new long[] { 2L });
  public static final BitSet FOLLOW_LPAREN_in_expression_list1569 = new BitSet(new long[] { 2251800082120704L });
  /**
   * 562949953421312 is 2^49, so only RPAREN may follow an expression inside parentheses.
   */
  public static final BitSet FOLLOW_expression_in_expression_list1573 = new BitSet(new long[] { 562949953421312L });
  public static final BitSet FOLLOW_RPAREN_in_expression_list1575 = new BitSet(new long[] { 2L });
  public static final BitSet FOLLOW_STRING_in_variable1606 = new BitSet(new long[] { 2L });
  public static final BitSet FOLLOW_QUOTED_STRING_in_literal_value1655 = new BitSet(new long[] { 2L });
  /**
   * 281474985099264 is 2^48 + 2^23, meaning REAL_NUMBER or INTEGER_NUM after an optional sign.
   */
  public static final BitSet FOLLOW_set_in_literal_value1698 = new BitSet(new long[] { 281474985099264L });
  public static final BitSet FOLLOW_set_in_literal_value1709 = new BitSet(new long[] { 2L });
  public static final BitSet FOLLOW_HEX_DIGIT_in_literal_value1725 = new BitSet(new long[] { 2L });
  public static final BitSet FOLLOW_TRUE_SYM_in_literal_value1770 = new BitSet(new long[] { 2L });
  public static final BitSet FOLLOW_FALSE_SYM_in_literal_value1819 = new BitSet(new long[] { 2L });
  public static final BitSet FOLLOW_NULL_SYM_in_literal_value1867 = new BitSet(new long[] { 2L });
  public static final BitSet FOLLOW_INTEGER_NUM_in_where1935 = new BitSet(new long[] { 8192L });
  /**
   * 8388608 is 2^23, so after the first integer and EQ_SYM only INTEGER_NUM may follow.
   */
  public static final BitSet FOLLOW_EQ_SYM_in_where1937 = new BitSet(new long[] { 8388608L });
  public static final BitSet FOLLOW_INTEGER_NUM_in_where1941 = new BitSet(new long[] { 2L });
  public static final BitSet FOLLOW_quoteEqual_in_where1953 = new BitSet(new long[] { 2L });
  public static final BitSet FOLLOW_and_in_where1983 = new BitSet(new long[] { 2L });
  public static final BitSet FOLLOW_or_in_where2020 = new BitSet(new long[] { 2L });
  public static final BitSet FOLLOW_quoteEqual_in_and2069 = new BitSet(new long[] { 16L });
  public static final BitSet FOLLOW_AND_SYM_in_and2071 = new BitSet(new long[] { 2251800082120704L });
  public static final BitSet FOLLOW_quoteEqual_in_and2075 = new BitSet(new long[] { 2L });
  /**
   * 2199023255552 is 2^41 without the end-of-rule bit, so OR_SYM must follow the first comparison
   * in or().
   */
  public static final BitSet FOLLOW_quoteEqual_in_or2097 = new BitSet(new long[] { 2199023255552L });
  public static final BitSet FOLLOW_OR_SYM_in_or2099 = new BitSet(new long[] { 2251800082120704L });
  public static final BitSet FOLLOW_quoteEqual_in_or2103 = new BitSet(new long[] { 2L });
  public static final BitSet FOLLOW_equal_in_quoteEqual2126 = new BitSet(new long[] { 2L });
  /**
   * 2251799813685248 is 2^51, so only STRING may follow LPAREN inside quoteEqual.
   */
  public static final BitSet FOLLOW_LPAREN_in_quoteEqual2157 = new BitSet(new long[] { 2251799813685248L });
  public static final BitSet FOLLOW_equal_in_quoteEqual2161 = new BitSet(new long[] { 562949953421312L });
  public static final BitSet FOLLOW_RPAREN_in_quoteEqual2163 = new BitSet(new long[] { 2L });
  public static final BitSet FOLLOW_parameter_in_equal2195 = new BitSet(new long[] { 8192L });
  /**
   * 70368752566272 is 2^46 + 2^23, meaning QUOTED_STRING or INTEGER_NUM, the only two forms
   * literal accepts.
   */
  public static final BitSet FOLLOW_EQ_SYM_in_equal2197 = new BitSet(new long[] { 70368752566272L });
  public static final BitSet FOLLOW_literal_in_equal2203 = new BitSet(new long[] { 2L });
  public static final BitSet FOLLOW_parameter_in_equal2218 = new BitSet(new long[] { 68719476736L });
  public static final BitSet FOLLOW_NOEQ_SYM_in_equal2220 = new BitSet(new long[] { 70368752566272L });
  public static final BitSet FOLLOW_literal_in_equal2224 = new BitSet(new long[] { 2L });
  public static final BitSet FOLLOW_parameter_in_equal2239 = new BitSet(new long[] { 1073741824L });
  public static final BitSet FOLLOW_LT_SYM_in_equal2241 = new BitSet(new long[] { 70368752566272L });
  public static final BitSet FOLLOW_literal_in_equal2247 = new BitSet(new long[] { 2L });
  public static final BitSet FOLLOW_parameter_in_equal2262 = new BitSet(new long[] { 536870912L });
  public static final BitSet FOLLOW_LTEQ_SYM_in_equal2264 = new BitSet(new long[] { 70368752566272L });
  public static final BitSet FOLLOW_literal_in_equal2268 = new BitSet(new long[] { 2L });
  public static final BitSet FOLLOW_parameter_in_equal2283 = new BitSet(new long[] { 262144L });
  public static final BitSet FOLLOW_GT_SYM_in_equal2285 = new BitSet(new long[] { 70368752566272L });
  public static final BitSet FOLLOW_literal_in_equal2291 = new BitSet(new long[] { 2L });
  public static final BitSet FOLLOW_parameter_in_equal2306 = new BitSet(new long[] { 131072L });
  public static final BitSet FOLLOW_GTEQ_SYM_in_equal2308 = new BitSet(new long[] { 70368752566272L });
  public static final BitSet FOLLOW_literal_in_equal2312 = new BitSet(new long[] { 2L });
  public static final BitSet FOLLOW_parameter_in_equal2327 = new BitSet(new long[] { 134217728L });
  public static final BitSet FOLLOW_LIKE_SYM_in_equal2329 = new BitSet(new long[] { 70368752566272L });
  public static final BitSet FOLLOW_literal_in_equal2333 = new BitSet(new long[] { 2L });
  public static final BitSet FOLLOW_STRING_in_parameter2361 = new BitSet(new long[] { 2L });
  public static final BitSet FOLLOW_INTEGER_NUM_in_literal2404 = new BitSet(new long[] { 2L });
  public static final BitSet FOLLOW_QUOTED_STRING_in_literal2431 = new BitSet(new long[] { 2L });
}
