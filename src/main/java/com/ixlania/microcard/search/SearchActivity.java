package com.ixlania.microcard.search;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;

import com.ixlania.microcard.R;

/**
 * Base screen of the card searches: a search field above the list of results. The do* hooks and
 * setAdapter are empty here and meant to be overridden.
 */
public class SearchActivity extends ActionBarActivity {
	protected ListView lv_card;//结果列表
	protected View itemView;//点击时记录该项的View
	protected int position;//记录点击的位置
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		lv_card = (ListView)findViewById(R.id.activity_search_listview);
		SearchView searchView = (SearchView)findViewById(R.id.activity_search_searchview);
		setAdapter();
		
		lv_card.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				itemView = view;
				SearchActivity.this.position = position;
				doOnItemClick();
			}
		});
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener(){
			@Override
			public boolean onQueryTextSubmit(String query) {
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				doOnQueryTextChange(newText);
				return true;
			}
		});
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	public void setAdapter(){};
	
	/**
	 * itemView and position are already set when this is called.
	 */
	public void doOnItemClick(){};
	
	public void doOnQueryTextChange(String newText){};
}
