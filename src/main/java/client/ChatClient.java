/*
 * Runs a desktop chat client that connects to a fixed chat server and exchanges framed text
 * packets, each an 8-byte header (a 4-character command plus a 4-digit body length) followed by an
 * EUC-KR body. startChatClient opens a non-blocking channel, starts a daemon reader thread, sends
 * the client version and then shows the UI shell. The reader thread feeds bytes into read, which
 * splits the stream into packets across partial reads and passes each one to packProcess.
 * packProcess dispatches on the command to update the chat view, the user list, the player stats,
 * the omok board or a self-update download. sendPackets builds outgoing packets in the same
 * format.
 */
package client;

import client.audio.PlayWav;
import client.omok.OmokBoard;
import client.omok.OmokClient;

import java.io.EOFException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.text.DecimalFormat;
import java.util.Iterator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;

public class ChatClient {
	private static ChatClient _instance = null;
	private Display _display = null;
	private ChatClientShell _css = null;
	
	/**
	 * The host can be overridden with the chat.host system property; the port is fixed.
	 */
	private static final String _host = System.getProperty("chat.host", "203.0.113.15");
	private static final int _port = 2010;	
	private static final String version = "1.5";
	
	private Selector selector = null;
	private SocketChannel sc = null;
	
	/**
	 * Sized for one 8-byte header plus the largest body a 4-digit length can announce (9999
	 * bytes), so a complete packet always fits.
	 */
	private ByteBuffer _buffer = ByteBuffer.allocateDirect(8 + 9999);
	private ByteBuffer _sndBuffer = ByteBuffer.allocateDirect(1024);
	
	/**
	 * Both directions use EUC-KR, and the length field counts EUC-KR bytes, not characters.
	 */
	private Charset _charSet = Charset.forName("EUC-KR");
	private CharsetEncoder encoder = _charSet.newEncoder().onUnmappableCharacter(CodingErrorAction.REPLACE);
	private CharsetDecoder decoder = _charSet.newDecoder();
	
	/**
	 * Creates the shared instance on the first call and returns the same one afterwards.
	 */
	public static ChatClient getInstance() {
		if(_instance == null) {
			synchronized(ChatClient.class) {
				_instance = new ChatClient();
			}
		}
		return _instance;
	}
	
	/**
	 * If the connection fails, the shell is still opened with an error message and the method
	 * returns without starting the reader or the omok client.
	 */
	public void startChatClient() {
		try {
			selector = Selector.open();
			sc = SocketChannel.open(new InetSocketAddress(_host, _port));
			sc.configureBlocking(false);
			sc.register(selector, SelectionKey.OP_READ );
		} catch (IOException e) {
			_display = new Display();
			_css = ChatClientShell.getInstance();
			_css.startChatClientShell(_display, sc);
			_css.setBrowserMultiText("서버와 연결하는데 문제가 생겼습니다.");
			_css.show();
			_display.dispose();
			return;
		}
		
		_display = new Display();	
		_css = ChatClientShell.getInstance();
		_css.startChatClientShell(_display, sc);
		startReader();
				
		oc = OmokClient.getInstance();
		oc.startOmokClient();
		
		sendPackets(sc, "VERS", version);
		
		_css.show();
		// Runs once _css.show() has returned.
		oc.dispose();
	}
	
	/**
	 * Daemon thread, so it does not keep the JVM alive after the UI exits; any exception ends the
	 * loop and the thread.
	 */
	private void startReader() {
		Thread readerThread = new Thread() {
			public void run() {
				try {
					while(true) {
					    selector.select();

					    Iterator<SelectionKey> iterator = selector.selectedKeys().iterator();
					    while(iterator.hasNext() ) {
					        SelectionKey key = iterator.next();
					        
					        if(key.isReadable()) {
					        	read(key);
					        }

					        // The selector never clears its selected-key set itself; without this
					        // removal the same key would be handled again on every pass.
					        iterator.remove();
					    }
					}
				} catch (Exception e) {
					System.out.println(e);
				}
			}
		};
		
		readerThread.setDaemon(true);
		readerThread.start();
	}

