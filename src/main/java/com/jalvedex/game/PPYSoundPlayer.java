/*
 * Holds the settings of one `SoundPool` playback along with the stream id it produced. The full
 * constructor plays the sound at once and keeps the stream id, while the short one only records
 * the sound and priority, with defaults of volume 1, no loop and rate 1, and leaves the id at 0
 * until `setPlayID`.
 */
package com.jalvedex.game;

import android.media.SoundPool;

import com.jalvedex.utils.LogUtils;

public class PPYSoundPlayer{
	
	int soundID;
	float leftVolume =1;
	float rightVolume =1;
	int priority = 0;
	int loop = 0;
	float rate = 1;
	/**
	 * Stream id from `SoundPool.play`; 0 means nothing is playing.
	 */
	int playid =0;
	
	public PPYSoundPlayer(int soundID, int priority) {
		super();
		this.soundID = soundID;
		this.priority = priority;
	}
	
	public PPYSoundPlayer(SoundPool sound, int soundID, float leftVolume, float rightVolume,
							int priority, int loop, float rate) {
		super();
		this.soundID = soundID;
		this.leftVolume = leftVolume;
		this.rightVolume = rightVolume;
		this.priority = priority;
		this.loop = loop;
		this.rate = rate;
		// `SoundPool.play` returns 0 when playback cannot start, which is logged below.
		this.playid = sound.play(soundID, leftVolume, rightVolume, priority, loop, rate);
		if (playid == 0){
			LogUtils.w("Failed to play sound: %d ", soundID);
		}		
	}
	
	public void setPlayID(int playID){
		this.playid = playID;
	}
	
	public int getPlayID() {
		return playid;
	}
	
	public int getSoundID() {
		return soundID;
	}	
	
	public int getLoop(){
		return loop;
	}
	
	public float getRate(){
		return rate;
	}
	
	public int getPriority(){
		return priority;
	}	
	
	public float getLeftVolume(){
		return leftVolume;
	}
	
	public float getRightVolume(){
		return rightVolume;
	}
	
}
