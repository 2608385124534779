/*
 * Applies one Lexer operator code to two already evaluated operands and returns a new Integer,
 * String or Boolean; ExprEvaluator calls it for each operator node after evaluating both children.
 * Operand types are checked per operator, and most mismatches throw ExprException with code 9,
 * whose constructor reports it to the server. NOT2, SN and SZ look only at the left operand.
 */
package app.expr;

import app.collections.AttributeUtil;

/**
 * 对两个操作数执行运算符
 *
 */

public final class OperatorApplier {
    
    public OperatorApplier( ) { }
	
	/**
	 * The left variable is reused to hold the result; codes without a case, such as MODOP, leave
	 * it null.
	 */
	public final Object apply( int operator, Object left, Object right ) throws ExprException
	{
		switch ( operator ) 
		{
			case Lexer.ADDOP: // '+'
				// Either side being a String turns + into concatenation through toString, e.g. "a"
				// + 1 gives "a1" and 2 + "b" gives "2b"; other mixes, such as a Boolean with an
				// Integer, throw the one-argument exception, which sends no report.
				if ( left instanceof String || right instanceof String )
				{
					left = new String( left.toString() + right.toString() ) ;	
				}
				else if ( (left instanceof Integer) && (right instanceof Integer) )
				{
					left = new Integer( ((Integer)left).intValue() + ((Integer)right).intValue() ) ;
				}
				else throw new ExprException( "+" ) ;
				break ;
							
			case Lexer.SUBOP: // '-'
				if ( (left instanceof Integer) && (right instanceof Integer) )
				{
					left = new Integer( ((Integer)left).intValue() - ((Integer)right).intValue() ) ;
				}
				else throw new ExprException( (byte) 9, left + " - " + right ) ;
				break ;
							
			case Lexer.MULOP: // '*'
				if ( (left instanceof Integer) && (right instanceof Integer) )
				{
					left = new Integer( ((Integer)left).intValue() * ((Integer)right).intValue() ) ;
				}
				else throw new ExprException( (byte) 9, left + " * " + right ) ;
				break ;
			
			case Lexer.DIVOP: // '/'
				// The zero test comes before the type test, so any left operand divided by 0
				// reports the divisor error; integer division truncates toward zero, e.g. 7 / 2
				// gives 3 and -7 / 2 gives -3.
				if ( (right instanceof Integer) && ((Integer)right).intValue()==0 )
				{
					throw new ExprException( (byte) 9, left + "除数为零" +right) ;
				}
				if ( (left instanceof Integer) && (right instanceof Integer) )
				{
					left = new Integer( ((Integer)left).intValue() / ((Integer)right).intValue() ) ;
				}
				else throw new ExprException( (byte) 9, left + " / " + right ) ;
				break ;
					
			case Lexer.GT: 
				if ( (left instanceof Integer) && (right instanceof Integer) )
				{
					left = new Boolean( ((Integer)left).intValue() > ((Integer)right).intValue() ) ;
				}
				else if ( (left instanceof String) && (right instanceof String) )
				{
					// Strings compare lexicographically with compareTo, so "b" > "a" is true and
					// "10" > "9" is false.
					left = new Boolean( ((String)left).compareTo((String)right) > 0 ) ;
				}
				else throw new ExprException( (byte) 9, 
					left + " -gt/> " + right ) ;
				break ;
								
			case Lexer.LT: 
				if ( (left instanceof Integer) && (right instanceof Integer) )
				{
					left = new Boolean( ((Integer)left).intValue() < ((Integer)right).intValue() ) ;
				}
				else if ( (left instanceof String) && (right instanceof String) )
				{
					left = new Boolean( ((String)left).compareTo((String)right) < 0 ) ;
				}
				else throw new ExprException( (byte) 9, 
					left + "-lt/<" + right ) ;
				break ;
					
			case Lexer.GE:
				if ( (left instanceof Integer) && (right instanceof Integer) )
				{
					left = new Boolean( ((Integer)left).intValue() >= ((Integer)right).intValue() ) ;
				}
				else if ( (left instanceof String) && (right instanceof String) )
				{
					left = new Boolean( ((String)left).compareTo((String)right) >= 0 ) ;
				}
				else throw new ExprException( (byte) 9, 
					left + "-ge/>=" + right ) ;
				break ;
				
			case Lexer.LE:
				if ( (left instanceof Integer) && (right instanceof Integer) )
				{
					left = new Boolean( ((Integer)left).intValue() <= ((Integer)right).intValue() ) ;
				}
				else if ( (left instanceof String) && (right instanceof String) )
				{
					left = new Boolean( ((String)left).compareTo((String)right) <= 0 ) ;
				}
				else throw new ExprException( (byte) 9, 
					left + "-le/<=" + right ) ;
				break ;
					
			case Lexer.EQ:
				// Only EQ turns a null operand into false instead of failing the type tests; an
				// Integer compared with a String still throws code 9.
				if ( left == null || right == null ) return new Boolean(false) ;
					
				if ( (left instanceof Integer) && (right instanceof Integer) )
				{
					left = new Boolean( ((Integer)left).intValue() == ((Integer)right).intValue() ) ;
				}
				else if ( (left instanceof String) && (right instanceof String) )
				{
					left = new Boolean( ((String)left).equals(right) ) ;
				}
				else throw new ExprException( (byte) 9, 
					left + "-and/&&" + right ) ;
				break ;
					
			case Lexer.NE:
				if ( (left instanceof Integer) && (right instanceof Integer) )
				{
					left = new Boolean( ((Integer)left).intValue() != ((Integer)right).intValue() ) ;
				}
				else if ( (left instanceof String) && (right instanceof String) )
				{
					left = new Boolean( ((String)left).equals(right)?false:true ) ;
				}
				else throw new ExprException( (byte) 9, 
					left + "-and/&&" + right ) ;
				break ;
					
			case Lexer.FMT: 
				if ( (left instanceof String) && (right instanceof String) )
				{
					// The right operand is passed to matchesFormat first and the left second.
					left = new Boolean( AttributeUtil.matchesFormat( 
					    (String)right, (String)left ) ) ;
				}
				else throw new ExprException( (byte) 9, 
					left + "-fmt" + right ) ;
				break ;
				
			case Lexer.AND:
				// Both operands were already evaluated by ExprEvaluator, so there is no
				// short-circuit: a type error on the right throws even when the left is false.
				if ( (left instanceof Boolean) && (right instanceof Boolean) )
				{
					left = new Boolean( 
						((Boolean)left).booleanValue() && ((Boolean)right).booleanValue() ) ;
				}
				else throw new ExprException( (byte) 9, 
					left + "-and/&&" + right ) ;
				break ;
					
			case Lexer.OR:
				if ( (left instanceof Boolean) && (right instanceof Boolean) )
				{
					left = new Boolean( 
						((Boolean)left).booleanValue() || ((Boolean)right).booleanValue() ) ;
				}
				else throw new ExprException( (byte) 9, 
					left + "-or/||" + right ) ;
				break ;
											
			case Lexer.NOT2:
				if ( (left instanceof Boolean) )
				{
					left = new Boolean( !((Boolean)left).booleanValue() ) ;
				}
				else throw new ExprException( (byte) 9, 
					left + "-not/!" + right ) ;
				break ;
				
			// SN is true for a non-empty string and SZ for an empty one, e.g. "" gives SN false
			// and SZ true.
			case Lexer.SN: 
				if ( (left instanceof String) )
				{
					left = new Boolean( ((String)left).length() > 0 ) ;
				}
				else throw new ExprException( (byte) 9, 
					left + "-sz" + right ) ;
				break ;
				
			case Lexer.SZ: 
				if ( (left instanceof String) )
				{
					left = new Boolean( ((String)left).length() == 0 ) ;
				}
				else throw new ExprException( (byte) 9, 
					left + "-sz" + right ) ;
				break ;
				
			default:	
				left = null ;
		}
				
				
        return left ;      
	}
	
}