	/**
	 * Parser state kept across read calls, because a header or body can arrive split over several
	 * reads: isHead says whether the next 8 bytes are a header, and _head/_bodyLen hold the
	 * pending packet's command and length.
	 */
	boolean isHead = true; 
    int _bodyLen = 0;
    String _head = null;
    String _body = null;
    byte[] _bytes = null;
    int len = 0;
    

    OmokClient oc = null;
										
	/**
	 * Appends new bytes to _buffer, flips it, consumes every complete header or body, then
	 * compacts so leftover bytes stay for the next call. Example: reading "CHAT0005" plus 3 body
	 * bytes handles the header, sets isHead false, stops because 3 < 5, and keeps those 3 bytes.
	 */
	private void read(SelectionKey key) {
		SocketChannel channel = (SocketChannel) key.channel();
		
		try {
			len = channel.read(_buffer);
			if(len == -1) {
				throw new EOFException();
			}
			
			_buffer.flip();
			
			// Loops while enough bytes remain for the current stage: 8 for a header, _bodyLen for
			// a body.
			while(_buffer.remaining() >= (isHead ? 8 : _bodyLen)) {
				if(isHead) {
					_bytes = new byte[8];
					_buffer.get(_bytes);
					String headText = new String(_bytes,"euc-kr");
					
					_head = headText.substring(0, 4);
					try {
						// A non-numeric length field is treated as 0, so the packet is dispatched
						// with an empty body.
						_bodyLen = Integer.parseInt(headText.substring(4, 8));
					} catch (Exception e) {
						_bodyLen = 0;
					}
					
					if(_bodyLen == 0) {
						packProcess(channel, _head,"");
					} 
					else {
						isHead = false;
					}
					
				}
				else {
					_bytes = new byte[_bodyLen];
					_buffer.get(_bytes);
					
					packProcess(channel, _head,new String(_bytes, "euc-kr") );
					isHead = true;
				}
			}
			
		} catch (IOException e) {
			try {
				channel.close();
			} catch (IOException e1) {	
			}
			// On end of stream or a read error, the channel is closed and a disconnect notice is
			// shown; the compact below still runs.
			_css.setBrowserMultiText("서버와 연결이 끊켰습니다.");
		} catch (BufferUnderflowException bufferUnderException) {
		}
		_buffer.compact();
	}
	
	private void clearBuffer(ByteBuffer byteBuffer) {
		if (byteBuffer != null) {
			byteBuffer.clear();
		}
	}
	
