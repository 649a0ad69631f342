/*
 * Hosts the Omok window as a single shared frame, with the board canvas on the left and a
 * read-only message log plus a one-line chat input on the right. startOmokClient builds the layout
 * and starts the board, so it must run before open. Typed chat is echoed to the log and sent as a
 * GACH packet. Closing the window stops the game through the board.
 */
package client.omok;

import client.ChatClient;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class OmokClient extends Frame implements ActionListener
{
	/**
	 * Double-checked locking; volatile makes the constructed frame visible to threads that skip
	 * the lock.
	 */
	private static volatile OmokClient _instance = null;
	private OmokBoard board = null;
	private TextArea msgView = new TextArea("",1,1,TextArea.SCROLLBARS_VERTICAL_ONLY);
    private TextField sendBox = new TextField("");

    public static OmokClient getInstance()
	{
		if(_instance == null)
		{
			synchronized (OmokClient.class)
			{
				if(_instance == null)
					_instance = new OmokClient();
			}
		}
		return _instance;
	}    
    
    public void startOmokClient()
    {
    	board = OmokBoard.getInstance();
    	board.startOmokBoard();
		// With a null layout, each child keeps the explicit location or bounds it is given.
		setLayout(null);
        setSize(840,578);
        
        board.setLocation(8, 30);
        add(board);
        
        msgView.setEditable(false);
        Panel p = new Panel();
        p.setLayout(new BorderLayout());
        p.add(msgView, BorderLayout.CENTER);
        p.add(sendBox, BorderLayout.SOUTH);
        p.setBounds(570,300,250,250);
        add(p);

        sendBox.addActionListener(this);
        addWindowListener(
        	new WindowAdapter(){
            public void windowClosing(WindowEvent e){
            	// stopGame clears the board and then calls close, which only hides this frame.
            	OmokBoard.getInstance().stopGame();
            }
        });        
    }    
    
    public void actionPerformed(ActionEvent e)
    {
    	if(e.getSource() == sendBox)
    	{
    		String str = sendBox.getText();
    		// Empty input sends nothing, and text longer than 30 characters is cut to its first
    		// 30.
    		if(str.length() == 0) return;
    		if(str.length() >= 30)
    		{
    			str = str.substring(0, 30);
    		}
    		setMsgViewText(OmokBoard.getInstance().getMe()+" > "+str);
    		// The payload is the sender name, the opponent name and the text, joined by ℓ.
    		ChatClient.getInstance().sendPackets(ChatClient.getInstance().getSocketChannel(), "GACH", OmokBoard.getInstance().getMe()+"ℓ"+OmokBoard.getInstance().getYou()+"ℓ"+str);
    		sendBox.setText("");    		
    	}
    }
    
    public void open()
    {
    	setVisible(true);
    }
    
    public void close()
    {
    	setVisible(false);
    }
    
    public void setMsgViewText(String str)
    {
    	msgView.append(str+"\n");
    }
    
    public void setTitleOmokClient(String str)
    {
    	setTitle(str);
    }    
}
