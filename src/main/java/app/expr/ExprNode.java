/*
 * Parent-linked binary tree node; isLeaf 1 marks operands, 0 operators.
 */
package app.expr;

/**
 * 表达式树节点结构
 */

public final class ExprNode 
{ 
	public ExprNode left, right, parent ; 

	Object value ;
	byte isLeaf = 1 ;
	
	public final String toString( )
	{
		return value +"\t"+ isLeaf ;
	}
	
}
