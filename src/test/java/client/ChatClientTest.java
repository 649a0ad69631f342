/*
 * Drives the client from the server's side: a loopback ServerSocket on port 2010 accepts the
 * connection that ChatClient.main opens. Each test writes packets with send and checks either what
 * the client writes back, using read, or what its widgets show. A packet is a 4-letter head, then
 * the body's EUC-KR byte length as 4 digits, then the body, whose fields are split by ℓ. Every
 * test shares one client, socket and SWT display, so state carries over. SWT widgets are touched
 * only through ui on the display thread, AWT ones through EventQueue.invokeAndWait, and private
 * fields are read by reflection.
 */
package client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import client.omok.OmokBoard;
import client.omok.OmokClient;

import java.awt.EventQueue;
import java.awt.Robot;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Callable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Plays the chat server on a loopback socket against the client that ChatClient.main starts. */
public class ChatClientTest {
	/**
	 * Encodes and decodes every head and body, so body lengths are counted in EUC-KR bytes, not in
	 * chars.
	 */
	private static final Charset EUC_KR = Charset.forName("EUC-KR");
	private static Socket socket;
	private static DataInputStream in;
	private static Display display;
	/**
	 * Bounds of the chat shell, taken at start-up; answer aims its clicks from them.
	 */
	private static Rectangle chat;
	/**
	 * The first packet the client sent, expected to be its version; conn holds the second.
	 */
	private static String[] version;
	private static String[] conn;

	@BeforeClass
	public static void startClient() throws Exception {
		// Bound before the client thread starts, so the client's connect finds a listener; it is
		// closed after one accept.
		ServerSocket server = new ServerSocket(2010, 1, InetAddress.getLoopbackAddress());
		System.setProperty("chat.host", "127.0.0.1");
		Thread client = new Thread(() -> ChatClient.main(new String[0]));
		client.setDaemon(true);
		client.start();
		socket = server.accept();
		server.close();
		// Makes a read that gets no packet fail after 10 seconds instead of blocking the run.
		socket.setSoTimeout(10000);
		in = new DataInputStream(socket.getInputStream());
		// Handshake order: the client sends its version, waits for OK00, and only then sends CONN.
		version = read();
		send("OK00", "");
		conn = read();
		display = css().getShell().getDisplay();
		chat = ui(() -> css().getShell().getBounds());
	}

	/**
	 * Every test shares one board, so a game left running would change what the next test sees.
	 */
	@After
	public void endGame() throws Exception {
		if (board().isRunning()) {
			EventQueue.invokeAndWait(board()::stopGame);
		}
	}

	@Test
	public void startAndHandshake() throws Exception {
		assertArrayEquals(new String[] {"VERS", "1.5"}, version);
		assertArrayEquals(new String[] {"CONN", ""}, conn);
		waitFor(() -> ui(() -> css().getShell().isVisible()));
		assertEquals("채팅 클라이언트", ui(() -> css().getShell().getText()));
	}

	@Test
	public void playerInfo() throws Exception {
		send("INFO", "나그네ℓ7ℓ50ℓ20ℓ100ℓ60");
		// The client applies INFO on its own time, so the test polls until the MP bar has its new
		// width before asserting the rest.
		waitFor(() -> ui(() -> label("mpbarLabel").getBounds().width == 35));
		// Both widths are a truncated share of 106 pixels: HP 50 of 100 gives 53, and MP 20 of 60
		// gives 35.33, so 35.
		assertEquals(53, (int) ui(() -> label("hpbarLabel").getBounds().width));
		assertEquals("나그네 7 50 20 100 60", ui(() -> label("nickNameLabel").getText() + " " + label("lavelLabel").getText() + " "
				+ label("hpValue").getText() + " " + label("mpValue").getText() + " " + label("hpMaxValue").getText() + " " + label("mpMaxValue").getText()));
	}

