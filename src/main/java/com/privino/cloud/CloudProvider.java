/*
 * Base class for cloud storage back ends, plus the list screen that shows them. Subclasses give a
 * name and an icon, implement isAuthorized and createWriter, and may override the default methods
 * for listing, deleting, reading files and sizes. CloudListFragment builds its provider list in
 * onCreate and shows each provider's name, auth status and icon through CloudListAdapter. It
 * reports taps to a CloudActionListener, either directly or through the provider's popup menu.
 * BufferedExportWriter gives export writers an in-memory main stream and a zip archive for
 * attached files.
 */
package com.privino.cloud;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.PopupMenu;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.privino.connector.core.AndroidCompat;
import com.privino.migrator.R;
import com.privino.migratorlib.MobilEditExporter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public abstract class CloudProvider {
	public int iconRes;
	public String name;
	public static class CloudListFragment extends ListFragment implements
	PopupMenu.OnMenuItemClickListener {

	    /**
	     * Options are passed through the fragment arguments so they survive recreation; they are
	     * read back in onCreate.
	     */
	    public static CloudListFragment newInstance(boolean menu, boolean mobiledit) {
	    	CloudListFragment res = new CloudListFragment();
	        Bundle b = new Bundle();
	        b.putBoolean("menu", menu);
	        b.putBoolean("mobiledit", mobiledit);
	        res.setArguments(b);
	    	return res;
	    }
	    
		/**
		 * Adapts the provider vector to list rows. Item ids are simply positions, so they match
		 * indexes into the same vector.
		 */
		static class CloudListAdapter extends BaseAdapter {
			LayoutInflater	inflater;
			Vector<CloudProvider> providers;

			static class ProviderViewHolder {
				TextView title;
				TextView subtitle;
				ImageView icon;
			}

			CloudListAdapter(LayoutInflater inflater,
					Vector<CloudProvider> providers) {
				this.inflater = inflater;
				this.providers = providers;
			}

			@Override
			public int getCount() {
				return providers.size();
			}

			@Override
			public Object getItem(int position) {
				return providers.elementAt(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = convertView;
				ProviderViewHolder holder;
				// A row is inflated only when there is no recycled view. Its holder is stored as
				// the view tag, so recycled rows skip the findViewById lookups.
				if (view == null) {
					view = inflater.inflate(R.layout.cloud_list_item, parent, false);
					holder = new ProviderViewHolder();
					holder.title = (TextView)view.findViewById(R.id.textView1);
					holder.icon = (ImageView)view.findViewById(R.id.imageView);
					holder.subtitle = (TextView)view.findViewById(R.id.textView2);
					view.setTag(holder);
				} else
					holder = (ProviderViewHolder) view.getTag();
				CloudProvider provider = providers.elementAt(position);
				holder.title.setText(provider.name);
				holder.subtitle.setText(provider.getAuthStatus());
				holder.icon.setImageResource(provider.iconRes);
				return view;
			}

		}
		
		/**
		 * providers is filled in onCreate. selected keeps the provider that was tapped last, so
		 * that onMenuItemClick can pass it to the listener after the popup closes.
		 */
		Vector<CloudProvider> providers;
		boolean menuMode;
		boolean mobileEdit;
		CloudActionListener listener;
		CloudProvider selected; 

		
		@Override
		public View onCreateView(LayoutInflater inflater,
				ViewGroup container, Bundle savedInstanceState) {
			// The adapter is given the vector built in onCreate, which runs before onCreateView.
			this.setListAdapter(new CloudListAdapter(inflater, providers));
			return super.onCreateView(inflater, container, savedInstanceState);
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// A retained instance keeps providers, listener and selected across configuration
			// changes instead of being rebuilt from the arguments.
			setRetainInstance(true);
			menuMode = getArguments().getBoolean("menu");
			mobileEdit = getArguments().getBoolean("mobiledit");
			Context ctx = getContext();
			providers = new Vector<CloudProvider>();
			// Each provider is a shared instance from its class's getInstance. The order of adding
			// sets the list order and therefore the positions used on click. OneDrive is added
			// only above SDK 14, and Mobiledit only when the option is set.
			providers.add(GoogleDriveCloud.getInstance(ctx));
			providers.add(DropboxProvider.getInstance(ctx));
			if (AndroidCompat.getSdkVersion() > 14)
				providers.add(OneDriveCloud.getInstance(ctx));
			if(mobileEdit)
				providers.add(MobileditCloud.getInstance(ctx));
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
            // Uses a transparent divider 2 dp high, converted to pixels for the screen density.
            getListView().setDivider(new ColorDrawable(0));
            getListView().setDividerHeight((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics())); 
		}

		@Override
		public void onListItemClick(ListView list, View view, int position, long id) {
			selected = providers.get(position);
			// In menu mode a tap opens the provider's popup menu, and the chosen item id is sent
			// from onMenuItemClick; otherwise the tap is sent straight on as action 0.
			if(menuMode) {
				// A subclass may return no menu, and then the tap does nothing further.
				PopupMenu menu = selected.createPopupMenu(this, view);
				if(menu != null) {
					menu.setOnMenuItemClickListener(this);
					menu.show();
				}
			} else
				if(listener != null)
					listener.onItemAction(selected, 0);
		}

		public void setListener(CloudActionListener listener) {
			this.listener = listener;
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			listener.onItemAction(selected, item.getItemId());
			return false;
		}

	}
	

	public CloudProvider(String name, int iconRes) {
		this.name = name;
		this.iconRes = iconRes;
	}
	

	/**
	 * These defaults make a provider that does not override them list nothing (null task), show no
	 * login screen (null fragment), report itself unsupported, answer deletes with "Not
	 * implemented", read no files and report sizes of 0.
	 */
	public AsyncTask<Void, Void, Void> createTask(CloudActionListener listener) { return null; }
	
	/**
	 * Starts from the full cloud menu and removes items: an authorized provider loses the login
	 * entry, and any other provider loses forget, change, delete and manage.
	 */
	public PopupMenu createPopupMenu(Fragment fragment, View anchor) {
		PopupMenu menu = new PopupMenu(fragment.getContext(), anchor);
		menu.getMenuInflater().inflate(R.menu.cloud, menu.getMenu());
		if(isAuthorized())
			menu.getMenu().removeItem(R.id.cloudLogin);
		else {
			menu.getMenu().removeItem(R.id.cloudForget);
			menu.getMenu().removeItem(R.id.cloudChange);
			menu.getMenu().removeItem(R.id.cloudDelete);
			menu.getMenu().removeItem(R.id.cloudManage);
		}
		return menu;
	}

	public Fragment createFragment(Context context, int processType) { return null; }

	public boolean isSupported() { return false; }
	public abstract boolean isAuthorized();
	/**
	 * This text is the subtitle of the provider's row in CloudListFragment.
	 */
	public String getAuthStatus() {	return isAuthorized() ? "Authorized" : "Not authorized"; }
	public Result deleteBackup(BackupInfo b) { return Result.notImplemented(); }
	public abstract MobilEditExporter.ExportOutput createWriter(String label) throws IOException;
	
	public File readFile(String path) { return null; };
	public long getFileSize(String path) { return 0; }
	public long getFolderSize(String path) { return 0; }
	
	public void onLogout(Context ctx) { }

	public static interface CloudActionListener {
		void onItemAction(CloudProvider provider, int action);
		void onLoadFinished(boolean ok);
		void onBackupsLoaded(Vector<BackupInfo> backups);
	}


	/**
	 * Collects the main export stream in memory in buffer and collects attached files in a
	 * ZipArchive. Subclasses read both when they finish.
	 */
	public static abstract class BufferedExportWriter extends MobilEditExporter.ExportOutput {
		ByteArrayOutputStream buffer;
		MobilEditExporter.ZipArchive exporter;
	
		public BufferedExportWriter() {
			try {
			exporter = new MobilEditExporter.ZipArchive();
			} catch(IOException x) { }
		}
		
		@Override
		public OutputStream getOutputStream() {
			// A second call throws Error, so the buffered main output is created once and never
			// replaced.
			if(buffer != null)
				throw new Error("createOutputStreamMain called twice");
			buffer = new ByteArrayOutputStream();
			return buffer;
		}

		@Override
		public void writeFile(String path, InputStream stream, int size) throws IOException {
			exporter.addStream(path, stream, size);
		}
		
	}

}
