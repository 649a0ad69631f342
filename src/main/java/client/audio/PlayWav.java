package client.audio;

import java.io.FileInputStream;
import java.io.InputStream;

import sun.audio.AudioPlayer;
import sun.audio.AudioStream;

public class PlayWav
{
	private static AudioStream m_audio = null;
	
	public static void play(String filename) 
	{
		try 
		{
			// open the sound file as a Java input stream
			// Each call replaces m_audio, so stop() only reaches the most recently started sound;
			// failures are printed, not thrown.
			InputStream in = new FileInputStream(filename);

			// create an audiostream from the inputstream
			m_audio = new AudioStream(in);

			// Play audio
			AudioPlayer.player.start(m_audio);

		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	public static void stop()
	{
		if( m_audio != null )
		{
			// Clearing the field makes a second stop() call do nothing.
			AudioPlayer.player.stop(m_audio);
			m_audio = null;
		}
	}
}
