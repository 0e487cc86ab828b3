/*
 * Opens the given audio file as a sun.audio AudioStream and starts it on the shared AudioPlayer;
 * if opening fails, the input stream is closed and nothing plays.
 */
package com.obdevel.dev.util.media;

import java.io.FileInputStream;

import sun.audio.AudioPlayer;
import sun.audio.AudioStream;

/**
 * 声音处理类
 *
 */
public class AudioUtils {
	public static void main(String[] args) {
		String audiofile = "C:/WINDOWS/Media/notify.wav";
		playAudio(audiofile);
	}
	
	public static void playAudio(String audiofile){
		AudioStream as = null;
		FileInputStream in = null;
		try {
			in = new FileInputStream(audiofile);
			as = new AudioStream(in);
		} catch (Exception e) {
			try {
				if(in!=null) in.close();
			} catch (Exception ex) {}
		}		
		
		if(as!=null){
			// 播放音频
			AudioPlayer.player.start(as);
		}
	}
}
