/*
 * Queues CommonUtils.Callback tasks as Handler message payloads and runs them later, but only
 * while the activity is still alive. The handler reaches the activity only through a weak
 * reference, so a pending message does not keep the activity reachable. At dispatch, the task is
 * dropped once the activity is finishing or destroyed.
 */
package com.lorsalix.mamamia.act;

import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.lorsalix.mamamia.CommonUtils;

import java.lang.ref.WeakReference;

public class HandlerAct extends BaseAct {

	/**
	 * Built while the activity object is constructed; the no-argument Handler constructor binds it
	 * to that thread's looper.
	 */
	public ActivityHandler			handler2		=   new ActivityHandler(this);

	/** Set once a screen opened for an invalid account (extra accountValid) has dealt with it. */
	public static boolean			accountInvalidHandled;


	/**
	 * A delay of zero or less falls through to postTask, so the task is sent for immediate
	 * dispatch instead of being scheduled.
	 */
	public void postTaskDelayed( final CommonUtils.Callback task, final Long delay ) {

		if( delay <= 0 ) {

			postTask( task );

			return;
		}


		Message message =   Message.obtain();

		message.obj     =   task;

		handler2.sendMessageDelayed( message, delay );
	}


	public void postTask( final CommonUtils.Callback task ) {

		Message message =   Message.obtain();

		message.obj     =   task;

		handler2.sendMessage( message );
	}


	private static class ActivityHandler extends Handler {

		private WeakReference<HandlerAct>			activityRef;


		ActivityHandler( HandlerAct activity ) {

			activityRef     =   new WeakReference<HandlerAct>( activity );
		}


		@Override
		public void dispatchMessage( Message message ) {

			super.dispatchMessage( message );

			final HandlerAct    act     =   activityRef.get();

			// isDestroyed exists only from API 17, so older devices rely on the reference and
			// isFinishing checks alone; a message whose obj is not a Callback is ignored.
			if( act != null &&

			( Build.VERSION.SDK_INT < 17 || !act.isDestroyed() ) &&

			!act.isFinishing() &&

			message != null &&
			message.obj != null &&
			message.obj instanceof CommonUtils.Callback ) {

				((CommonUtils.Callback) message.obj).onResult();
			}
		}
	}

}