	// 사용자가 보낸 글이 HTML 태그로 해석되지 않도록 바꾼다.
	private String escapeHtml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;");
	}
	
	/**
	 * Called on the reader thread; only the CHAT and GAME branches hand work to the UI thread
	 * through syncExec. Bodies carrying several fields separate them with the ℓ character.
	 */
	public void packProcess(SocketChannel socket, String head,String body) {
		if(head.equals("UPDA")) {
			// Body is "download URL ℓ expected byte count"; the count sets the progress bar's
			// range.
			String[] parts = body.split("ℓ");
			
			UpdateProgressBar upb = new UpdateProgressBar();
			upb.startUpdateProgressBar(Integer.parseInt(parts[1]));
			
			URL url = null;
	        FileOutputStream fos = null;
	        boolean downloaded = false;

	        try {
	            // 받은 다운로드 주소로 URL객체 생성
	            url = new URL(parts[0]);
	        } catch (MalformedURLException e) {
	            System.out.println("잘못된 URL 형식입니다.");
	        }

	        try (InputStream is = url.openStream()) {
	            fos = new FileOutputStream( "update/ChatClient.exe");

	            byte[] buffer = new byte[1024];
	            int data = 0;
	            int totalLen = 0;

	            while ((data = is.read(buffer)) != -1) {
	            	totalLen += data;
	            	upb.setValueSize(totalLen);
	                fos.write(buffer, 0, data);
	            }
	            // The new executable is launched and the client exits only if the byte count
	            // matches the announced size.
	            downloaded = totalLen == Integer.parseInt(parts[1]);
	        } catch (Exception e) {
	            System.out.println(e);
	        }
	        finally {
	        	try {
	        		if(fos != null) {
	        			fos.close();
	        			if(downloaded) {
	        				Runtime.getRuntime().exec("update/ChatClient.exe");
	        				System.exit(0);
	        			}
	        		}
				} catch (Exception e) {
				}
	        }			
		}
		else if(head.equals("INFO")) {
			// Fields are nickname, level, HP, MP, max HP, max MP.
			String[] parts = body.split("ℓ");
			
			_css.setNickNameLabel(parts[0]);
			_css.setLavelLabel(parts[1]);
			_css.setHpValue(parts[2]);
			_css.setMpValue(parts[3]);
			_css.setHpMaxValue(parts[4]);
			_css.setMpMaxValue(parts[5]);
			// The bar value is current/max scaled to 105 and rounded, e.g. HP 50 of 100 gives
			// round(0.5 × 105) = 53.
			_css.setHpbarLabel((int) Math.round(((double)(Integer.parseInt(parts[2])) / Integer.parseInt(parts[4])) * 105) );
			_css.setMpbarLabel((int) Math.round(((double)(Integer.parseInt(parts[3])) / Integer.parseInt(parts[5])) * 105) );
		}
		else if(head.equals("OK00")) {
			sendPackets(sc,"CONN",""); 				
		}
		else if(head.equals("CHAT")) {
			_display.syncExec(new Runnable() {
	        	public void run() {
	        		System.out.println( _css.getShell().getBackgroundMode());
	        	}
	        });
			try {
				// Fields are nickname, font family, font size, colour, message; while an omok game
				// runs, only the nickname and message go to the game's message view.
				String[] parts = body.split("ℓ");
				if(OmokBoard.getInstance().isRunning()) {
					oc.setMsgViewText(parts[0] + " > " + parts[4]);
				}
				else
					_css.setBrowserMultiText("<span style='font-family: " + escapeHtml(parts[1]) + "; font-size: "+escapeHtml(parts[2])+"; color: "+escapeHtml(parts[3])+"'>" + escapeHtml(parts[0]) + "\t>\t" + escapeHtml(parts[4]) + "</span>");
			} catch (java.lang.ArrayIndexOutOfBoundsException e) {
				
			}
		}
		else if(head.equals("WHPE")) {
			try {
				String[] parts = body.split("ℓ");
				if(OmokBoard.getInstance().isRunning()) {
					oc.setMsgViewText(parts[0] + " > " + parts[1]);
				}
				else
					_css.setBrowserMultiText("<span style='font-family: 바탕체; font-size: 9pt; color: RGB(255, 0, 0);'>" + escapeHtml(parts[0]) + " --> \t\t" + escapeHtml(parts[1]) + "</span>");
			} catch (java.lang.ArrayIndexOutOfBoundsException e) {
				
			}
		}
		else if(head.equals("SYST")) {
			if(OmokBoard.getInstance().isRunning()) {
				oc.setMsgViewText(body);
			}
			else
				_css.setBrowserMultiText("<span style='color: RGB(255,0,0);font-size: 11pt'>" + body + "</span>");
		}
		else if(head.equals("ADDU")) {
			_css.addUser( body);
		}
		else if(head.equals("DELU")) {
			_css.setBrowserMultiText("<center style='font-size: 12pt; color: RGB(255,0,0);'>" + escapeHtml(body) + "님이 퇴장하셨습니다</center>");
			_css.removeUser(body);
			PlayWav.play("sound/방 퇴장.wav");
		}
		else if(head.equals("USER")) {
			_css.setBrowserMultiText("<center style='font-size: 12pt; color: RGB(255,0,0);'>" + escapeHtml(body) + "님이 입장하셨습니다</center>");
			_css.addUser(body);
			PlayWav.play("sound/방 입장.wav");
		}
		else if(head.equals("EDIT")) {
			try {
				// Body is "old name/new name"; the old entry is replaced with the new one.
				String[] parts = body.split("\\/");
				_css.removeUser(parts[0]);
				_css.addUser(parts[1]);
			} catch (java.lang.ArrayIndexOutOfBoundsException e) {
				
			}
		}
		else if( head.equals("CLEA")) {
			_css.browserClear();
			_css.setBrowserMultiText("청소되었습니다.");
		}
		else if(head.equals("GAME")) {
			// parts[0] is the challenger and parts[1] is this user's name; accepting replies GAOK
			// with 0 and plays BLACK, declining replies with 1.
			final String[] parts = body.split("\\ℓ");
			_display.syncExec(new Runnable() {
	        	public void run() {
	        		PlayWav.play("sound/high_대국신청.wav");
	        		// Runs on the UI thread through syncExec because it opens a modal dialog and
	        		// the omok window.
	        		if(MsgBox.show(_css.getShell(), SWT.ICON_WARNING | SWT.YES | SWT.NO , "대국신청",parts[0] + "께서 대국신청합니다. 수락 하시겠습니까?" ) == SWT.YES) {
	        			sendPackets(socket,"GAOK","0ℓ"+parts[0]+"ℓ"+parts[1]);
	        			oc.setTitleOmokClient(parts[1]);
	        			OmokBoard.getInstance().setMe(parts[1]);
						OmokBoard.getInstance().setYou(parts[0]);
						OmokBoard.getInstance().startGame("BLACK");
						
						oc.open();
	        		}
	        		else {
	        			sendPackets(socket,"GAOK","1ℓ"+parts[0]+"ℓ"+parts[1]);
	        			_css.setBrowserMultiText("<span style='color: RGB(255,0,0);font-size: 11pt'>대국신청을 거절 하였습니다.</span>");
	        		}
	        			
	        	}
	        });			 
		}
		else if( head.equals("GAOK")) {
			final String[] parts = body.split("\\ℓ");
			// A 0 means the challenge was accepted; this side plays WHITE with parts[1] as itself
			// and parts[2] as the opponent.
			if(parts[0].equals("0")) {
				oc.setTitleOmokClient(parts[1]);
    			OmokBoard.getInstance().setMe(parts[1]);
				OmokBoard.getInstance().setYou(parts[2]);
				OmokBoard.getInstance().startGame("WHITE");
				
				oc.open();
			}
		}
		else if( head.equals("STON")) {
			final String[] parts = body.split("\\ℓ");
			// Opponent's stone coordinates; the board is re-enabled afterwards so this player can
			// move, provided the game is still running.
			int x = Integer.parseInt(parts[0]);
			int y = Integer.parseInt(parts[1]);
			OmokBoard.getInstance().putOpponent(x, y);
			PlayWav.play("sound/백1.wav");
			
			if(OmokBoard.getInstance().isRunning())
				OmokBoard.getInstance().setEnable(true);
			
		}		
		else if( head.equals("WINN")) {
			// "0" means this player lost; any other body counts as a win.
			if(body.equals("0")) {
				_css.setBrowserMultiText("<span style='color: RGB(255,0,0);font-size: 11pt'>졌습니다.</span>");
				OmokBoard.getInstance().stopGame();
				PlayWav.play("sound/대국패배.wav");
			}
			else {
				_css.setBrowserMultiText("<span style='color: RGB(255,0,0);font-size: 11pt'>이겼습니다.</span>");
				OmokBoard.getInstance().stopGame();
				PlayWav.play("sound/대국승리.wav");
			}
		}		
		else if( head.equals("GACH")) { //게임 채팅
			String[] parts = body.split("\\ℓ");
			if(OmokBoard.getInstance().isRunning()) {
				oc.setMsgViewText(parts[0] + " > " + parts[1]);
			}		
		}
	}	
	
	public SocketChannel getSocketChannel() {
		return sc;
	}
	
	/**
	 * Frames a packet as head + 4-digit EUC-KR byte length + body, e.g. head "CHAT" with body "hi"
	 * becomes "CHAT0002hi". The encoder replaces unmappable characters. A write failure ends the
	 * process.
	 */
	public void sendPackets(SocketChannel socket,String head,String body) {
		try {
			byte[] bodyBytes = body.getBytes("EUC-KR");
			DecimalFormat df = new DecimalFormat("0000");
			
			String packet = head + df.format(bodyBytes.length) + body;
			_sndBuffer = encoder.encode(CharBuffer.wrap(packet));
			
			socket.write(_sndBuffer);
		} catch (IOException e) {
			System.exit(0);
		} catch (java.lang.ArrayIndexOutOfBoundsException e) {
		}
	}

	public static void main(String[] args) {
		getInstance().startChatClient();
	}

}
