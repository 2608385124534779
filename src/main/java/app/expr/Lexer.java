/*
 * Splits an expression string into tokens, one per nextToken call, after setInput loads the
 * characters and resets the cursor. Each call stores a code in tokenType and any value in
 * tokenValue for ExprEvaluator to read, while currentChar keeps one character of lookahead between
 * calls. It recognizes quoted text, true and false, decimal and hex integers, dash keywords found
 * in OperatorTable, and one- or two-character operators. Any other character comes back as its own
 * code, which is how '(' and ')' reach the evaluator.
 */
package app.expr;

import app.collections.AttributeUtil;

/**
 * 表达式词法分析器
 *
 */

public final class Lexer 
{ 
    /**
     * @param 输入结束
     */
    final static int EOF = 256 ;
    
    /**
     * @param 字符串或 true/false
     */
    final static int IDENT = 513 ;
    
    /**
     * @param 整数
     */
    final static int NUM = 514 ;
    
    /**
     * @param -gt or >
     */
    final static int GT = 1285 ;
    
    /**
     * @param -lt or <
     */
    final static int LT = 1286 ;
    
    /**
     * @param -ne
     */
    final static int NE = 1291 ;
    
    /**
     * @param !
     */
    final static int NOT = 1290 ;
    
    /**
     * @param -not or !=
     */
    final static int NOT2 = 1795 ;
    
    /**
     * @param -ge or >=
     */
    final static int GE = 1288 ;
    
    /**
     * @param -le or <=
     */
    final static int LE = 1289 ;
    
    /**
     * @param -fmt
     */
    final static int FMT = 1294 ;
    
    /**
     * @param ||
     */
    final static int OR = 1793 ;
    
    /**
     *  @param -sn 是否有内容
     */
    final static int SN = 1292 ;
    
    /**
     *  @param -sz 是否无内容
     */
    final static int SZ = 1293 ;
    
    /**
     * @param &&
     */
    final static int AND = 1792 ;
    
    /**
     * @param == or -eq
     */
    final static int EQ = 1794 ;
    
    /**
     * @param =
     */
    final static int ASSIGN = 1287 ;
    
    /**
     * @param +
     */
    final static int ADDOP = 1280 ;

			
	/**
     * @param -
     */
    final static int SUBOP = 1281 ;
			
	/**
     * @param *
     */
    final static int MULOP = 1282 ;
			
	/**
     * @param /
     */
    final static int DIVOP = 1283 ;
			
	/**
     * @param %
     */
    final static int MODOP = 1284 ;
	
	/**
	 * Either one of the constants above or, for a character no branch recognizes, that character's
	 * own code.
	 */
	public int tokenType = 0 ;
	
	/**
	 * Integer for NUM, String or Boolean for IDENT, the table's Integer code for a dash keyword,
	 * otherwise null since each call clears it first.
	 */
	public Object tokenValue = null ;

    private char[] input ;

    
    public final String toString( )
    {
    	return tokenValue + ":" + tokenType ;
    }
    
    /**
     * Zero means nothing has been read yet, which setInput restores so the next nextToken fetches
     * the first character.
     */
    private int currentChar = 0 ;
    
    private int position = 0 ;
    
    private char[] buffer ;
    
    /**
     * Constructor initializes buffer to 1024 characters
     */
    public Lexer( ) { this.buffer = new char[1024] ; }
 
    public final void setInput( String input ) 
    {
       this.input = input.toCharArray() ;
       this.position = 0 ;
       this.currentChar = 0 ;
    }
    
	/* 得到下一个字符 */
	private int nextChar( )
	{
    	if ( input != null && position < input.length ) return (int) input[position++] ;
		else return EOF ;
	}
	
	/**
	 * Looks ahead without advancing: offset 1 is the character right after currentChar, e.g. with
	 * input "ab" and currentChar 'a' it returns 'b'; past the end it gives EOF.
	 */
	private int peekChar( int offset )
	{
    	if ( input != null && position + offset - 1 < input.length ) return (int) input[ position + offset - 1 ] ;
		else return EOF ;
	}
	