	@Test
	public void sendChat() throws Exception {
		Text input = ui(() -> {
			for (Control c : css().getShell().getChildren()) {
				if (c instanceof Text) {
					return (Text) c;
				}
			}
			return null;
		});
		// The trailing line delimiter does not appear in the sent text.
		enter(input, "안녕 hello" + Text.DELIMITER);
		assertArrayEquals(new String[] {"CHAT", "돋음체ℓ9ptℓRGB(0, 0, 0)ℓ안녕 hello"}, read());
		// A line that is only a delimiter sends nothing; the next read getting the 색 packet shows
		// it.
		enter(input, Text.DELIMITER);
		ui(() -> {
			((Combo) field(css(), "combo")).select(2);
			((Combo) field(css(), "fontSizeCombo")).select(3);
			((org.eclipse.swt.widgets.ColorDialog) field(css(), "colorDialog")).setRGB(new RGB(255, 0, 128));
			return null;
		});
		enter(input, "색");
		// The colour goes out without spaces, unlike the default RGB(0, 0, 0) in the first packet.
		assertArrayEquals(new String[] {"CHAT", "궁서체ℓ12ptℓRGB(255,0,128)ℓ색"}, read());
		assertEquals("", ui(input::getText));
		enter(input, "ก");
		// The Thai letter has no EUC-KR code, so encoding turns it into ?.
		assertArrayEquals(new String[] {"CHAT", "궁서체ℓ12ptℓRGB(255,0,128)ℓ?"}, read());
	}

	@Test
	public void receiveChat() throws Exception {
		send("CHAT", "bobℓ궁서체ℓ12ptℓRGB(0,0,255)ℓ파란 글", "WHPE", "bobℓ귓말", "SYST", "공지");
		waitFor(() -> page().contains("공지"));
		assertTrue(page().contains("font-family: 궁서체; font-size: 12pt; color: RGB(0,0,255)\">bob\t&gt;\t파란 글</span>"));
		assertTrue(page().contains("bob --&gt; \t\t귓말</span>"));
		send("CHAT", "bobℓ궁서체ℓ12ptℓRGB(0,0,0)ℓsay \"hi\" <b>x</b> C:\\temp");
		// Angle brackets reach the page escaped, while quotes and the backslash stay as sent.
		waitFor(() -> page().contains("bob\t&gt;\tsay \"hi\" &lt;b&gt;x&lt;/b&gt; C:\\temp"));
		// after an empty body, a head and a body cut across reads, and a body longer than 1024 bytes
		String longText = String.join("", java.util.Collections.nCopies(600, "긴"));
		// The first packet is SYST0000, 8 bytes. The 11-byte write ends three bytes into the next
		// head, and bytes 11 to 18 finish that head and add three bytes of its body, so the client
		// must join reads. The 600 two-byte syllables make a 1200-byte body.
		byte[] bytes = packets("SYST", "", "SYST", "나뉜 줄", "CHAT", "bobℓ궁서체ℓ12ptℓRGB(0,0,0)ℓ" + longText, "SYST", "끝");
		OutputStream out = socket.getOutputStream();
		out.write(bytes, 0, 11);
		// The pause lets the client receive the partial bytes on their own before more arrive.
		Thread.sleep(200);
		out.write(bytes, 11, 8);
		Thread.sleep(200);
		out.write(bytes, 19, bytes.length - 19);
		waitFor(() -> page().contains("끝"));
		assertTrue(page().contains("나뉜 줄") && page().contains(longText));
	}

	@Test
	public void userList() throws Exception {
		send("ADDU", "가", "ADDU", "나");
		waitFor(() -> users().contains("나"));
		assertTrue(users().contains("가"));
		// USER and DELU are checked both in the list and by the notice each posts on the page.
		send("USER", "다");
		waitFor(() -> page().contains("다님이 입장하셨습니다"));
		assertTrue(users().contains("다"));
		send("DELU", "다");
		waitFor(() -> page().contains("다님이 퇴장하셨습니다"));
		assertFalse(users().contains("다"));
		// The EDIT body holds the old and new names split by a slash; here 가 becomes 라.
		send("EDIT", "가/라");
		waitFor(() -> users().contains("라"));
		assertFalse(users().contains("가"));
	}

