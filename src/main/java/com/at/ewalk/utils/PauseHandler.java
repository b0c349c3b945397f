package com.at.ewalk.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Handler that buffers messages while no Activity is set and replays them on resume, so
 * processMessage only ever runs with a non-null Activity.
 */
public abstract class PauseHandler extends Handler {

	private Activity activity;

	private final List<Message> messageQueueBuffer = Collections.synchronizedList(new ArrayList<Message>());

	/**
	 * Call this on Activity.onResume() to release the messages
	 */
	public final synchronized void resume(Activity activity) {
		this.activity = activity;
		while (messageQueueBuffer.size() > 0) {
			Message msg = messageQueueBuffer.get(0);
			messageQueueBuffer.remove(0);
			// Replayed messages go back through the looper; if pause() is called before they
			// arrive, they are buffered again.
			sendMessage(msg);
		}
	}

	/**
	 * Call this on Activity.onPause() to pause the handler
	 */
	public final synchronized void pause() {
		activity = null;
	}

	/**
	 * Handles the message if the handler is not paused, otherwise queues up the messages til
	 * resume is called.
	 */
	@Override
	public final synchronized void handleMessage(Message msg) {
		if (activity == null) {
			// Paused, queue it up.
			Message msgCopy = new Message();
			// The looper recycles msg once handleMessage returns, so a copy is buffered instead of
			// the original.
			msgCopy.copyFrom(msg);
			messageQueueBuffer.add(msgCopy);
		} else {
			processMessage(activity, msg);
		}
	}

	protected abstract void processMessage(Activity activity, Message msg);
}
