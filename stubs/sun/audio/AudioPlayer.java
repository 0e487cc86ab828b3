/*
 * Stand-in for sun.audio.AudioPlayer, removed from the JDK after 8: plays an AudioStream on the
 * default output line in a background thread. A sound device is not rebuilt: on a machine with no
 * output line it plays nothing.
 */
package sun.audio;

import java.io.InputStream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

public class AudioPlayer {
	public static final AudioPlayer player = new AudioPlayer();

	private AudioPlayer() {
	}

	public void start(final InputStream in) {
		// Streams that are not an AudioStream are dropped silently here, unlike the JDK player,
		// which also played other streams.
		if (!(in instanceof AudioStream)) {
			return;
		}
		Thread thread = new Thread(new Runnable() {
			public void run() {
				play(((AudioStream) in).getAudioInputStream());
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	private static void play(AudioInputStream audio) {
		try {
			SourceDataLine line = AudioSystem.getSourceDataLine(audio.getFormat());
			line.open(audio.getFormat());
			line.start();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = audio.read(buffer)) > 0) {
				line.write(buffer, 0, n);
			}
			line.drain();
			line.close();
		} catch (Exception e) {
			// no output line on this machine: nothing is played
		} finally {
			try {
				audio.close();
			} catch (Exception e) {
			}
		}
	}
}
