/*
 * Polls a MediaPlayer every 50 ms and, for each videoTimeArr entry in order, sends one Message to
 * timeHandlers once playback is within 50 ms of that time. The message carries the voiceTimeArr
 * entry at the same index and the player index, so voiceTimeArr needs at least as many entries as
 * videoTimeArr. Calling setPlay(false) from another thread stops further messages; isPlay is
 * volatile so that this change is seen.
 */
package com.valrirex.thread;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

/**
 * 根据视频播放进度发送配音音频时间的计时线程
 *
 */
public class MultiVoiceTimeThread extends Thread {
	
	private ArrayList<Integer> videoTimeArr;
	private ArrayList<Integer> voiceTimeArr;
	private volatile boolean isPlay = true;
	private MediaPlayer mPlayer;
	private int mPlayerIndex;
	private Handler timeHandlers;
	
	/**
	 * 视频播放的时间，此时根据视频的播放时间播放配音的音频
	 * @param videoTimeArr 视频时间
	 * @param voiceTimeArr 配音的音频时间
	 * @param mPlayerIndex 随消息一同发送的播放器序号
	 */
	public MultiVoiceTimeThread(ArrayList<Integer> videoTimeArr,
			ArrayList<Integer> voiceTimeArr,int mPlayerIndex,MediaPlayer mPlayer,
			Handler timeHandlers){
		this.videoTimeArr=videoTimeArr;
		this.voiceTimeArr=voiceTimeArr;
		this.mPlayerIndex=mPlayerIndex;
		this.mPlayer=mPlayer;
		this.timeHandlers=timeHandlers;
	}
	
	public boolean isPlay() {
		return isPlay;
	}

	public void setPlay(boolean isPlay) {
		this.isPlay = isPlay;
	}
	
	@Override
	public void run() {
		if(videoTimeArr==null||voiceTimeArr==null){
			return;
		}
		for(int i=0;i<videoTimeArr.size();i++){
			boolean bol=true;
			while(bol&&isPlay){
				try {
					if(mPlayer!=null){
						// Example: a target of 10000 with the position at 9960 gives 40 < 50, so
						// the message is sent. A position already past the target gives a negative
						// difference and also fires.
						if((videoTimeArr.get(i)-mPlayer.getCurrentPosition())<50){
							Message msg=new Message();
							msg.what=(i%2==0)?0:1;
							msg.obj=voiceTimeArr.get(i);
							msg.arg1=mPlayerIndex;
							timeHandlers.sendMessage(msg);
							bol=false;
						}
					}
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
					isPlay = false; // 中断即停止计时
				}
			}
		}
	}

}
