/*
 * Accepts the client's connection and opens an omok game with a GAOK packet so that AWT runs too.
 * It then closes the socket and waits for the disconnect notice on the page. Finally it closes the
 * chat shell and requires the client thread to finish, leaving no non-daemon thread running.
 */
package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import client.omok.OmokClient;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/** Starts the client against a server that closes the connection, in a JVM of its own. */
public class ServerClosedTest {

	@Test
	public void serverClosesThenWindowCloses() throws Exception {
		ServerSocket server = new ServerSocket(2010, 1, InetAddress.getLoopbackAddress());
		System.setProperty("chat.host", "127.0.0.1");
		Thread client = new Thread(() -> ChatClient.main(new String[0]));
		// Not a daemon, unlike the client threads in the other tests, so the check below counts
		// it.
		client.start();
		Socket socket = server.accept();
		server.close();
		// the board opens, so AWT runs too
		socket.getOutputStream().write("GAOK00100ℓ나ℓbob".getBytes(Charset.forName("EUC-KR")));
		for (int i = 0; i < 200 && !OmokClient.getInstance().isVisible(); i++) {
			Thread.sleep(50);
		}
		socket.close();
		Shell shell = ChatClientShell.getInstance().getShell();
		String[] page = {""};
		for (int i = 0; i < 200 && !page[0].contains("서버와 연결이 끊켰습니다."); i++) {
			Thread.sleep(50);
			shell.getDisplay().syncExec(() -> page[0] = (String) ChatClientShell.getInstance().getBrowser().evaluate("return document.body.innerHTML;"));
		}
		if (!page[0].contains("서버와 연결이 끊켰습니다.")) {
			fail(page[0]);
		}
		shell.getDisplay().syncExec(shell::close);
		client.join(10000);
		List<Thread> left = new ArrayList<>();
		// Polls for up to 10 seconds; i == 0 forces one scan even though the list starts empty.
		for (int i = 0; i < 200 && (i == 0 || !left.isEmpty()); i++) {
			Thread.sleep(50);
			left.clear();
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (!t.isDaemon() && t != Thread.currentThread()) {
					left.add(t);
				}
			}
		}
		assertEquals("[]", left.toString());
	}
}
