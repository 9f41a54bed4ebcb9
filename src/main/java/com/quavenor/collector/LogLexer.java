/*
 * Splits a character stream into tokens for a log-line grammar, using the ANTLR 3 runtime. The
 * base Lexer calls mTokens for each token. mTokens reads one character of lookahead and runs
 * exactly one rule method. That method consumes the characters and writes the token type and
 * channel into the shared RecognizerSharedState, from which the base class builds the token. Runs
 * of letters, digits or blanks each become one token, and each listed punctuation mark becomes a
 * one-character token. Any other character stops lexing with an IllegalArgumentException from
 * reportError; it is not skipped.
 */
package com.quavenor.collector;

import org.antlr.runtime.CharStream;
import org.antlr.runtime.EarlyExitException;
import org.antlr.runtime.Lexer;
import org.antlr.runtime.MismatchedSetException;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RecognizerSharedState;

public class LogLexer extends Lexer
{
  /**
   * Token type numbers given to the parser. Each rule method repeats its number as a literal in
   * its _type local, so a change here must also be made there. LETTER (4), DIGIT (6), TAB (8) and
   * WS (9) belong to helper methods that never set state.type, so no token from this lexer carries
   * those types.
   */
  public static final int PLUS_SIGN = 21;
  public static final int DOLLAR_SIGN = 14;
  public static final int PERIOD = 24;
  public static final int LETTER = 4;
  public static final int DOUBLE_QUOTE = 12;
  public static final int DIGITS = 7;
  public static final int WSS = 10;
  public static final int AT_SYMBOL = 32;
  public static final int TAB = 8;
  public static final int AMPERSAND = 16;
  public static final int UNDERSCORE = 37;
  public static final int SEMICOLON = 27;
  public static final int EQUAL_SIGN = 29;
  public static final int LETTERS = 5;
  /**
   * Same value LA returns past the end of the stream. The ANTLR 3 base nextToken checks for it and
   * returns the end token before calling mTokens.
   */
  public static final int EOF = -1;
  public static final int PARENTHESIS_OPEN = 18;
  public static final int LESS_THAN_SIGN = 28;
  public static final int ASTERISK = 20;
  public static final int BRACE_OPEN = 39;
  public static final int GREATER_THAN_SIGN = 30;
  public static final int COLON = 26;
  public static final int EXPLANATION_POINT = 11;
  public static final int SINGLE_QUOTE = 17;
  public static final int SLASH = 25;
  public static final int WS = 9;
  public static final int BRACE_CLOSE = 41;
  public static final int COMMA = 22;
  public static final int VERTICAL_BAR = 40;
  public static final int MINUS_SIGN = 23;
  public static final int PERCENT_SIGN = 15;
  public static final int CARET = 36;
  public static final int TILDE = 42;
  public static final int QUESTION_MARK = 31;
  public static final int GRAVE_ACCENT = 38;
  public static final int NUMBER_SIGN = 13;
  public static final int DIGIT = 6;
  public static final int PARENTHESIS_CLOSE = 19;
  public static final int BRACKET_CLOSE = 35;
  public static final int BACKSLASH = 34;
  public static final int BRACKET_OPEN = 33;

  // Lexing errors are not recovered from; they abort with an exception.
  @Override
  public void reportError(RecognitionException ex)
  {
    // The base report still runs, so the error message is emitted first. The throw then escapes
    // nextToken, which would otherwise call recover and carry on with the next character. For
    // example, a newline (code 10) matches no rule: mTokens throws NoViableAltException, and the
    // caller gets it wrapped as the cause.
    super.reportError(ex);
    throw new IllegalArgumentException(ex);
  }

  /**
   * Gives the base class no character stream, so a stream must be attached before tokens are
   * requested.
   */
  public LogLexer()
  {
  }

  public LogLexer(CharStream input)
  {
    // Creates a fresh state object, so this lexer keeps its own type, channel and position
    // bookkeeping.
    this(input, new RecognizerSharedState());
  }