	@Test
	public void clear() throws Exception {
		send("SYST", "지울 줄");
		waitFor(() -> page().contains("지울 줄"));
		send("CLEA", "");
		// Once the cleared notice is shown, the earlier line must be gone.
		waitFor(() -> page().contains("청소되었습니다."));
		assertFalse(page().contains("지울 줄"));
	}

	@Test
	public void gameInvitation() throws Exception {
		// GAME bobℓ나 is an invitation. The GAOK reply starts with 0 when accepted and 1 when
		// refused, followed by the same two names.
		send("GAME", "bobℓ나");
		answer(true);
		assertArrayEquals(new String[] {"GAOK", "0ℓbobℓ나"}, read());
		waitFor(oc()::isVisible);
		assertEquals("나", oc().getTitle());
		assertEquals("bob", board().getYou());
		assertTrue(log().endsWith("게임 시작... 두세요.\n"));
		assertTrue(enabled());
		// Ends the accepted game before the second invitation; the @After method would only do
		// this after the test.
		endGame();
		send("GAME", "bobℓ나");
		answer(false);
		assertArrayEquals(new String[] {"GAOK", "1ℓbobℓ나"}, read());
		waitFor(() -> page().contains("대국신청을 거절 하였습니다."));
		assertFalse(board().isRunning());
	}

	@Test
	public void invitationAccepted() throws Exception {
		startAsWhite();
		assertEquals("나", oc().getTitle());
		assertEquals("bob", board().getYou());
		assertTrue(log().endsWith("게임 시작... 기다리세요.\n"));
		assertFalse(enabled());
	}

	@Test
	public void playStone() throws Exception {
		startAsWhite();
		// Clicked before Black's move, while the board is disabled; the later read getting 5,6
		// shows that this click sent nothing.
		click(5, 5);
		send("STON", "4ℓ3ℓ1");
		waitFor(() -> map()[4][3] == OmokBoard.BLACK && enabled());
		assertTrue(log().endsWith("상대가 두었습니다. 두세요.\n"));
		click(5, 6);
		// The outgoing STON leads with the opponent's name, which the incoming one lacks.
		assertArrayEquals(new String[] {"STON", "bobℓ5ℓ6ℓ-1"}, read());
		assertEquals(OmokBoard.WHITE, map()[5][6]);
		assertFalse(enabled());
	}

	@Test
	public void boardRange() throws Exception {
		startAsWhite();
		// Row 20 and column 0 lie off the board and are dropped, so only the stone at 1,1 lands.
		send("STON", "20ℓ3ℓ1", "STON", "3ℓ0ℓ1", "STON", "1ℓ1ℓ1");
		waitFor(() -> map()[1][1] == OmokBoard.BLACK && enabled());
		assertEquals(0, map()[20][3] + map()[3][0]);
		// None of these three clicks sends anything: 0 and 20 are off the board and 1,1 is taken.
		// So the first packet read is 19,19.
		click(0, 5);
		click(20, 5);
		click(1, 1);
		click(19, 19);
		assertArrayEquals(new String[] {"STON", "bobℓ19ℓ19ℓ-1"}, read());
	}

	@Test
	public void gameChat() throws Exception {
		startAsWhite();
		TextField box = (TextField) field(oc(), "sendBox");
		// An empty line sends nothing; the read below gets the long line first.
		type(box, "");
		// The 45 characters go out cut to their first 30.
		type(box, "123456789012345678901234567890abcdefghijklmno");
		assertArrayEquals(new String[] {"GACH", "나ℓbobℓ123456789012345678901234567890"}, read());
		assertTrue(log().endsWith("나 > 123456789012345678901234567890\n"));
		send("GACH", "bobℓ잘 부탁해", "CHAT", "bobℓ궁서체ℓ12ptℓRGB(0,0,0)ℓ게임 중 채팅", "SYST", "게임 공지");
		waitFor(() -> log().endsWith("게임 공지\n"));
		assertTrue(log().contains("bob > 잘 부탁해\nbob > 게임 중 채팅\n"));
		// During a game, the opponent's CHAT goes to the game log and not to the chat page.
		assertFalse(page().contains("게임 중 채팅"));
	}

