/*
 * Holds an error code and detail text for failures in lexing, parsing and evaluating expressions.
 * Building one with the two-argument constructor and a non-negative code also builds a report and
 * queues it as a post request, so constructing it has side effects.
 */
package app.expr;

import app.collections.AttributeUtil;
import app.net.PageLoader;
import app.net.Request;
import app.ui.App;
import app.ui.TagElement;

/**
* 表达式解析与计算异常
* 错误码非负时, 会把错误提交给服务器
*/

public final class ExprException extends Exception 
{ 
	public byte errorCode = 0 ;
	public String detail = null ;
	
	public ExprException( String message ) { super( message ) ; }
	
	public ExprException( byte errorCode, String detail ) 
	{  
		// The message is the code followed directly by the detail, e.g. code 3 with detail "x"
		// gives "3x".
		super( errorCode + detail ) ; 
		this.errorCode = errorCode ;
		this.detail = detail ;
		
		// 自动向服务器提交客户端异常
		if ( errorCode >= 0 ) 
		{
			// 将错误反馈给服务器
			TagElement root = new TagElement( 34, 0 ) ;
			TagElement error = new TagElement( 27, 3 ) ;
			error.args[0] = String.valueOf( errorCode ) ;
			error.args[1] = String.valueOf( detail ) ;
			root.addChild( error ) ;
			
			String url = "/PayServer/getStateServlet" ;
			// With no resolved URL the app exits to home and nothing is queued; the exception
			// object still completes normally.
			if ( ( url = TagElement.resolveUrl(url) ) == null ) 
			{
				App.getInstance().exitToHome() ;
				return ;
			}
			Request request = new Request( url, "post", false, (byte) 4 ) ;
			try {
				root.fillServiceRequest( request, AttributeUtil.statusError, "错误代码:"+errorCode+"; 错误备注:"+detail ) ;	
				PageLoader.instance.enqueue( request, null ) ;
			}
			catch ( ExprException e ) 
			{ 
				e.printStackTrace() ;  
			}
			AttributeUtil.lastValue = String.valueOf( AttributeUtil.counter ) ;
		}
	}

}