  public LogLexer(CharStream input, RecognizerSharedState state)
  {
    // Takes an existing state so it can be shared with another recognizer. Every rule method
    // writes type and channel into it, so two lexers running at the same time on one state would
    // overwrite each other's results.
    super(input, state);
  }

  public String getGrammarFileName()
  {
    // The runtime uses this when describing errors; it names the grammar this lexer was built
    // from.
    return "com/quavenor/collector/LogLexer.g";
  }

  /**
   * Consumes one or more letter characters as a single LETTERS token (type 5). Before each mLETTER
   * call the loop peeks at the set 0, 27, 'A'–'Z', 'a'–'z' and 128–65535. It stops at the first
   * character outside that set without consuming it. Example: on "abc1" it calls mLETTER three
   * times, then sees '1' (49) and returns with cnt1 = 3.
   */
  public final void mLETTERS()
    throws RecognitionException
  {
    try
    {
      int _type = 5;
      // Channel 0 is the default channel, so every token this lexer makes reaches the parser and
      // none is hidden.
      int _channel = 0;

      int cnt1 = 0;
      while (true) {
        int alt1 = 2;
        int LA1_0 = this.input.LA(1);

        if (((LA1_0 == 0) || (LA1_0 == 27) || ((LA1_0 >= 65) && (LA1_0 <= 90)) || ((LA1_0 >= 97) && (LA1_0 <= 122)) || ((LA1_0 >= 128) && (LA1_0 <= 65535)))) {
          alt1 = 1;
        }
        switch (alt1)
        {
        case 1:
          mLETTER();

          cnt1++;
          break;
        default:
          // A zero count means the first character was not a letter. mTokens only calls this
          // method after checking the same set, so this branch is reached only when the method is
          // called directly on other input.
          if (cnt1 >= 1) {
            this.state.type = _type;
            this.state.channel = _channel;
            return;
          }
          EarlyExitException eee = new EarlyExitException(1, this.input);
          throw eee;
        }
      }

    }
    finally
    {
    }
  }

  /**
   * Consumes the longest run of '0'–'9' as one DIGITS token (type 7). For "907-" it takes all
   * three digits and leaves '-' to become the next token, MINUS_SIGN.
   */
  public final void mDIGITS()
    throws RecognitionException
  {
    try
    {
      int _type = 7;
      int _channel = 0;

      int cnt2 = 0;
      while (true) {
        int alt2 = 2;
        int LA2_0 = this.input.LA(1);

        if (((LA2_0 >= 48) && (LA2_0 <= 57))) {
          alt2 = 1;
        }
        switch (alt2)
        {
        case 1:
          mDIGIT();

          cnt2++;
          break;
        default:
          // As in mLETTERS, at least one digit is required, or an EarlyExitException is thrown.
          if (cnt2 >= 1) {
            this.state.type = _type;
            this.state.channel = _channel;
            return;
          }
          EarlyExitException eee = new EarlyExitException(2, this.input);
          throw eee;
        }
      }

    }
    finally
    {
    }
  }

  /**
   * Collapses any mix of tabs (9) and spaces (32) into one WSS token on channel 0, so the parser
   * sees whitespace as a token. Newline and carriage return are outside the set and fail in
   * mTokens instead.
   */
  public final void mWSS()
    throws RecognitionException
  {
    try
    {
      int _type = 10;
      int _channel = 0;

      int cnt3 = 0;
      while (true) {
        int alt3 = 2;
        int LA3_0 = this.input.LA(1);

        if (((LA3_0 == 9) || (LA3_0 == 32))) {
          alt3 = 1;
        }
        switch (alt3)
        {
        case 1:
          if ((this.input.LA(1) == 9) || (this.input.LA(1) == 32)) {
            this.input.consume();
          } else {
            MismatchedSetException mse = new MismatchedSetException(null, this.input);
            recover(mse);
            throw mse;
          }

          cnt3++;
          break;
        default:
          if (cnt3 >= 1) {
            this.state.type = _type;
            this.state.channel = _channel;
            return;
          }
          EarlyExitException eee = new EarlyExitException(3, this.input);
          throw eee;
        }
      }

    }
    finally
    {
    }
  }

