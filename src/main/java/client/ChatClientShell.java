/*
 * Builds and runs the SWT chat window: a browser pane that shows the message log, font, size and
 * colour pickers, a level and nickname badge, HP and MP readouts with bars, a user list and a text
 * box that sends chat lines through the shared ChatClient. startChatClientShell must run first on
 * the UI thread, because every other method reaches its widgets through the fields it fills. The
 * setters and list methods wrap their work in syncExec, so a background thread can call them and
 * waits until the UI thread has applied the change. show runs the event loop and must come last.
 */
package client;

import java.nio.channels.SocketChannel;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ChatClientShell {
	/**
	 * Created on first use by getInstance and then handed back to every later caller.
	 */
	private static ChatClientShell _instance = null;

	private Shell _shell = null;		// 쉘
	private Browser _browser = null;	// 브라우저
	/**
	 * Kept so the window holds the same channel that the Enter-key handler sends chat packets on.
	 */
	private SocketChannel sc = null;		// 소켓채널
	private Combo combo = null;			// 콤보 글꼴
	private Combo fontSizeCombo = null;	// 콤보 글꼴 사이즈
	private ColorDialog colorDialog = null;	// 컬러픽커
	private List userList = null;		// 유저리스트
	/**
	 * Written inside syncExec on the UI thread by lengthUser and read back after that call
	 * returns.
	 */
	private int userLen = 0;			// 사용자의 접속수
	private Label lavelLabel = null;	// 플레이어 레벨
	private Label nickNameLabel = null;	// 플레이어 닉네임
	private Label hpValue = null; 		// 플레이어 현재 HP
	private Label mpValue = null;		// 플레이어 현재 MP
	private Label hpMaxValue = null;	// 플레이어 총 HP
	private Label mpMaxValue = null;	// 플레이어 총 MP
	private Label hpbarLabel = null;	// 플레이어 HP바
	private Label mpbarLabel = null;	// 플레이어 MP바
	
	/**
	 * ChatClientShell 객체에 대한 레퍼런스를 얻어오는 메소드
	 */
	public static ChatClientShell getInstance() {
		// The lock is taken only for the construction itself; a call made after the first one
		// returns the stored object.
		if (_instance == null) {
			synchronized (ChatClientShell.class) {
				_instance = new ChatClientShell();
			}
		}
		return _instance;
	}

	/**
	 * 채팅 쉘과 그 안의 위젯들을 생성하는 메소드
	 */
	public void startChatClientShell(Display display, final SocketChannel sc) {
		this.sc = sc;
		_shell = new Shell(display,SWT.SHELL_TRIM);
		
		Menu _menu = new Menu(_shell, SWT.BAR);
		_shell.setMenuBar(_menu);

		Menu fileMenu = new Menu(_shell, SWT.DROP_DOWN);
		MenuItem fileItem = new MenuItem(_menu, SWT.CASCADE);
		fileItem.setMenu(fileMenu);
		fileItem.setText("파일");

		//-------------보여지는 HTML 소스!---------------//
		
		_browser = new Browser(_shell, SWT.NONE);
		if(_browser != null){		
			_browser.setBounds(20, 40, 500, 420);
			_browser.setUrl("about:blank");
			// Loads a page that declares UTF-8 before any message arrives, so text appended later
			// with document.write is added to this page.
			String browserTxt = "<meta http-equiv=\"Content-type\" content=\"text/html; charset=UTF-8\" />\n";
			_browser.setText(browserTxt);
		}
		
		//-------------컬러 피커 아이콘---------------//
		colorDialog = new ColorDialog(_shell);
		// A relative file path like this is resolved against the process's working directory, so
		// the img folder must sit there.
		final Image iconImg = new Image(_shell.getDisplay(), "img/main_color_picker.png");
		final Button colorPickerBtn = new Button(_shell, SWT.PUSH);
		colorPickerBtn.setImage(iconImg);
		colorPickerBtn.setBounds(195, 471, 20, 20);
		// 컬러 피커 버튼 리스너 생성
		colorPickerBtn.addListener(SWT.Selection, new Listener() {
		// Only opens the dialog; the chosen colour stays in colorDialog and is read when a message
		// is sent.
		public void handleEvent(Event e) {
		  // Open the ColorDialog
		  colorDialog.open();
			}
		  });		
		
		//-------------플레이어 레벨 & 닉네임---------------//	
		Image leverImgBg = new Image(_shell.getDisplay(), "img/leverBg.png");
		
		// 플레이어 레벨 Composite
		Composite composite = new Composite(_shell, SWT.NONE);
		// INHERIT_DEFAULT lets the child labels draw over the composite's background image instead
		// of painting their own background.
		composite.setBackgroundMode(SWT.INHERIT_DEFAULT);
		composite.setBackgroundImage(leverImgBg);
		composite.setBounds(470, 471, 208, 34);
		
		// 플레이어 레벨 라벨
		lavelLabel = new Label(composite, SWT.RIGHT );
		// These placeholder values are shown until the setters below replace them.
		lavelLabel.setText("0");
		lavelLabel.setForeground(new Color(null, 255, 255, 255));
		lavelLabel.setFont(new Font(null,"돋음체",12,SWT.BOLD));
		lavelLabel.setBounds(45, 9, 18, 17);
		
		// 유저 닉네임
		nickNameLabel = new Label(composite, SWT.NONE);
		nickNameLabel.setText("가나다라마바사아");
		nickNameLabel.setForeground(new Color(null, 255, 255, 255));
		nickNameLabel.setFont(new Font(null,"돋음체",10,SWT.BOLD));
		nickNameLabel.setBounds(83, 10, 113, 17);
		
		//-------------HP & MP---------------//
		Image hpmpImgBg = new Image(_shell.getDisplay(), "img/hpmpBar.png");
		
		// 플레이어 Hp Mp Composite
		Composite hpmpComposite = new Composite(_shell, SWT.NONE);
		hpmpComposite.setBackgroundMode(SWT.INHERIT_DEFAULT);
		hpmpComposite.setBackgroundImage(hpmpImgBg);
		hpmpComposite.setBounds(470, 510, 230, 34);
		
		// hp 현재 값
		hpValue = new Label(hpmpComposite, SWT.RIGHT );
		hpValue.setText("0");
		hpValue.setForeground(new Color(null, 255, 255, 255));
		hpValue.setFont(new Font(null,"바탕체",8,SWT.NONE));
		hpValue.setBounds(28, 4, 24, 10);
		
		// mp 현재값
		mpValue = new Label(hpmpComposite, SWT.RIGHT );
		mpValue.setText("0");
		mpValue.setForeground(new Color(null, 255, 255, 255));
		mpValue.setFont(new Font(null,"바탕체",8,SWT.NONE));
		mpValue.setBounds(140, 4, 24, 10);
		
		// hp 총값
		hpMaxValue = new Label(hpmpComposite, SWT.RIGHT );
		hpMaxValue.setText("0");
		hpMaxValue.setForeground(new Color(null, 255, 255, 255));
		hpMaxValue.setFont(new Font(null,"바탕체",8,SWT.NONE));
		hpMaxValue.setBounds(62, 4, 24, 10);
		
		// mp 총값
		mpMaxValue = new Label(hpmpComposite, SWT.RIGHT );
		mpMaxValue.setText("0");
		mpMaxValue.setForeground(new Color(null, 255, 255, 255));
		mpMaxValue.setFont(new Font(null,"바탕체",8,SWT.NONE));
		mpMaxValue.setBounds(174, 4, 24, 10);
		
		// hp 바		
		Image hp = new Image(_shell.getDisplay(), "img/hpBar.png");
		// No bounds are set here; the bar stays invisible until setHpbarLabel gives it a width.
		hpbarLabel = new Label(hpmpComposite, SWT.NONE);
		hpbarLabel.setImage(hp);
		
		// mp 바
		Image mp = new Image(_shell.getDisplay(), "img/mpBar.png");
		mpbarLabel = new Label(hpmpComposite, SWT.NONE);
		mpbarLabel.setImage(mp);
	
		//-------------유저리스트---------------//
		userList = new List(_shell , SWT.BORDER | SWT.V_SCROLL | SWT.WRAP | SWT.MULTI );
		userList.setBounds(530, 70, 150, 390);
	
		//-------------챗 메세지 입력---------------//
		final Text _chatTx = new Text(_shell, SWT.BORDER | SWT.V_SCROLL | SWT.MULTI);
		_chatTx.setBounds(20, 500, 440, 45);
		_chatTx.addKeyListener(new KeyAdapter() {
	         @Override
	         public void keyReleased(KeyEvent e) { 
	               // By the time the key is released, the multi-line box already holds the
	               // newline, so the platform line delimiter is removed first. For example "hello"
	               // plus Enter becomes "hello" again.
	               if(e.keyCode==SWT.CR){
	                  // 글자 입력하고 엔터키 쳤을 때의 동작.
	                  _chatTx.setText(_chatTx.getText().replace(Text.DELIMITER, ""));
	                  if(_chatTx.getText().length() > 0){
	                	  try {
	                		  // Packet body is font ℓ size ℓ colour ℓ text. RGB.toString gives
	                		  // "RGB {255, 0, 0}", which the replacements turn into
	                		  // "RGB(255,0,0)", for example "돋음체ℓ9ptℓRGB(255,0,0)ℓhello". Before
	                		  // any colour is picked, getRGB returns null and the catch sends the
	                		  // black fallback instead.
	                		  ChatClient.getInstance().sendPackets(sc, "CHAT", combo.getText() + "ℓ" + fontSizeCombo.getText() + "ℓ" + colorDialog.getRGB().toString().replace("{", "(").replace("}", ")").replace(" ", "") + "ℓ"  + _chatTx.getText());
	                	  }catch(NullPointerException exXcept){
	                		  // 색상을 고르지 않았으면 검은색으로 보낸다.
	                		  ChatClient.getInstance().sendPackets(sc, "CHAT", combo.getText() + "ℓ" + fontSizeCombo.getText() + "ℓ" + "RGB(0, 0, 0)" + "ℓ" + _chatTx.getText());
	                	  }
	                  }else{
	                	  _chatTx.setText("");
	                  }
	                  // The box is emptied after every Enter, whether a message was sent or not.
	                  _chatTx.setText("");
	               }
	          }
		});		
	
	//-------------콤보박스---------------//
	getFontList();
	getFontSize();

	_shell.setText("채팅 클라이언트");
	// With no layout, the setBounds pixel positions set above are final; resizing the shell does
	// not move the widgets.
	_shell.setLayout(null);
	_shell.setSize(730, 610);
	}

	public Browser getBrowser() {
		return _browser;
	}

	public Shell getShell() {
		return _shell;
	}

	/**
	 * 브라우저에 메세지를 입력 하는 메소드
	 * @param text 입력할 메세지
	 */
	public void setBrowserMultiText(final String text) {
		// syncExec makes the calling thread, such as a network reader, wait until the UI thread
		// has written the line.
		_shell.getDisplay().syncExec( new Runnable() {
			public void run () {
				// Backslashes are escaped before quotes so the text fits inside a JavaScript
				// string literal. Reversing the order would double the backslash added before each
				// quote. For example a"b becomes a\"b.
				getBrowser().execute("document.write(\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "<br />\\n\");");
				// Scrolls to the bottom after each line so the newest message is visible.
				getBrowser().execute("window.scrollTo(0, document.body.scrollHeight);");
			}
		});
	}

	/**
	 * 브라우저의 메세지를 지운다.
	 */
	public void browserClear() {
		_shell.getDisplay().syncExec( new Runnable() {
			public void run () {
				// Opening and closing the document replaces the page with an empty one, which
				// drops every earlier message.
				getBrowser().execute("document.open(); document.close();");
			}
		});
	}

	/**
	 * 폰트 설정 콤보박스 메소드
	 */
	public void getFontList(){
		// 글꼴 콤보박스
		combo = new Combo(_shell, SWT.READ_ONLY );
		combo.add("돋음체");
		combo.add("바탕체");
		combo.add("궁서체");
		// Selecting the first entry means combo.getText() always has a value when a message is
		// sent.
		combo.select(0);
		combo.setBounds(20, 470, 80, 20);
	}

	/**
	 * 폰트 사이즈 콤보박스 메소드
	 */
	public void getFontSize(){
		// 글꼴 사이즈 콤보박스
		fontSizeCombo = new Combo(_shell, SWT.READ_ONLY );
		// The entries carry the "pt" suffix, and that text goes into the packet unchanged.
		fontSizeCombo.add("9pt");
		fontSizeCombo.add("10pt");
		fontSizeCombo.add("11pt");
		fontSizeCombo.add("12pt");
		fontSizeCombo.select(0);
		fontSizeCombo.setBounds(110, 470, 80, 20);
	}

	/**
	 * 유저 리스트에 사용자 추가!
	 */
	public void addUser(final String nickName) {
		_shell.getDisplay().syncExec( new Runnable() {
			public void run() {
				// add appends to the end of the list and does not reject a nickname that is
				// already there.
				userList.add(nickName);
			}
		});
	}

	/**
	 * 유저 리스트에 사용자 삭제!
	 */
	public void removeUser(final String nickName) {
		_shell.getDisplay().syncExec( new Runnable() {
			public void run() {
				// SWT's List.remove(String) removes the first matching item and throws
				// IllegalArgumentException when no item matches.
				userList.remove(nickName);
			}
		});
	}

	/**
	 * 유저의 접속수를 알려준다.
	 */
	public int lengthUser(){
		_shell.getDisplay().syncExec( new Runnable() {
			public void run(){
				userLen = userList.getItemCount();
			}
		});
		return userLen;
	}

	/**
	 * 모든 유저의 리스트를 지운다.
	 */
	public void clearUser(){
		_shell.getDisplay().syncExec( new Runnable() {
			public void run() {
				userList.removeAll();
			}
		});
	}
	
	/**
	 * 자신의 플레이어 이름을 넣어준다.
	 */
	 public void setNickNameLabel(final String nickName){
		_shell.getDisplay().syncExec( new Runnable() {
			public void run() {
				nickNameLabel.setText(nickName);
			}
		});
	 }

	 /**
	 * 자신의 플레이어 레벨을 넣어준다.
	 */
	 public void setLavelLabel(final String lavel){
		_shell.getDisplay().syncExec( new Runnable() {
			public void run() {
				lavelLabel.setText(lavel);
			}
		});
	 }
	 
	 /**
	  * 자신의 플레이어 Hp 값을 넣어준다.
	  */
	public void setHpValue(final String hp){
		_shell.getDisplay().syncExec( new Runnable() {
			public void run() {
				hpValue.setText(hp);
			}
		});
	 }
	 
	 /**
	  * 자신의 플레이어 Mp 값을 넣어준다.
	  */
	 public void setMpValue(final String mp){
		_shell.getDisplay().syncExec( new Runnable() {
			public void run() {
				mpValue.setText(mp);
			}
		});
	 }
	 
	 /**
	  * 자신의 플레이어 총 Hp 값을 넣어준다.
	  */
	 public void setHpMaxValue(final String hp){
		_shell.getDisplay().syncExec( new Runnable() {
			public void run() {
				hpMaxValue.setText(hp);
			}
		});
	 }
	 
	 /**
	  * 자신의 플레이어 총 Mp 값을 넣어준다.
	  */
	 public void setMpMaxValue(final String mp){
		_shell.getDisplay().syncExec( new Runnable() {
			public void run() {
				mpMaxValue.setText(mp);
			}
		});
	 }
	 
	/**
	 * 플레이어 Hp바를 조정해주는 메소드
	 */
	public void setHpbarLabel(final int hp) {
		_shell.getDisplay().syncExec( new Runnable() {
			public void run() {
				// The argument is the bar's width in pixels at a fixed 14-pixel height. For
				// example setHpbarLabel(50) shows a bar 50 pixels wide starting at x=9.
				hpbarLabel.setBounds(9, 17, hp, 14);
			}
		});
	}
	
	/**
	 * 플레이어 Mp바를 조정해주는 메소드
	 */
	public void setMpbarLabel(final int mp) {
		_shell.getDisplay().syncExec( new Runnable() {
			public void run() {
				// Same as the HP bar, but drawn from x=117 in the right half of the composite.
				mpbarLabel.setBounds(117, 17, mp, 14);
			}
		});
	}
	
	/**
	 * 채팅창을 열어주는 메소드
	 */
	public void show() {
		// Blocks until the shell is disposed, dispatching events or sleeping when there are none.
		Display display = _shell.getDisplay();
		_shell.open();
		while (!_shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		// Disposing the display ends the UI, so the syncExec-based setters cannot be used after
		// show returns.
		display.dispose();
	}
}
