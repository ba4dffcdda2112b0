/*
 * Base for the reminder screens that adds no behaviour of its own: onCreate only defers to
 * BaseAct.
 */
package com.lorsalix.mamamia.act.reminder;

import android.os.Bundle;

import com.lorsalix.mamamia.act.BaseAct;

public class ReminderBaseAct extends BaseAct {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
