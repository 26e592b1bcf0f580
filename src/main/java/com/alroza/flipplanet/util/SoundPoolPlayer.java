package com.alroza.flipplanet.util;

import android.media.AudioAttributes;
import android.media.SoundPool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps short sound clips loaded in a SoundPool so they can be played at once, e.g. while a voice
 * layer is being recorded. Clips are addressed by their place in the list of paths given (and
 * then in the order loadSound added more); a clip plays only once the pool has finished loading it.
 */
public class SoundPoolPlayer {

	final SoundPool soundPool;
	private final ArrayList<Integer> soundIds = new ArrayList<Integer>();
	private final Set<Integer> loadedIds = Collections.synchronizedSet(new HashSet<Integer>());

	public SoundPoolPlayer(ArrayList<String> paths) {
		soundPool = new SoundPool.Builder()
				.setMaxStreams(4)
				.setAudioAttributes(new AudioAttributes.Builder()
						.setUsage(AudioAttributes.USAGE_MEDIA)
						.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
						.build())
				.build();
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool pool, int sampleId, int status) {
				if (status == 0) loadedIds.add(sampleId);
			}
		});
		for (String path : paths) {
			loadSound(path);
		}
	}

	public synchronized void loadSound(String path) {
		soundIds.add(soundPool.load(path, 1));
	}

	public synchronized boolean isSoundLoaded(int index) {
		return index >= 0 && index < soundIds.size() && loadedIds.contains(soundIds.get(index));
	}

	public synchronized void playSound(int index) {
		if (isSoundLoaded(index)) {
			soundPool.play(soundIds.get(index), 1f, 1f, 1, 0, 1f);
		}
	}

	public void release() {
		soundPool.release();
	}
}
