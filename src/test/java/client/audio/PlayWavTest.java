package client.audio;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

/** The tests' audio output is ALSA's file device (src/test/config/alsa/asoundrc). */
public class PlayWavTest {

	@Test
	public void playsWavOnAudioOutput() throws Exception {
		Path out = Paths.get("target/sound.raw");
		Files.deleteIfExists(out);
		PlayWav.play("sound/백1.wav");
		for (int i = 0; i < 100 && (!Files.exists(out) || Files.size(out) < 1600); i++) {
			Thread.sleep(50);
		}
		// 800 frames of 16-bit mono: every byte of the WAV's data reached the output
		assertEquals(1600, Files.size(out));
	}
}
