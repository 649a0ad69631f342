/*
 * Runs the client with no server listening and checks every 50 ms, for up to 10 seconds, until its
 * shell is visible and its page shows the connection-failure notice.
 */
package client;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/** Starts the client with nothing listening on the chat port, in a JVM of its own. */
public class NoServerTest {

	@Test
	public void noServer() throws Exception {
		System.setProperty("chat.host", "127.0.0.1");
		Thread client = new Thread(() -> ChatClient.main(new String[0]));
		client.setDaemon(true);
		client.start();
		// Read through the static field so that polling sees null until the shell exists.
		Field instance = ChatClientShell.class.getDeclaredField("_instance");
		instance.setAccessible(true);
		String[] page = {""};
		for (int i = 0; i < 200 && !page[0].contains("서버와 연결하는데 문제가 생겼습니다."); i++) {
			Thread.sleep(50);
			ChatClientShell css = (ChatClientShell) instance.get(null);
			Shell shell = css == null ? null : css.getShell();
			if (shell != null) {
				shell.getDisplay().syncExec(() -> page[0] = shell.isVisible() + (String) css.getBrowser().evaluate("return document.body.innerHTML;"));
			}
		}
		// The visibility flag is prepended to the page, so one string reports both and is printed
		// if the check fails.
		assertTrue(page[0], page[0].startsWith("true") && page[0].contains("서버와 연결하는데 문제가 생겼습니다."));
	}
}
