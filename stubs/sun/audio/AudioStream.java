/*
 * Stand-in for the JDK 8 class sun.audio.AudioStream, which Java 17 no longer has.
 * Only what client.audio.PlayWav calls: the constructor, which decodes the WAV through
 * javax.sound.sampled so that AudioPlayer can hand it to the audio output.
 */
package sun.audio;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

public class AudioStream {
	final AudioInputStream audio;

	public AudioStream(InputStream in) throws IOException {
		try {
			audio = AudioSystem.getAudioInputStream(new BufferedInputStream(in));
		} catch (UnsupportedAudioFileException e) {
			throw new IOException("could not create audio stream from input stream", e);
		}
	}
}
