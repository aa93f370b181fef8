/*
 * Builds one checkable list row, either for a contact account or for a messages entry, and keeps
 * the inflated view and its checkbox so callers can read the selection later. Both constructors
 * route through bind, which must run before the view is touched, and each then hides the indicator
 * image that does not apply to that kind of row.
 */
package com.privino.migratorlib;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.privino.migrator.R;

class AccountListItem implements View.OnClickListener {
	MigAccount account;
	CheckBox checkBox;
	View view;
	
	AccountListItem( MigAccount account, LayoutInflater inflater ) {
		super();
		this.account = account;
		StringBuilder description = new StringBuilder();
		description
			.append( account.accountName )
			.append( ", " )
			.append( account.getContactCount() )
			.append( " contact" )
			;
		// Pluralizes the count: an account named "Work" with 1 contact reads "Work, 1 contact",
		// while 0 or 3 contacts get the trailing "s".
		if ( account.getContactCount() != 1 ) {
			description.append( 's' );
		}
		this.bind( account.getDisplayName(), description.toString(), inflater );
		// An account row shows no SMS indicator.
		view.findViewById(R.id.imgHasSMS)
			.setVisibility( View.GONE );
	}
	
	AccountListItem( LayoutInflater inflater, int messagesCount ) {
		super();
		// A null account marks this row as the messages entry rather than an account row.
		this.account = null;
		this.bind( "Messages", Integer.toString( messagesCount )+ " Messages", inflater );
		// The messages row shows no phonebook indicator.
		view.findViewById(R.id.imgHasPhB)
			.setVisibility( View.GONE );
	}

	void bind( String title, String description, LayoutInflater inflater ) {
		view = inflater.inflate(
			R.layout.simple_list_item_2_multiple_choice,
			null
			);
		TextView titleView = (TextView)(view.findViewById( android.R.id.text1 ));
		TextView descriptionView = (TextView)(view.findViewById( android.R.id.text2 ));
		checkBox = (CheckBox)(view.findViewById( R.id.checkBox ));
		titleView.setText( title );
		descriptionView.setText( description );
		// The whole row is the click target, so tapping anywhere on it toggles the checkbox
		// through onClick.
		view.setOnClickListener( this );
	}

	boolean isChecked() {
		return this.checkBox.isChecked();
	}

	public View getView() {
		return this.view;
	}

	public void onClick(View v) {
		this.checkBox.setChecked( ! this.checkBox.isChecked() );
	}
}
