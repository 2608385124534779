/*
 * Holds one shared Hashtable with two kinds of entries: an Integer operator code maps to its
 * Integer priority, where a larger number binds tighter, and a String keyword maps to an Integer
 * operator code. Lexer looks up the word after a dash to get a token code, and ExprEvaluator looks
 * up codes to compare priorities while it builds the tree.
 */
package app.expr;

import java.util.Hashtable;

/**
 * 运算符优先级表, 以及运算符关键字到运算符的映射
 *
 */

public final class OperatorTable {
	public static Hashtable operatorPriorities = new Hashtable( ) ;
	
	static {
		// 第一优先级		||
		operatorPriorities.put( new Integer( Lexer.OR ), new Integer( 1 ) ) ;
		// 第二优先级 		&&
		operatorPriorities.put( new Integer( Lexer.AND ), new Integer( 2 ) ) ;
		// 第三优先级 		NE EQ GT GE LT LE FMT
		operatorPriorities.put( new Integer( Lexer.NE ), new Integer( 5 ) ) ;
		operatorPriorities.put( new Integer( Lexer.EQ ), new Integer( 5 ) ) ;
		// NOT2 is put again at priority 25 below; Hashtable put replaces the value, so lookups see
		// 25.
		operatorPriorities.put( new Integer( Lexer.NOT2 ), new Integer( 5 ) ) ;
		operatorPriorities.put( new Integer( Lexer.GT ), new Integer( 5 ) ) ;
		operatorPriorities.put( new Integer( Lexer.GE ), new Integer( 5 ) ) ;
		operatorPriorities.put( new Integer( Lexer.LT ), new Integer( 5 ) ) ;
		operatorPriorities.put( new Integer( Lexer.LE ), new Integer( 5 ) ) ;
		operatorPriorities.put( new Integer( Lexer.FMT ), new Integer( 5 ) ) ;
		// 第四优先级 		+ -
		operatorPriorities.put( new Integer( Lexer.ADDOP ), new Integer( 10 ) ) ;
		operatorPriorities.put( new Integer( Lexer.SUBOP ), new Integer( 10 ) ) ;
		// 第五优先级     	* / %
		operatorPriorities.put( new Integer( Lexer.MULOP ), new Integer( 20 ) ) ;
		operatorPriorities.put( new Integer( Lexer.DIVOP ), new Integer( 20 ) ) ;
		operatorPriorities.put( new Integer( Lexer.MODOP ), new Integer( 20 ) ) ;	
		// 第六优先级     NOT -SN -SZ
		operatorPriorities.put( new Integer( Lexer.NOT2 ), new Integer( 25 ) ) ;
		operatorPriorities.put( new Integer( Lexer.SN ), new Integer( 25 ) ) ;
		operatorPriorities.put( new Integer( Lexer.SZ ), new Integer( 25 ) ) ;
		
		// 运算符关键字
		operatorPriorities.put( "eq", new Integer( Lexer.EQ ) ) ;
		// Keyword keys are the letters after the dash, so "-gt" lexes as GT, whose code is in turn
		// a priority key; matching is case-sensitive, so "-GT" is no keyword.
		operatorPriorities.put( "gt", new Integer( Lexer.GT ) ) ;
		operatorPriorities.put( "lt", new Integer( Lexer.LT ) ) ;
		operatorPriorities.put( "ge", new Integer( Lexer.GE ) ) ;
		operatorPriorities.put( "le", new Integer( Lexer.LE ) ) ;
		operatorPriorities.put( "ne", new Integer( Lexer.NE ) ) ;
		operatorPriorities.put( "fmt", new Integer( Lexer.FMT ) ) ;
		operatorPriorities.put( "and", new Integer( Lexer.AND ) ) ;
		operatorPriorities.put( "or", new Integer( Lexer.OR ) ) ;
		operatorPriorities.put( "not", new Integer( Lexer.NOT2 ) ) ;
		operatorPriorities.put( "sn", new Integer( Lexer.SN ) ) ;
		operatorPriorities.put( "sz", new Integer( Lexer.SZ ) ) ;
		// 当前的优先级次序为:
		// ||, &&
		// gt lt ge le eq ne fmt
		// + 或 -
		// * 或 / 或 %
		// not sn sz
	}

}
