package com.miremex.util;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listeners, each once, safe to change while they are being notified.
 */
public class ALListenerList<L> extends CopyOnWriteArrayList<L> {
	private static final long serialVersionUID = 1L;

	public void addImpl(L listener) {
		addIfAbsent(listener);
	}

	public void removeImpl(L listener) {
		remove(listener);
	}
}