  /**
   * Each single-character rule from here through mTILDE has the same shape. It matches one code
   * point (here 33, '!'); if the next character differs, match throws MismatchedTokenException. It
   * then records its token type on channel 0.
   */
  public final void mEXPLANATION_POINT()
    throws RecognitionException
  {
    try
    {
      int _type = 11;
      int _channel = 0;

      match(33);

      this.state.type = _type;
      this.state.channel = _channel;
    }
    finally {
    }
  }

  /**
   * Quote marks are plain tokens, and no rule reads a quoted string. Text between quotes is
   * therefore split like any other text.
   */
  public final void mDOUBLE_QUOTE()
    throws RecognitionException
  {
    try
    {
      int _type = 12;
      int _channel = 0;

      match(34);

      this.state.type = _type;
      this.state.channel = _channel;
    }
    finally {
    }
  }

  public final void mNUMBER_SIGN()
    throws RecognitionException
  {
    try
    {
      int _type = 13;
      int _channel = 0;

      match(35);

      this.state.type = _type;
      this.state.channel = _channel;
    }
    finally {
    }
  }

  public final void mDOLLAR_SIGN()
    throws RecognitionException
  {
    try
    {
      int _type = 14;
      int _channel = 0;

      match(36);

      this.state.type = _type;
      this.state.channel = _channel;
    }
    finally {
    }
  }

  public final void mPERCENT_SIGN()
    throws RecognitionException
  {
    try
    {
      int _type = 15;
      int _channel = 0;

      match(37);

      this.state.type = _type;
      this.state.channel = _channel;
    }
    finally {
    }
  }

  public final void mAMPERSAND()
    throws RecognitionException
  {
    try
    {
      int _type = 16;
      int _channel = 0;

      match(38);

      this.state.type = _type;
      this.state.channel = _channel;
    }
    finally {
    }
  }

  public final void mSINGLE_QUOTE()
    throws RecognitionException
  {
    try
    {
      int _type = 17;
      int _channel = 0;

      match(39);

      this.state.type = _type;
      this.state.channel = _channel;
    }
    finally {
    }
  }

  public final void mPARENTHESIS_OPEN()
    throws RecognitionException
  {
    try
    {
      int _type = 18;
      int _channel = 0;

      match(40);

      this.state.type = _type;
      this.state.channel = _channel;
    }
    finally {
    }
  }

  public final void mPARENTHESIS_CLOSE()
    throws RecognitionException
  {
    try
    {
      int _type = 19;
      int _channel = 0;

      match(41);

      this.state.type = _type;
      this.state.channel = _channel;
    }
    finally {
    }
  }

  public final void mASTERISK()
    throws RecognitionException
  {
    try
    {
      int _type = 20;
      int _channel = 0;

      match(42);

      this.state.type = _type;
      this.state.channel = _channel;
    }
    finally {
    }
  }

  public final void mPLUS_SIGN()
    throws RecognitionException
  {
    try
    {
      int _type = 21;
      int _channel = 0;

      match(43);

      this.state.type = _type;
      this.state.channel = _channel;
    }
    finally {
    }
  }

  public final void mCOMMA()
    throws RecognitionException
  {
    try
    {
      int _type = 22;
      int _channel = 0;

      match(44);

      this.state.type = _type;
      this.state.channel = _channel;
    }
    finally {
    }
  }

  /**
   * Signs are never joined to DIGITS, so "-5" becomes MINUS_SIGN followed by DIGITS.
   */
  public final void mMINUS_SIGN()
    throws RecognitionException
  {
    try
    {
      int _type = 23;
      int _channel = 0;

      match(45);

      this.state.type = _type;
      this.state.channel = _channel;
    }
    finally {
    }
  }

  /**
   * Likewise "3.14" becomes DIGITS, PERIOD, DIGITS; no rule here joins them into one number.
   */
  public final void mPERIOD()
    throws RecognitionException
  {
    try
    {
      int _type = 24;
      int _channel = 0;

      match(46);

      this.state.type = _type;
      this.state.channel = _channel;
    }
    finally {
    }
  }

