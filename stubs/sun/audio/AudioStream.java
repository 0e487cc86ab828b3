/*
 * Stand-in for sun.audio.AudioStream, removed from the JDK after 8: reads the audio through
 * javax.sound.sampled and refuses input that is not audio.
 */
package sun.audio;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

public class AudioStream extends FilterInputStream {

	public AudioStream(InputStream in) throws IOException {
		super(open(in));
	}

	AudioInputStream getAudioInputStream() {
		return (AudioInputStream) in;
	}

	private static AudioInputStream open(InputStream in) throws IOException {
		try {
			return AudioSystem.getAudioInputStream(new BufferedInputStream(in));
		} catch (UnsupportedAudioFileException e) {
			throw new IOException(e.getMessage());
		}
	}
}