	@Test
	public void gameEnd() throws Exception {
		startAsWhite();
		// WINN 0 is a loss and WINN 1 a win; after the loss the board is cleared and hidden.
		send("STON", "4ℓ4ℓ1", "WINN", "0");
		waitFor(() -> page().contains("졌습니다."));
		waitFor(() -> !oc().isVisible());
		assertEquals(0, map()[4][4]);
		startAsWhite();
		send("WINN", "1");
		waitFor(() -> page().contains("이겼습니다.") && !board().isRunning());
		startAsWhite();
		// A window-closing event on the game window also stops the game.
		EventQueue.invokeAndWait(() -> oc().dispatchEvent(new WindowEvent(oc(), WindowEvent.WINDOW_CLOSING)));
		assertFalse(board().isRunning());
		assertFalse(oc().isVisible());
	}

	@Test
	public void update() throws Exception {
		byte[] bytes = new byte[3000];
		new Random(1).nextBytes(bytes);
		// The fixed seed gives the same 3000 bytes on every run; the client must save them
		// unchanged as update/ChatClient.exe.
		Path file = Files.write(Paths.get("target/update-test.bin"), bytes);
		Path exe = Paths.get("update/ChatClient.exe");
		try {
			send("UPDA", file.toUri() + "ℓ3000");
			waitFor(() -> Files.exists(exe) && Arrays.equals(bytes, Files.readAllBytes(exe)));
			// 3000 bytes is 2.93 KB, shown truncated as 2.
			waitFor(() -> "2 KB / 2 KB".equals(UpdateProgressBar.jl.getText()));
			// a download short of its size is not started; the file is runnable, so starting it would end this JVM
			Files.delete(exe);
			Files.write(exe, new byte[0]).toFile().setExecutable(true);
			// The served script is 10 bytes against a declared 3000. The SYST sent after it shows
			// that the client still reads packets.
			send("UPDA", Files.write(Paths.get("target/update-short.sh"), "#!/bin/sh\n".getBytes()).toUri() + "ℓ3000", "SYST", "업데이트 뒤");
			waitFor(() -> page().contains("업데이트 뒤"));
		} finally {
			Files.deleteIfExists(exe);
		}
	}

	@Test
	public void fileSizeWords() {
		UpdateProgressBar upb = new UpdateProgressBar();
		assertEquals("1023 BYTE", upb.getFilesize(1023));
		assertEquals("1 KB", upb.getFilesize(1024));
		// Sizes under 1024 are shown in bytes, then in whole KB, then in MB, each truncated:
		// 1048575 bytes is 1023.999 KB, shown as 1023 KB.
		assertEquals("1023 KB", upb.getFilesize(1024 * 1024 - 1));
		assertEquals("5 MB", upb.getFilesize(5 * 1024 * 1024));
	}

	private static void startAsWhite() throws Exception {
		// Tells the client that bob accepted its invitation; this side then waits while the
		// opponent moves first.
		send("GAOK", "0ℓ나ℓbob");
		waitFor(() -> oc().isVisible() && board().isRunning());
	}

	/**
	 * Answers the invitation's Yes/No box once it is open: No by the Enter key (No has the focus),
	 * Yes by clicks right of its centre, which is the chat window's, down to its row of buttons.
	 * The UI thread is in the box meanwhile, so the robot does it, not Display.post.
	 */
	private static void answer(boolean yes) throws Exception {
		// The display's modalDialog field is set once the question box is open, so the robot does
		// not act before that.
		waitFor(() -> field(display, "modalDialog") != null);
		Robot robot = new Robot();
		if (!yes) {
			robot.keyPress(KeyEvent.VK_ENTER);
			robot.keyRelease(KeyEvent.VK_ENTER);
			return;
		}
		// Steps down 5 pixels at a time. It stops when the client's GAOK starts arriving, which
		// shows Yes was hit, or when it passes the window's bottom.
		for (int y = chat.y + chat.height / 2; in.available() == 0 && y < chat.y + chat.height; y += 5) {
			robot.mouseMove(chat.x + chat.width / 2 + 20, y);
			robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
			robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
			Thread.sleep(50);
		}
	}

