package com.mivorio.dev260045.app438101;

import android.content.ContentProvider;

/**
 * An abstract subclass of {@link ContentProvider} intended for providers backed by a SQLite database.
 */
public abstract class SQLiteContentProvider extends ContentProvider {
	/**
	 * Holds a per-thread flag so that each thread tracks its own transaction state.
	 */
	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
