/*
 * Lists the deals saved on the device, read once from DBService when the screen is created, and
 * offers a menu action that deletes all of them. The order of the calls in onCreate matters.
 * initializeUI sets fm and the empty-list fragment, and initializeDB fills savedList. Only then
 * can initializeFragment decide whether to show the empty notice and populateTable bind savedList
 * to a savedAdapter. After a delete-all, initializeFragment runs again so the empty notice
 * appears.
 */
package com.drabelix.aussiebargain.aussiebargain;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drabelix.aussiebargain.aussiebargain.recycler.savedAdapter;
import com.drabelix.aussiebargain.aussiebargain.saveDeal.DBService;
import com.drabelix.aussiebargain.aussiebargain.saveDeal.DealSaved;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

public class SaveActivity extends BaseActivity {

	DBService dbService;
	private RecyclerView mRecyclerView;
	private RecyclerView.Adapter mAdapter;
	private RecyclerView.LayoutManager mLayoutManager;
	ArrayList<DealSaved> savedList;
	FragmentManager fm;
	FragmentTransaction ft;
	Fragment emptyListFrag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_save);
		initializeUI();
		initializeDB();
		initializeFragment();
		populateTable();
	}

	private void initializeUI() {
		getSupportActionBar().setTitle("Saved Deals");
		fm=getSupportFragmentManager();
		emptyListFrag=fm.findFragmentById(R.id.emptySavedFragment);
	}

	// shows the empty-list fragment when there are no saved deals
	public void initializeFragment(){
		ft=fm.beginTransaction();
		// Any saved deal hides the notice; an empty list shows it.
		if(savedList.size()>0){
			ft.hide(emptyListFrag);
		}
		else{
			ft.show(emptyListFrag);
		}
		ft.commit();
	}

	private void initializeDB() {
		dbService=DBService.getDbService();
		try {
			savedList=(ArrayList<DealSaved>) dbService.getAllDeal(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void populateTable() {
		mRecyclerView=findViewById(R.id.savedRecycle);
		mRecyclerView.setHasFixedSize(true);
		mLayoutManager=new LinearLayoutManager(this);
		mRecyclerView.setLayoutManager(mLayoutManager);
		// The adapter is built over savedList, which the delete-all action later clears and
		// redraws.
		mAdapter=new savedAdapter(savedList, this);
		mRecyclerView.setAdapter(mAdapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.save_delete_all, menu);
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId()==R.id.action_deleteAll){
			// An empty list gets a short notice and no dialog.
			if(savedList.size()==0){
				Snackbar.make(findViewById(R.id.savedRecycle),"Mate. It's empty.", Snackbar.LENGTH_SHORT).show();
				return true;
			}
			new AlertDialog.Builder(this)
					.setTitle("Delete All Saved Deals")
					.setMessage("Are you sure you want to delete all?")
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// continue with delete
							DBService dbService=DBService.getDbService();
							dbService.deleteAllSaved(SaveActivity.this);
							// Clears the in-memory list so it matches the emptied database before
							// the adapter redraws.
							savedList.clear();
							mAdapter.notifyDataSetChanged();
							Snackbar.make(findViewById(R.id.savedRecycle),"Deleted all saved deals", Snackbar.LENGTH_SHORT).show();
							// The list is now empty, so this shows the empty-list notice.
							initializeFragment();
						}
					})
					.setNegativeButton(android.R.string.no, null)
					.show();
			return true;
		}
		// Other items return false so their default handling still applies.
		return false;
	}

}
