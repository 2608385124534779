/*
 * Sends a text message on its own thread to each number in a comma-separated list. The list comes
 * from args[0] and the body from args[1], both expanded and unescaped. The optional args[3] text
 * is shown in the app dialog while sending and hidden afterwards. The variable named by args[2] is
 * set to "1" after the loop, or to "0" when a send fails or an expression fails outside the
 * per-number step.
 */
package app.ui;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import app.collections.AttributeUtil;
import app.expr.ExprException;

final class SmsThread extends Thread {
	private final TagElement element;

	SmsThread(TagElement element) {
		this.element = element;
	}
	
	public final void run() {
		try {
			// Numbers and text are required and the element must belong to a page; otherwise the
			// thread ends without touching the dialog or the result variable.
			if (element.args[0] == null || element.args[1] == null || element.getPage() == null) {
				return;
			}
			if (element.args[3] != null) {
				// args[3] is a message shown in the dialog while sending. The dialog is closed
				// when sending finishes, a send fails or an expression fails.
				App.instance.dialog.showMessage(element.args[3], 4096, null);
			}
			String mobiles = TagElement.unescape(element.expandTextWithDefault(element.args[0]));
			
			String numbers[] = AttributeUtil.split(mobiles, ',', 3);
			for (int i = 0; i < numbers.length; i++) {
				String url = "sms://" + numbers[i].trim();
				MessageConnection messageConnection = null;
				try {
					messageConnection = (MessageConnection) Connector.open(url);
					TextMessage message = (TextMessage) messageConnection.newMessage(MessageConnection.TEXT_MESSAGE);
					// The body is expanded again for each recipient, so it reflects variable
					// values at the moment each message is sent.
					String text = TagElement.unescape(element.expandTextWithDefault(element.args[1]));
					message.setPayloadText(text);
					messageConnection.send(message);
					messageConnection.close();
				} catch (ExprException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
					if (element.args[2] != null) {
						element.setVariable(element.args[2], "0");
					}
					if (element.args[3] != null) {
						App.instance.dialog.showing = false;
					}
					return;
				} finally {
					if (messageConnection != null) {
						try {
							messageConnection.close();
						} catch (IOException e) {
							e.printStackTrace();
						}					
					}
				}
			}
			if (element.args[2] != null) {
				element.setVariable(element.args[2], "1");
			}
			if (element.args[3] != null) {
				App.instance.dialog.showing = false;
			}
		} catch (ExprException e) {
			e.printStackTrace();
			if (element.args[3] != null) {
				App.instance.dialog.showing = false;
			}
			try {
				if (element.args[2] != null) {
					element.setVariable(element.args[2], "0");
				}
			} catch (ExprException e2) {
				e2.printStackTrace();
			}
		} 
	}
}
