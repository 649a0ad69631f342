package client;

import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class MsgBox {
	
	/**
	 * 메세지 박스를 표시해주는 메소드
	 * @param Shell shell, int style, String title, String message	각각 쉘변수, 보여주는버튼, 메세지 박스 타이틀, 메세지 내용
	 * @return MessageBox.open(); 메세지 박스의 리턴값을 돌려준다.
	 */
	public static int show(Shell shell, int style, String title,String message) {
		MessageBox messageBox = null;
		int result = -1;
		try {
			messageBox = new MessageBox(shell, style);
			messageBox.setText(title);
			messageBox.setMessage(message);
			result = messageBox.open();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