  public final void mSLASH()
    throws RecognitionException
  {
    try
    {
      int _type = 25;
      int _channel = 0;

      match(47);

      this.state.type = _type;
      this.state.channel = _channel;
    }
    finally {
    }
  }

  public final void mCOLON()
    throws RecognitionException
  {
    try
    {
      int _type = 26;
      int _channel = 0;

      match(58);

      this.state.type = _type;
      this.state.channel = _channel;
    }
    finally {
    }
  }

  public final void mSEMICOLON()
    throws RecognitionException
  {
    try
    {
      int _type = 27;
      int _channel = 0;

      match(59);

      this.state.type = _type;
      this.state.channel = _channel;
    }
    finally {
    }
  }

  public final void mLESS_THAN_SIGN()
    throws RecognitionException
  {
    try
    {
      int _type = 28;
      int _channel = 0;

      match(60);

      this.state.type = _type;
      this.state.channel = _channel;
    }
    finally {
    }
  }

  public final void mEQUAL_SIGN()
    throws RecognitionException
  {
    try
    {
      int _type = 29;
      int _channel = 0;

      match(61);

      this.state.type = _type;
      this.state.channel = _channel;
    }
    finally {
    }
  }

  public final void mGREATER_THAN_SIGN()
    throws RecognitionException
  {
    try
    {
      int _type = 30;
      int _channel = 0;

      match(62);

      this.state.type = _type;
      this.state.channel = _channel;
    }
    finally {
    }
  }

  public final void mQUESTION_MARK()
    throws RecognitionException
  {
    try
    {
      int _type = 31;
      int _channel = 0;

      match(63);

      this.state.type = _type;
      this.state.channel = _channel;
    }
    finally {
    }
  }

  public final void mAT_SYMBOL()
    throws RecognitionException
  {
    try
    {
      int _type = 32;
      int _channel = 0;

      match(64);

      this.state.type = _type;
      this.state.channel = _channel;
    }
    finally {
    }
  }

  public final void mBRACKET_OPEN()
    throws RecognitionException
  {
    try
    {
      int _type = 33;
      int _channel = 0;

      match(91);

      this.state.type = _type;
      this.state.channel = _channel;
    }
    finally {
    }
  }

  /**
   * Backslash is its own token with no escape handling, so the two characters "\n" lex as
   * BACKSLASH followed by LETTERS.
   */
  public final void mBACKSLASH()
    throws RecognitionException
  {
    try
    {
      int _type = 34;
      int _channel = 0;

      match(92);

      this.state.type = _type;
      this.state.channel = _channel;
    }
    finally {
    }
  }

  public final void mBRACKET_CLOSE()
    throws RecognitionException
  {
    try
    {
      int _type = 35;
      int _channel = 0;

      match(93);

      this.state.type = _type;
      this.state.channel = _channel;
    }
    finally {
    }
  }

  public final void mCARET()
    throws RecognitionException
  {
    try
    {
      int _type = 36;
      int _channel = 0;

      match(94);

      this.state.type = _type;
      this.state.channel = _channel;
    }
    finally {
    }
  }

  /**
   * Underscore is not in the letter set, so "log_id" gives LETTERS, UNDERSCORE, LETTERS rather
   * than one word.
   */
  public final void mUNDERSCORE()
    throws RecognitionException
  {
    try
    {
      int _type = 37;
      int _channel = 0;

      match(95);

      this.state.type = _type;
      this.state.channel = _channel;
    }
    finally {
    }
  }

  public final void mGRAVE_ACCENT()
    throws RecognitionException
  {
    try
    {
      int _type = 38;
      int _channel = 0;

      match(96);

      this.state.type = _type;
      this.state.channel = _channel;
    }
    finally {
    }
  }

  public final void mBRACE_OPEN()
    throws RecognitionException
  {
    try
    {
      int _type = 39;
      int _channel = 0;

      match(123);

      this.state.type = _type;
      this.state.channel = _channel;
    }
    finally {
    }
  }

