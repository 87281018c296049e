/*
 * Shows one row for each title in the launcher titles array. A tap loads the class named at the
 * same position of the launcher classes array: an activity is started, and any other class is
 * built with its no-argument constructor and handed this context through runIntent.
 */
package com.mivorio.dev260045.app438101;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The program's start: lists its parts by title and opens the one picked.
 */
public class LauncherActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
	/**
	 * Lines up with the shown titles, since row i picks classNames[i], so both arrays need the
	 * same order and length.
	 */
	private String[] classNames;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		classNames = getResources().getStringArray(R.array.launcher_classes);
		ListView list = new ListView(this);
		list.setId(android.R.id.list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.launcher_titles)));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			Class<?> part = Class.forName(classNames[position]);
			if (Activity.class.isAssignableFrom(part)) {
				startActivity(new Intent(this, part));
			} else {
				// the store links are no screens: they open their link themselves
				part.getMethod("runIntent", Context.class).invoke(part.newInstance(), this);
			}
		} catch (ReflectiveOperationException e) {
			// A missing class, constructor or runIntent method, or an exception thrown inside
			// runIntent, ends the app here rather than leaving the tap silent.
			throw new IllegalStateException(e);
		}
	}
}
