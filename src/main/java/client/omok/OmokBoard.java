/*
 * Runs one Omok board as a single shared canvas. It keeps a grid of stone values (BLACK 1, WHITE
 * -1, empty 0), turns the local player's clicks into moves sent as STON packets, and places the
 * opponent's moves through putOpponent. startGame fixes this side's color and whether it moves
 * first. enable is cleared after each local move and set again through setEnable. Painting goes
 * through an offscreen image that is redrawn whole each time.
 */
package client.omok;

import client.ChatClient;
import client.audio.PlayWav;

import java.awt.Canvas;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class OmokBoard extends Canvas
{
	/**
	 * Double-checked locking; volatile makes the fully built instance visible to threads that skip
	 * the lock.
	 */
	private static volatile OmokBoard _instance = null;	
	private String _me=null;
	private String _you=null;
	
	public static final int BLACK = 1;
	public static final int WHITE = -1;
	
	/**
	 * Null until startOmokBoard runs, so that call must come before reset, putOpponent or any
	 * paint.
	 */
	private int map[][];
	private int size = 400+89;
	private int cell = 28;
	private int color = BLACK;
	private boolean enable = false;
	private boolean running = false;
	
	private Graphics gbuff;
	private Image buff;
	
	Image background = Toolkit.getDefaultToolkit().getImage("img/background.jpg");
    Image black = Toolkit.getDefaultToolkit().getImage("img/black.gif");
    Image white = Toolkit.getDefaultToolkit().getImage("img/white.gif");
	
	
	public static OmokBoard getInstance()
	{
		if(_instance == null)
		{
			synchronized (OmokBoard.class)
			{
				if(_instance == null)
					_instance = new OmokBoard();
			}
		}
		return _instance;
	}
	
	public void startOmokBoard()
	{
		// Indices run 0..size+1, so drawStones' loop over 1..size stays in bounds.
		map = new int[size+2][];
		for(int i=0;i<map.length;i++) 
			map[i] = new int[size+2];

		this.setSize(550,550);

		addMouseListener(new MouseAdapter() 
		{
			public void mousePressed(MouseEvent e) 
			{
				if(!enable) { return; }

				// convert the click position to board coordinates
				int x = (int)Math.round((double)e.getX()/(cell-1));
				int y = (int)Math.round((double)e.getY()/(cell-1));
				
				// Only rows and columns 1..19 are playable, and occupied points are ignored.
				if(x == 0 || y == 0 || x >= 20 || y >= 20) { return; }
				if(map[x][y] == BLACK || map[x][y] == WHITE) { return; }
								
				// The move is sent before it is stored locally; the payload is the opponent name,
				// x, y and color joined by ℓ.
				ChatClient.getInstance().sendPackets(ChatClient.getInstance().getSocketChannel(), "STON", getYou()+"ℓ"+x+"ℓ"+y+"ℓ"+color);
				map[x][y] = color;
				OmokClient.getInstance().setMsgViewText("상대가 두기를 기다립니다.");
				
				repaint();
				enable = false;
			}
		});
	}
	
	public boolean isRunning()
	{
		return running;
	}
	
	public void startGame(String str)
	{
		running = true;
		// BLACK moves first, so only that side starts with input enabled; any other string makes
		// this side WHITE and waiting.
		if(str.equals("BLACK"))
		{
			enable = true;
			color = BLACK;
			OmokClient.getInstance().setMsgViewText("게임 시작... 두세요.");
		}
		else
		{
			enable = false;
			color = WHITE;
			OmokClient.getInstance().setMsgViewText("게임 시작... 기다리세요.");
		}
		PlayWav.play("sound/high_대국시작.wav");
	}
	
	public void stopGame()
	{
		reset();
		enable = false;
		running = false;
		OmokClient.getInstance().close();
	}
	
	public void putOpponent(int x, int y)
	{
		if(x <= 0 || y <= 0 || x >= 20 || y >= 20) { return; }
		// The opponent holds the opposite color, so its stone is stored as -color, within the same
		// 1..19 bounds as local clicks.
		map[x][y] = -color;
		OmokClient.getInstance().setMsgViewText("상대가 두었습니다. 두세요.");
		repaint();
	}
	
	public void setEnable(boolean b)
	{
		enable = b;
	}
	
	/**
	 * Overriding update skips AWT's default background clear and goes straight to the buffered
	 * paint.
	 */
	public void update(Graphics g)
	{
		paint(g);
	}
	
	public void paint(Graphics g)
	{
		// The buffer is created once, at the component size seen on the first paint, and reused
		// afterwards.
		if(gbuff == null)
		{
			buff = createImage(getWidth(), getHeight());
			gbuff = buff.getGraphics();
		}
		drawBoard(g);
	}	
	
	public void reset()
	{
		for(int i=0;i<map.length;i++)
		{
			for(int j=0;j<map[i].length;j++)
				map[i][j] = 0;
		}
		this.repaint();
	}
	
	private void drawLine()
	{
		gbuff.drawImage(background, 0, 0, this);
	}
	
	private void drawBlack(int x, int y)
	{
		// A stone at grid (10,10) has its image corner at 10*27-7 = 263 pixels on both axes.
		gbuff.drawImage(black, x*(cell-1)-7, y*(cell-1)-7, this);
	}
	
	private void drawWhite(int x, int y)
	{
		gbuff.drawImage(white, x*(cell-1)-7, y*(cell-1)-7, this);
	}	
	
	private void drawStones()
	{
		for(int i=1;i<=size;i++) 
		{
			for(int j=1;j<=size;j++) 
			{
				if(map[i][j] == BLACK) 
					drawBlack(i, j);
				else if(map[i][j] == WHITE) 
					drawWhite(i, j);
			}
		}
	}
	
	private synchronized void drawBoard(Graphics g)
	{
		// Each repaint clears the buffer, draws the background and all stones, then copies the
		// buffer to the screen in one call.
		gbuff.clearRect(0,0,this.getWidth(),this.getHeight());
		drawLine();
		drawStones();
		g.drawImage(buff, 0, 0, this);
	} 
	
    public void setMe(String me)
    {
    	_me = me;
    }
    
    public void setYou(String you)
    {
    	_you = you;
    }
    
    public String getMe()
    {
    	return _me;
    }
    
    public String getYou()
    {
    	return _you;
    }	
}
