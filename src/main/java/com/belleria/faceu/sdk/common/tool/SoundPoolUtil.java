/*
 * Plays one prompt at a time through a SoundPool limited to a single stream. play caches
 * resource-to-sound ids, and a resource not yet loaded is loaded and marked pending; the
 * load-complete listener plays it only if it is still the pending one. release frees the pool,
 * after which play and start do nothing.
 */
package com.belleria.faceu.sdk.common.tool;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.util.SparseIntArray;

/**
 * 活体动作提示音（R.raw.face_mp3_*）。每条第一次播放时加载，加载完成后播放；
 * 新提示打断上一条。onPause 后静音，onResume 后恢复。
 */
public class SoundPoolUtil {

    private final Context mContext;
    private SoundPool mSoundPool;
    private boolean mPlayOn;
    private final SparseIntArray mSoundIds = new SparseIntArray(); // resId -> soundId
    private int mPendingSoundId;
    private int mStreamId;

    public SoundPoolUtil(Context context, boolean playOn) {
        mContext = context.getApplicationContext();
        mPlayOn = playOn;
        mSoundPool = new SoundPool.Builder().setMaxStreams(1)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .build();
        mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // Status 0 means the load succeeded. Matching against mPendingSoundId means that
                // if a newer sound was requested during this load, or onPause cleared it, this one
                // does not play.
                if (status == 0 && sampleId == mPendingSoundId) {
                    mPendingSoundId = 0;
                    start(sampleId);
                }
            }
        });
    }

    public void play(int resId) {
        if (!mPlayOn || mSoundPool == null) {
            return;
        }
        // SparseIntArray.get returns 0 for a missing key, and 0 is treated here as not yet loaded.
        int soundId = mSoundIds.get(resId);
        if (soundId == 0) {
            soundId = mSoundPool.load(mContext, resId, 1);
            mSoundIds.put(resId, soundId);
            mPendingSoundId = soundId;
        } else {
            start(soundId);
        }
    }

    private void start(int soundId) {
        if (!mPlayOn || mSoundPool == null) {
            return;
        }
        mSoundPool.stop(mStreamId);
        // SoundPool.play returns 0 when it fails, so mStreamId then holds 0 until the next
        // successful play.
        mStreamId = mSoundPool.play(soundId, 1f, 1f, 1, 0, 1f);
    }

    public void onPause() {
        mPlayOn = false;
        // Clearing the pending id keeps a load that finishes while paused from starting playback
        // later; onResume does not replay it.
        mPendingSoundId = 0;
        if (mSoundPool != null) {
            mSoundPool.stop(mStreamId);
        }
    }

    public void onResume() {
        mPlayOn = true;
    }

    public void release() {
        if (mSoundPool != null) {
            mSoundPool.release();
            mSoundPool = null;
        }
    }
}
