package client;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class UpdateProgressBar {
	private static UpdateProgressBar _instance = null;
	
	private int fullSize = 0;
	private volatile int valueSize = 0;
	
	JFrame jf = null;
	JProgressBar jpb = null;
	public static JLabel jl = null;
	
	public static UpdateProgressBar getInstance() {
		if (_instance == null) {
			synchronized (UpdateProgressBar.class) {
				_instance = new UpdateProgressBar();
			}
		}
		return _instance;
	}
	
	public void setValueSize(int valueSize) {
		this.valueSize = valueSize;
	}
	public int getValueSize() {
		return valueSize;
	}
	
	public void startUpdateProgressBar(int max) {
		
		//Layout 부분. Title을 지정하고 ProgressBar 를 생성한다. 
		jf = new JFrame("업데이트중...");
		jpb = new JProgressBar(JProgressBar.HORIZONTAL);
		jpb.setStringPainted(true);
		jpb.setMaximum(max);
		jl = new JLabel("다운로드중...");
		jpb.setBounds(10, 10, 300, 20);
		jl.setBounds(20, 35, 200, 20);
		
		jf.getContentPane().add(jl);
		jf.getContentPane().add(jpb);

		jf.setBounds(100, 100, 350, 100);
		jf.setLayout(null);
		jf.setVisible(true);
		
		startThread();
	}
	
	// 100ms 마다 동작 되는 스레드 Progressbar의 길이를 지정해준다. 
	public void startThread() {
		Thread td = new Thread() {
			public void run() {
				while (true) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							// progressBar 길이
							jpb.setValue( getValueSize() );
							// 백분율 setString
							jpb.setString(Math.round(( double )getValueSize() / jpb.getMaximum() * 100) + " %");
							// 1 MB / 5 MB 형식의 문자가 라벨 jl 을 통해 지정된다. 
							jl.setText(getFilesize(getValueSize()) + " / " + getFilesize(jpb.getMaximum()));					
						}
					});
					try {
						// 100ms로 delay
						Thread.sleep(100);
					} catch (Exception e){
					}
				} 
			}
		};
		
		td.setDaemon(true);
		td.start();
	}
	
	// 바이트 문자 변환 메소드
	public String getFilesize(int size) { // byte
		String bytes = ""; // 결과 문자변수

		if (size >= 1024 * 1024) { // 용량이 1메가 이상이면
			bytes = size / (1024 * 1024) + " MB"; // MB로 변환
		} else if (size >= 1024) { // 용량이 1메가 미만인데 1킬로 이상이면
			bytes = size / 1024 + " KB"; // KB로 변환
		} else { // 용량이 1메가미만, 1킬로 미만
			bytes = size + " BYTE"; // 그냥 BYTE 단위로 표시
		}
		return bytes;
	}
}
