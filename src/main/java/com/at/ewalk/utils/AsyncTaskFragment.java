/*
 * Runs a background Task inside a headless fragment that is retained across activity recreation,
 * and forwards the task's lifecycle callbacks to the hosting activity. getRetainedOrNewFragment
 * finds or adds the fragment by tag, setTask links a Task to it, and execute starts it on the
 * thread pool. Each Task callback becomes a Message carrying the fragment's tag and goes to a
 * PauseHandler. The fragment pauses that handler in onPause and resumes it with the current
 * activity in onResume. processMessage then calls the matching AsyncTaskFragmentListener method on
 * that activity.
 */
package com.at.ewalk.utils;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

public class AsyncTaskFragment extends Fragment
{
	//region Constants

    private static final String EXTRA_FRAGMENT_TAG = "EXTRA_FRAGMENT_TAG";

	/**
	 * Codes carried in Message.what; processMessage switches on them, so each must stay distinct.
	 */
	private static final int ON_PRE_EXECUTE_MESSAGE = 0;
	private static final int ON_POST_EXECUTE_MESSAGE = 1;
	private static final int ON_PROGRESS_UPDATE_MESSAGE = 2;
	private static final int ON_CANCELLED_MESSAGE = 3;

	//endregion

	//region Data members

	private boolean _running = false;

	private Task _task;
	private AsyncTaskFragmentListener _listener;

    /**
     * Created with the fragment; because the instance is retained, it survives activity recreation
     * together with the task.
     */
    private AsyncTaskFragmentPauseHandler handler = new AsyncTaskFragmentPauseHandler();

	//endregion

	//region Getters / setters

	public AsyncTaskFragmentListener getListener()
	{
		return _listener;
	}

	public boolean isRunning()
	{
		return _running;
	}

	//endregion

	public void setTask(Task task)
	{
        // Must be called before execute or cancel, which use _task directly, and before the task
        // runs, since its callbacks dereference the fragment set here.
        _task = task;
        _task.setFragment(this);
    }

	//region Setters

	public void setListener(AsyncTaskFragmentListener listener)
	{
		this._listener = listener;
	}

	private void setRunning(boolean running)
	{
		this._running = running;
	}

	//endregion

	//region Fragment

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Retaining keeps this instance, with its task and handler, when the activity is recreated
		// instead of destroying it.
		setRetainInstance(true);
	}

    @Override
    public void onResume()
    {
        super.onResume();
        // Hands the handler the newly shown activity; processMessage casts that activity to the
        // listener interface.
        handler.resume(getActivity());
    }

    @Override
    public void onPause()
    {
        super.onPause();
        handler.pause();
    }

    @Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// The host activity must implement AsyncTaskFragmentListener, or this cast throws
		// ClassCastException.
		_listener = (AsyncTaskFragmentListener)activity;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// Clearing the field avoids holding the old activity while the retained fragment waits for
		// a new one.
		_listener = null;
	}

	//endregion

	//region Public methods

	public void execute(Object... argv)
	{
		// THREAD_POOL_EXECUTOR lets several tasks run in parallel rather than one after another on
		// the serial default executor.
		_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, argv);
	}

	public void cancel(boolean mayInterrupt)
	{
		_task.cancel(mayInterrupt);
	}

	public static AsyncTaskFragment getRetainedOrNewFragment(AppCompatActivity activity, String tag)
	{
        FragmentManager fm = activity.getSupportFragmentManager();

        // Look for fragment
        AsyncTaskFragment fragment = (AsyncTaskFragment)fm.findFragmentByTag(tag);

		// If the Fragment is non-null, then it is currently being retained
		if (fragment == null)
		{
			// Create new fragment
			fragment = new AsyncTaskFragment();
            fragment.setListener((AsyncTaskFragmentListener)activity);

            // Register and save fragment
            fm.beginTransaction()
                    .add(fragment, tag)
                    .commit();
		}

		return fragment;
	}

	//endregion

	//region Inner - interfaces/classes

	public interface AsyncTaskFragmentListener
	{
        void onPreExecute(String tag);
        void onPostExecute(String tag, Object result);
        void onCancelled(String tag);
        void onProgressUpdate(String tag, Object... progress);
    }

	/**
	 * Subclasses supply doInBackground; the UI-thread callbacks are final, so the running flag and
	 * message forwarding always happen.
	 */
	public static abstract class Task extends AsyncTask<Object, Object, Object>
	{
		//region Data members

		private AsyncTaskFragment _fragment;

		//endregion

		//region Setter

		private void setFragment(AsyncTaskFragment fragment)
		{
			_fragment = fragment;
		}

		//endregion

		//region Async task

		@Override
		final protected void onPreExecute()
		{
			_fragment.setRunning(true);
            sendMessage(ON_PRE_EXECUTE_MESSAGE, null);
		}

		@Override
		final protected void onPostExecute(Object result)
		{
            _fragment.setRunning(false);
            sendMessage(ON_POST_EXECUTE_MESSAGE, result);
        }

		@Override
		final protected void onProgressUpdate(Object... progress)
		{
            sendMessage(ON_PROGRESS_UPDATE_MESSAGE, progress);
		}

		@Override
		final protected void onCancelled()
		{
            _fragment.setRunning(false);
            sendMessage(ON_CANCELLED_MESSAGE, null);
		}

		//endregion

		private void sendMessage(int what, Object data)
		{
            // The tag is read when the message is sent, so the fragment must already be added
            // under one. Progress varargs travel as an Object[] in obj and are cast back in
            // processMessage.
            Message message = new Message();
            message.what = what;
            message.obj = data;
            Bundle bundle = new Bundle(1);
            bundle.putString(EXTRA_FRAGMENT_TAG, _fragment.getTag());
            message.setData(bundle);

            _fragment.handler.sendMessage(message);
        }
	}

    private static class AsyncTaskFragmentPauseHandler extends PauseHandler
    {
        @Override
        protected final void processMessage(Activity activity, Message msg)
        {
            // Dispatch goes to the activity given to the handler, not to the fragment's _listener
            // field.
            switch(msg.what)
            {
                case ON_PRE_EXECUTE_MESSAGE:
                    ((AsyncTaskFragmentListener)activity).onPreExecute(msg.getData().getString(EXTRA_FRAGMENT_TAG));
                    break;
                case ON_POST_EXECUTE_MESSAGE:
                    ((AsyncTaskFragmentListener)activity).onPostExecute(msg.getData().getString(EXTRA_FRAGMENT_TAG), msg.obj);
                    break;
                case ON_PROGRESS_UPDATE_MESSAGE:
                    ((AsyncTaskFragmentListener)activity).onProgressUpdate(msg.getData().getString(EXTRA_FRAGMENT_TAG), (Object[])msg.obj);
                    break;
                case ON_CANCELLED_MESSAGE:
                    ((AsyncTaskFragmentListener)activity).onCancelled(msg.getData().getString(EXTRA_FRAGMENT_TAG));
                    break;
            }
        }
    }

	//endregion
}