    public final int nextToken( ) throws ExprException
    {       
    	int offset ;
    	
		if ( currentChar == 0 ) currentChar = this.nextChar( ) ;
		
        tokenValue = null ;
        
        while ( currentChar == ' ' || currentChar == '\t' || 
        		currentChar == '\n' || currentChar == '\r' )	
        	currentChar = this.nextChar( ) ;
				
		if ( currentChar == EOF ) tokenType = EOF ;
		
		else if ( currentChar == '"' || currentChar == '\'' )
		{
			// Only the same quote kind closes the string, so 'a"b' yields a"b; a string with no
			// closing quote ends at EOF with what was collected.
			int term = currentChar ;
			
			currentChar = this.nextChar( ) ;
			offset = 0 ;
			
			while ( currentChar != EOF && currentChar != term )
	    	{
	    		if ( currentChar == '\\' )
	    		{
					// currentChar becomes the escaped letter and each case consumes it, so the
					// nextChar below reads past it; an unlisted letter is not consumed, so the
					// backslash is dropped and the letter is read again as plain text, e.g. \q
					// gives q.
					switch ( currentChar = this.peekChar(1) )
					{
						case '\'': // quote
							this.buffer[offset++] = '\'' ;
							this.nextChar( ) ;
							break ;
				
						case '"': // double quote
							this.buffer[offset++] = '"' ;
							this.nextChar( ) ;
							break ;
							
						case '$': // dollar
							this.buffer[offset++] = '$' ;
							this.nextChar( ) ;
							break ;
							
						case '\\': // double \\\\
							this.buffer[offset++] = '\\' ;
							this.nextChar( ) ;
							break ;
							
						case 'n': // new line 
							this.buffer[offset++] = '\n' ;
							this.nextChar( ) ;
							break ;
				
						case 'r': // carriage return
							this.buffer[offset++] = '\r' ;
							this.nextChar( ) ;
							break ;
				
						case 't': // tab
							this.buffer[offset++] = '\t' ;
							this.nextChar( ) ;
							break ;
					}
					 
	    		}
	    		else if ( currentChar == '$' )
	    		{
	    			// A placeholder adds nothing to the token: 'a$(v)b' yields ab, and the
	    			// nextChar below steps past the closing ')'.
	    			currentChar = this.nextChar( ) ;
	    			
	    			if ( currentChar != '(' ) 
	    				throw new ExprException( (byte) 1, "变量明定义错误, 正确格式:$(varName)" ) ;
	    			
	    			currentChar = this.nextChar( ) ;
	    			
	    			// 读取变量名 (读出的名字目前未被使用)
	    			StringBuffer buf = new StringBuffer( ) ;
	    			
	    			while ( currentChar != ')' && currentChar != EOF )
	    			{
	    				buf.append((char)currentChar) ;
	    				currentChar = this.nextChar( ) ;
	    			}
	    			
	    		}
				else this.buffer[ offset++ ] = (char)currentChar ;
	    		currentChar = this.nextChar( ) ;
	    	}
	    	
	    	tokenValue = new String( this.buffer, 0, offset ) ;
	    	currentChar = this.nextChar( ) ;
	    	tokenType = IDENT ;
		}

		else if ( AttributeUtil.isIdentStart( currentChar ) ) // 标志符
		{
			offset = 0 ;
	    	while ( AttributeUtil.isIdentPart( currentChar ) )
	    	{
	    		this.buffer[ offset++ ] = (char)currentChar ;
	    		currentChar = this.nextChar( ) ;
	    	}			
	    	
	    	tokenValue = new String( this.buffer, 0, offset ) ;
	    	
	    	// Only true and false are accepted here; any other word throws code 4.
	    	if ( "true".equals(tokenValue) ) tokenValue = new Boolean( true ) ;
	    	else if ( "false".equals(tokenValue) ) tokenValue = new Boolean( false ) ;
	    	else throw new ExprException( (byte) 4, "不认识的关键字:" + tokenValue ) ; 
	    	
	    	tokenType = IDENT ;
		}
		
		else if ( currentChar == '-' )	// 操作符
		{
			// Index just after the dash, kept so a non-keyword can be reread as a plain minus.
			int rewindPosition = position ;
			
			currentChar = this.nextChar( ) ;
			offset = 0 ;
			
			while ( true )
			{
				this.buffer[offset++] = (char)currentChar ;
	    		currentChar = this.nextChar( ) ;
				// The first character after the dash is always taken; more follow only while their
				// code lies in 97 to 122.
				if ( currentChar < 97 || currentChar > 122 ) break ;
				
			}

			String operator = new String( this.buffer, 0, offset ) ;
			
			tokenValue = OperatorTable.operatorPriorities.get( operator ) ;
			
			if ( tokenValue != null ) tokenType = ((Integer)tokenValue).intValue() ;
			else
			{
				// Trace for "-5": the buffer holds "5", which is not a key, so position returns to
				// just after the dash and currentChar becomes '5' again for the next call.
				tokenType = SUBOP ;
				this.position = rewindPosition ;
				currentChar = this.nextChar( ) ;
			}
			
		}
		else if ( '0' <= currentChar && currentChar <= '9' ) // 数字
		{
			offset = 0 ; 
			boolean isHex = false ;
			
			if ( currentChar == '0' ) // 可能为十六进制
			{
				// Trace for "0x1F": peeking shows 'x', two reads skip "0x", the loop gathers "1F"
				// and base 16 parsing gives 31.
				int next = this.peekChar( 1 ) ;
				if ( next == 'x' || next == 'X' ) 
				{
					isHex = true ; //如果是十六进制
					currentChar = this.nextChar( ) ;
					currentChar = this.nextChar( ) ;
				}
				else
				{
				    isHex = false ;
				}
			}
			
	    	do
	    	{
	    		this.buffer[ offset++ ] = (char)currentChar ;
	    		currentChar = this.nextChar( ) ;
	    	}
	    	// A '.' is gathered with the digits so that "1.5" is read whole and then refused with
	    	// code 1.
	    	while ( ( '0' <= currentChar && currentChar <= '9' ) || currentChar == '.' 
	    			|| isHex && ( 'a' <= currentChar && currentChar <= 'f' ) 
	    			|| isHex && ( 'A' <= currentChar && currentChar <= 'F' )	) ;
	    	
	    	String number = new String( this.buffer, 0, offset ) ;
	    	
	    	if ( number.indexOf('.') >= 0 ) 
	    	{
				// 未实现部分
				tokenType = NUM ;
						
				throw new ExprException( (byte) 1, "不支持浮点类型" + number ) ;
	    	}
			
	    	tokenType = NUM ;
			// Values outside the int range make parseInt throw NumberFormatException rather than
			// ExprException.
			tokenValue = new Integer( Integer.parseInt( number, (isHex?16:10) ) ) ;
		}
		else // 运算、比较、分隔符
		{
			if ( currentChar == '+' ) tokenType = ADDOP ;
			else if ( currentChar == '-' ) tokenType = SUBOP ;
			else if ( currentChar == '*' ) tokenType = MULOP ;
			else if ( currentChar == '/' ) tokenType = DIVOP ;
			else if ( currentChar == '%' ) tokenType = MODOP ;
				
			else if ( currentChar == '>' )
			{
				// The second character is only peeked and consumed on a match; the shared nextChar
				// at the end then moves past the operator, e.g. ">=" gives GE and "> 3" gives GT.
				currentChar = this.peekChar( 1 ) ;
				if ( currentChar == '=' ) 
				{
					this.nextChar( ) ;
					tokenType = GE ;
				}
				else tokenType = GT ;
			}
			else if ( currentChar == '<' )
			{
				currentChar = this.peekChar( 1 ) ;
				if ( currentChar == '=' ) 
				{
					this.nextChar( ) ;
					tokenType = LE ;
				}
				else tokenType = LT ;
			}
			else if ( currentChar == '=' )
			{
				currentChar = this.peekChar( 1 ) ;
				if ( currentChar == '=' ) 
				{
					this.nextChar( ) ;
					tokenType = EQ ;
				}
				else tokenType = ASSIGN ;
			}
			else if ( currentChar == '!' )
			{
				currentChar = this.peekChar( 1 ) ;
				if ( currentChar == '=' ) 
				{
					this.nextChar( ) ;
					tokenType = NOT2 ;
				}
				else tokenType = NOT ;
			}
			else if ( currentChar == '|' && this.peekChar( 1 ) == '|' )
			{
				// A lone '|' or '&' fails both tests and is returned as its own character code.
				this.nextChar( ) ;
				tokenType = OR ;
			}
			else if ( currentChar == '&' && this.peekChar( 1 ) == '&' )
			{
				this.nextChar( ) ;
				tokenType = AND ;
			}
			
			else tokenType = currentChar ;
			
			currentChar = this.nextChar( ) ;
		}
			
        return tokenType ;    
    }
}