  public final void mVERTICAL_BAR()
    throws RecognitionException
  {
    try
    {
      int _type = 40;
      int _channel = 0;

      match(124);

      this.state.type = _type;
      this.state.channel = _channel;
    }
    finally {
    }
  }

  public final void mBRACE_CLOSE()
    throws RecognitionException
  {
    try
    {
      int _type = 41;
      int _channel = 0;

      match(125);

      this.state.type = _type;
      this.state.channel = _channel;
    }
    finally {
    }
  }

  /**
   * Tilde (126) is the highest ASCII code with a rule; 127 and the control codes have none.
   */
  public final void mTILDE()
    throws RecognitionException
  {
    try
    {
      int _type = 42;
      int _channel = 0;

      match(126);

      this.state.type = _type;
      this.state.channel = _channel;
    }
    finally {
    }
  }

  public final void mTAB()
    throws RecognitionException
  {
    try
    {
      match(9);
    }
    finally {
    }
  }

  public final void mWS()
    throws RecognitionException
  {
    try
    {
      match(32);
    }
    finally {
    }
  }

  /**
   * Helper for mDIGITS. matchRange throws MismatchedRangeException when the character is outside
   * '0'–'9'. It sets no token type, so calling it alone produces no token.
   */
  public final void mDIGIT()
    throws RecognitionException
  {
    try
    {
      matchRange(48, 57);
    }
    finally {
    }
  }

  /**
   * Consumes one character from the letter set. The extra ranges after 128–65535 all lie inside
   * that range, so this test accepts exactly the characters that mLETTERS and mTokens check for.
   * Any change to the set must be made in all three places to keep them in step.
   */
  public final void mLETTER()
    throws RecognitionException
  {
    try
    {
      if (((this.input.LA(1) == 0) || (this.input.LA(1) == 27) || ((this.input.LA(1) >= 65) && (this.input.LA(1) <= 90)) || ((this.input.LA(1) >= 97) && (this.input.LA(1) <= 122)) || ((this.input.LA(1) >= 128) && (this.input.LA(1) <= 65535)) || ((this.input.LA(1) >= 248) && (this.input.LA(1) <= 8191)) || ((this.input.LA(1) >= 12352) && (this.input.LA(1) <= 12687)) || ((this.input.LA(1) >= 13056) && (this.input.LA(1) <= 13183)) || ((this.input.LA(1) >= 13312) && (this.input.LA(1) <= 15661)) || ((this.input.LA(1) >= 19968) && (this.input.LA(1) <= 40959)) || ((this.input.LA(1) >= 63744) && (this.input.LA(1) <= 64255))))
      {
        this.input.consume();
      }
      else
      {
        // Reached only when called on a non-letter. recover consumes the offending character
        // before the exception propagates.
        MismatchedSetException mse = new MismatchedSetException(null, this.input);
        recover(mse);
        throw mse;
      }
    }
    finally
    {
    }
  }