	private static void enter(Text input, String text) {
		ui(() -> {
			input.setText(text);
			Event e = new Event();
			e.keyCode = SWT.CR;
			// A KeyUp with CR stands for pressing Enter, which is what sends the line.
			input.notifyListeners(SWT.KeyUp, e);
			return null;
		});
	}

	private static void type(TextField box, String text) throws Exception {
		EventQueue.invokeAndWait(() -> {
			box.setText(text);
			// An ActionEvent is what an AWT TextField fires on Enter.
			box.dispatchEvent(new ActionEvent(box, ActionEvent.ACTION_PERFORMED, text));
		});
	}

	private static void click(int x, int y) throws Exception {
		// Cell (x, y) is pressed at pixel x*27, y*27, so click(5, 6) presses (135, 162).
		EventQueue.invokeAndWait(() -> board().dispatchEvent(new MouseEvent(board(), MouseEvent.MOUSE_PRESSED, 0, 0, x * 27, y * 27, 1, false)));
	}

	private static ChatClientShell css() {
		return ChatClientShell.getInstance();
	}

	private static OmokClient oc() {
		return OmokClient.getInstance();
	}

	private static OmokBoard board() {
		return OmokBoard.getInstance();
	}

	private static boolean enabled() throws Exception {
		return (boolean) field(board(), "enable");
	}

	private static int[][] map() throws Exception {
		return (int[][]) field(board(), "map");
	}

	private static String log() throws Exception {
		return ((TextArea) field(oc(), "msgView")).getText();
	}

	private static Label label(String name) throws Exception {
		return (Label) field(css(), name);
	}

	private static java.util.List<String> users() throws Exception {
		return ui(() -> Arrays.asList(((List) field(css(), "userList")).getItems()));
	}

	private static String page() {
		return ui(() -> (String) css().getBrowser().evaluate("return document.body ? document.body.innerHTML : '';"));
	}

	private static Object field(Object o, String name) throws Exception {
		// getDeclaredField sees only fields declared by the object's own class, not inherited
		// ones.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@SuppressWarnings("unchecked")
	private static <T> T ui(Callable<T> c) {
		// The one-slot array carries the result out of the Runnable; syncExec runs it on the
		// display thread and returns only after it has run.
		Object[] result = new Object[1];
		display.syncExec(() -> {
			try {
				result[0] = c.call();
			} catch (Exception e) {
				// Checked exceptions are wrapped because a Runnable cannot throw them.
				throw new RuntimeException(e);
			}
		});
		return (T) result[0];
	}

	private static void waitFor(Callable<Boolean> c) throws Exception {
		// Polls every 50 ms and fails once 10 seconds pass without the condition holding.
		for (long end = System.currentTimeMillis() + 10000; !c.call(); Thread.sleep(50)) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
		}
	}

	/** Sends head/body pairs in one write, so the client reads them at once. */
	private static void send(String... packets) throws IOException {
		OutputStream out = socket.getOutputStream();
		out.write(packets(packets));
		out.flush();
	}

	private static byte[] packets(String... packets) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < packets.length; i += 2) {
			// Each head is followed by its body's length in EUC-KR bytes, zero-padded: SYST with
			// the body 끝 becomes SYST0002끝.
			sb.append(packets[i]).append(String.format("%04d", packets[i + 1].getBytes(EUC_KR).length)).append(packets[i + 1]);
		}
		return sb.toString().getBytes(EUC_KR);
	}

	private static String[] read() throws IOException {
		byte[] head = new byte[8];
		in.readFully(head);
		String text = new String(head, EUC_KR);
		// Characters 4 to 7 of the head give the body length; CONN0000 gives an empty body.
		byte[] body = new byte[Integer.parseInt(text.substring(4))];
		in.readFully(body);
		return new String[] {text.substring(0, 4), new String(body, EUC_KR)};
	}
}
