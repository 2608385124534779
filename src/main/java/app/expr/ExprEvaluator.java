package app.expr;

/**
 * 表达式计算器: 按运算符优先级构建表达式树并求值
 *
 */

public final class ExprEvaluator
{ 

    /**
     * The lexer keeps per-call state, so one evaluator handles one expression at a time.
     */
    private Lexer lexer = new Lexer( ) ;
    private OperatorApplier applier = new OperatorApplier( ) ;
    
  /**
   * parses an expression into a tree ordered by operator priority
   * and evaluates it
   *
   * @param expr: expression in string form
   * @return Object: evaluation of expression ( Integer, String or Boolean )
   * @exception ExprException: any error parsing or evaluating expression
   */
  public final Object evaluate( String expr ) throws ExprException // 入口函数 evaluate
  {       
	lexer.setInput( expr ) ;
    // Prime the first token, because buildTree reads tokenType before advancing.
    lexer.nextToken( ) ;
		
	return this.buildTree( ) ;
  }
  
  /**
   * Reads tokens up to ')' or EOF and returns the evaluated value, not the tree; a nested '('
   * recurses and becomes a single leaf.
   */
  private Object buildTree( ) throws ExprException
  {
	boolean terminated = false ;
	ExprNode leaf ;
	ExprNode current = null ;
	
	while ( !terminated ) 
	{
  	    leaf = null ;
				
	    //If it is a leaf get it's value, if it is a 
		//operator symbol do operation specifics
		switch ( lexer.tokenType ) 
		{
			case '(':
				//set up next character for parser
				lexer.nextToken( ) ;
				leaf = new ExprNode( ) ;
				leaf.value = buildTree( ) ;
				break ;
					
			case Lexer.NUM:
					
			case Lexer.IDENT:
				leaf = new ExprNode( ) ;
				leaf.value = lexer.tokenValue ;
				break ;
					
			case Lexer.ADDOP: // '+'
				
			case Lexer.SUBOP: // '-'
						
			case Lexer.MULOP: // '*'
				
			case Lexer.DIVOP: // '/'
			
			case Lexer.GT:
				
			case Lexer.GE:
				
			case Lexer.LT:
				
			case Lexer.LE:
				
			case Lexer.EQ:
				
			case Lexer.NE:
				
			case Lexer.AND:
				
			case Lexer.OR:
				
			case Lexer.FMT: 
					
				leaf = new ExprNode( ) ;
				leaf.value = new Integer( lexer.tokenType ) ;
				leaf.isLeaf = 0 ;
				
				// 每一个新的操作符在处理时, 应按优先级构建表达式
				if ( current != null && current.parent != null ) // 操作符与节点间存在关系
				{
					int currentPriority = priorityOf( lexer.tokenType ) ;
					int parentPriority = priorityOf( ( (Integer) current.parent.value ).intValue() ) ;
					
					ExprNode subtree ;
					
					// A tighter new operator takes current as its left operand and replaces it
					// under the parent, so 1 + 2 * 3 groups as 1 + (2 * 3).
					if ( parentPriority < currentPriority )
					{
						// 表达式对左对齐, 操作符左边应有一个对象节点
						leaf.left = current ;
						leaf.parent = current.parent ;
						current.parent.right = leaf ;
						current.parent = leaf ;
						
					}	
					else // ( parentPriority >= currentPriority )
					{
						// 原有的子树作为新操作符的左子树
						subtree = current.parent ;
						// Equal or looser priority makes the subtree up to the first looser operator
						// the left operand, so 8 - 3 - 2 groups as (8 - 3) - 2 = 3 and
						// 10 - 2 * 3 * 2 as 10 - ((2 * 3) * 2).
						while ( subtree.parent != null && priorityOf( ( (Integer) subtree.parent.value ).intValue() ) >= currentPriority )
						{
							subtree = subtree.parent ;
						}
						
						leaf.left = subtree ;
						leaf.parent = subtree.parent ;
						if ( subtree.parent != null ) subtree.parent.right = leaf ;
						subtree.parent = leaf ;
						
					}
					
				}
				else if ( current != null && current.isLeaf != 1 ) // 连续运算符
				{
					int currentPriority = priorityOf( lexer.tokenType ) ;
					int parentPriority = priorityOf( ( (Integer) current.value ).intValue() ) ;
					
					ExprNode zero ;
					
					// An operator right after another must bind tighter: 1 * - 2 throws code 3,
					// while 1 -eq - 2 becomes 1 -eq (0 - 2).
					if ( parentPriority >= currentPriority )
					{
						// 错误的表达式
						throw new ExprException( (byte) 3, "不可知的逻辑表达式错误." ) ;
						
					}	
					else // ( parentPriority < currentPriority )
					{
						// 表达式对左对齐, 操作符左边应有一个对象节点
						zero = new ExprNode( ) ;
						zero.value = new Integer( 0 ) ;
						// 左边补一个 0, 以利于处理类似: 1 eq - 2
						leaf.left = zero ;
						zero.parent = leaf ;
						
						current.right = leaf ;
						leaf.parent = current ;
						
					}
						
				}
				else if ( current == null ) // 处理以运算符开头的表达式, 如: ( - 2 )
				{
					ExprNode zero ;
					
					// A leading operator gets a 0 left operand, so - 2 evaluates to -2.
					zero = new ExprNode( ) ;
					zero.value = new Integer( 0 ) ;
					// 左边补一个 0
					leaf.left = zero ;
					zero.parent = leaf ;
					
				}
				else // 处理 ( 1 + 2 ) 中的第一个运算符
				{
					current.parent = leaf ;
					leaf.left = current ;
				}
				
				current = leaf ;
				// 置空 leaf, 以防止重复处理
				leaf = null ;
				break ;
			
			case Lexer.NOT2:
				
			case Lexer.SN: 
				
			case Lexer.SZ: 
				
				// These take one operand, which the next leaf fills as the left child.
				leaf = new ExprNode( ) ;
				leaf.value = new Integer( lexer.tokenType ) ;
				leaf.isLeaf = 0 ;
				
				break ;
				
			case ')':
				terminated = true ;
				break ;
					
			case Lexer.EOF:
				terminated = true ;
				break ;
				
			// Any other token type is skipped without building a node.
			default:	
				break ;
		}
		
		if ( leaf != null )
		{
			if ( current != null )
			{
				if ( current.left == null )	current.left = leaf ;
				else current.right = leaf ;
				leaf.parent = current ;
			}
			current = leaf ;
		} 
		
		// Leave ')' as the current token; the caller's loop advances past it.
		if ( !terminated ) lexer.nextToken( ) ;
	}

	while ( current != null && current.parent != null ) current = current.parent ;
	
	// An empty expression leaves current null and evaluates to null.
	return this.evaluateNode( current ) ;
  }


	private Object evaluateNode( ExprNode node ) throws ExprException
	{
		if ( node == null ) return null ;
		
		if ( node.isLeaf == 1 ) return node.value ;
		
		Object left = this.evaluateNode( node.left ) ;
		Object right = this.evaluateNode( node.right ) ;
		
		return applier.apply( ( (Integer) node.value ).intValue(), left, right ) ;
	}

	private static int priorityOf( int operator )
	{
		return ( (Integer) OperatorTable.operatorPriorities.get( new Integer( operator ) ) ).intValue() ;
	}

	/**
	 * 共享实例
	 */
	public static ExprEvaluator instance = new ExprEvaluator( ) ;
}