  /**
   * Picks a rule from the first character alone, because each token class starts with its own
   * separate set of characters. Example: on "a_1" the first call sees 97 and runs mLETTERS, which
   * stops at '_'. The next call sees 95 and runs mUNDERSCORE. The third sees 49 and runs mDIGITS.
   */
  public void mTokens()
    throws RecognitionException
  {
    // Every path below either overwrites this starting value or throws, so 35 never decides the
    // branch by itself.
    int alt4 = 35;
    int LA4_0 = this.input.LA(1);

    if (((LA4_0 == 0) || (LA4_0 == 27) || ((LA4_0 >= 65) && (LA4_0 <= 90)) || ((LA4_0 >= 97) && (LA4_0 <= 122)) || ((LA4_0 >= 128) && (LA4_0 <= 65535)))) {
      alt4 = 1;
    } else if (((LA4_0 >= 48) && (LA4_0 <= 57))) {
      alt4 = 2;
    } else if (((LA4_0 == 9) || (LA4_0 == 32))) {
      alt4 = 3;
    } else if (LA4_0 == 33) {
      alt4 = 4;
    } else if (LA4_0 == 34) {
      alt4 = 5;
    } else if (LA4_0 == 35) {
      alt4 = 6;
    } else if (LA4_0 == 36) {
      alt4 = 7;
    } else if (LA4_0 == 37) {
      alt4 = 8;
    } else if (LA4_0 == 38) {
      alt4 = 9;
    } else if (LA4_0 == 39) {
      alt4 = 10;
    } else if (LA4_0 == 40) {
      alt4 = 11;
    } else if (LA4_0 == 41) {
      alt4 = 12;
    } else if (LA4_0 == 42) {
      alt4 = 13;
    } else if (LA4_0 == 43) {
      alt4 = 14;
    } else if (LA4_0 == 44) {
      alt4 = 15;
    } else if (LA4_0 == 45) {
      alt4 = 16;
    } else if (LA4_0 == 46) {
      alt4 = 17;
    } else if (LA4_0 == 47) {
      alt4 = 18;
    } else if (LA4_0 == 58) {
      alt4 = 19;
    } else if (LA4_0 == 59) {
      alt4 = 20;
    } else if (LA4_0 == 60) {
      alt4 = 21;
    } else if (LA4_0 == 61) {
      alt4 = 22;
    } else if (LA4_0 == 62) {
      alt4 = 23;
    } else if (LA4_0 == 63) {
      alt4 = 24;
    } else if (LA4_0 == 64) {
      alt4 = 25;
    } else if (LA4_0 == 91) {
      alt4 = 26;
    } else if (LA4_0 == 92) {
      alt4 = 27;
    } else if (LA4_0 == 93) {
      alt4 = 28;
    } else if (LA4_0 == 94) {
      alt4 = 29;
    } else if (LA4_0 == 95) {
      alt4 = 30;
    } else if (LA4_0 == 96) {
      alt4 = 31;
    } else if (LA4_0 == 123) {
      alt4 = 32;
    } else if (LA4_0 == 124) {
      alt4 = 33;
    } else if (LA4_0 == 125) {
      alt4 = 34;
    } else if (LA4_0 == 126) {
      alt4 = 35;
    }
    else
    {
      // Characters with no rule land here: code points 1–8, 10–26, 28–31 and 127. reportError
      // turns the error into an IllegalArgumentException.
      NoViableAltException nvae =
        new NoViableAltException("", 4, 0, this.input);
      throw nvae;
    }
    // Case numbers follow the order of the tests above, so adding a token rule means renumbering
    // both lists together.
    switch (alt4)
    {
    case 1:
      mLETTERS(); break; case 2:
      mDIGITS(); break; case 3:
      mWSS(); break; case 4:
      mEXPLANATION_POINT(); break; case 5:
      mDOUBLE_QUOTE(); break; case 6:
      mNUMBER_SIGN(); break; case 7:
      mDOLLAR_SIGN(); break; case 8:
      mPERCENT_SIGN(); break; case 9:
      mAMPERSAND(); break; case 10:
      mSINGLE_QUOTE(); break; case 11:
      mPARENTHESIS_OPEN(); break; case 12:
      mPARENTHESIS_CLOSE(); break; case 13:
      mASTERISK(); break; case 14:
      mPLUS_SIGN(); break; case 15:
      mCOMMA(); break; case 16:
      mMINUS_SIGN(); break; case 17:
      mPERIOD(); break; case 18:
      mSLASH(); break; case 19:
      mCOLON(); break; case 20:
      mSEMICOLON(); break; case 21:
      mLESS_THAN_SIGN(); break; case 22:
      mEQUAL_SIGN(); break; case 23:
      mGREATER_THAN_SIGN(); break; case 24:
      mQUESTION_MARK(); break; case 25:
      mAT_SYMBOL(); break; case 26:
      mBRACKET_OPEN(); break; case 27:
      mBACKSLASH(); break; case 28:
      mBRACKET_CLOSE(); break; case 29:
      mCARET(); break; case 30:
      mUNDERSCORE(); break; case 31:
      mGRAVE_ACCENT(); break; case 32:
      mBRACE_OPEN(); break; case 33:
      mVERTICAL_BAR(); break; case 34:
      mBRACE_CLOSE(); break; case 35:
      mTILDE();
    }
  }
}
