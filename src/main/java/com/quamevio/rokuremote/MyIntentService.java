/*
 * Abstract IntentService base that only passes the worker thread's name to the superclass.
 */
package com.quamevio.rokuremote;

import android.app.IntentService;

/**
 * The base of HTTPIntentService: an IntentService that runs each started intent on its worker
 * thread, one at a time.
 */
public abstract class MyIntentService extends IntentService {

	public MyIntentService(String name) {
		super(name);
	}
}
