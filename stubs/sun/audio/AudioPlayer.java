/*
 * Stand-in for the JDK 8 class sun.audio.AudioPlayer, which Java 17 no longer has.
 * Only what client.audio.PlayWav calls: AudioPlayer.player, start and stop. start plays the
 * decoded sound on the audio output through a javax.sound.sampled Clip, which holds it all, so the
 * stream is closed once the Clip is open; stop stops it.
 */
package sun.audio;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineUnavailableException;

public class AudioPlayer {
	public static final AudioPlayer player = new AudioPlayer();

	private final Map<AudioStream, Clip> clips = new ConcurrentHashMap<AudioStream, Clip>();

	public void start(final AudioStream stream) throws IOException {
		try (AudioInputStream audio = stream.audio) {
			final Clip clip = AudioSystem.getClip();
			clip.open(audio);
			clip.addLineListener(event -> {
				if (event.getType() == LineEvent.Type.STOP) {
					clips.remove(stream);
					clip.close();
				}
			});
			clips.put(stream, clip);
			clip.start();
		} catch (LineUnavailableException | IllegalArgumentException e) {
			throw new IOException("no audio output: " + e.getMessage(), e);
		}
	}

	public void stop(AudioStream stream) {
		Clip clip = clips.remove(stream);
		if (clip != null) {
			clip.stop();
		}
	}
}
