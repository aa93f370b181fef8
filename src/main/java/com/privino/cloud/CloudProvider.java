package com.privino.cloud;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.k;
import android.support.v4.app.u;
import android.support.v7.widget.as;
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
	public static class CloudListFragment extends u implements
	as.b_2 {

	    /**
	     * Options are passed through the fragment arguments so they survive recreation; they are
	     * read back in a(Bundle).
	     */
	    public static CloudListFragment newInstance(boolean menu, boolean mobiledit) {
	    	CloudListFragment res = new CloudListFragment();
	        Bundle b = new Bundle();
	        b.putBoolean("menu", menu);
	        b.putBoolean("mobiledit", mobiledit);
	        res.g(b);
	    	return res;
	    }
	    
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
				// Rows are recycled: a new view gets a holder stored as its tag, and a reused view
				// takes its holder back from the tag.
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
		
		Vector<CloudProvider> providers;
		boolean menuMode;
		boolean mobileEdit;
		CloudActionListener listener;
		CloudProvider selected; 

		
		@Override
		public View a(LayoutInflater inflater,
				ViewGroup container, Bundle savedInstanceState) {
			this.a(new CloudListAdapter(inflater, providers));
			return super.a(inflater, container, savedInstanceState);
		}
		
		@Override
		public void a(Bundle savedInstanceState) {
			super.a(savedInstanceState);
			d(true);
			menuMode = g().getBoolean("menu");
			mobileEdit = g().getBoolean("mobiledit");
			Context ctx = h();
			providers = new Vector<CloudProvider>();
			providers.add(GoogleDriveCloud.getInstance(ctx));
			providers.add(DropboxProvider.getInstance(ctx));
			// OneDrive is listed only above SDK level 14; Mobiledit only when the mobiledit
			// argument is set.
			if (AndroidCompat.getSdkVersion() > 14)
				providers.add(OneDriveCloud.getInstance(ctx));
			if(mobileEdit)
				providers.add(MobileditCloud.getInstance(ctx));
		}

		@Override
		public void a(View view, Bundle savedInstanceState) {
			super.a(view, savedInstanceState);
            a().setDivider(new ColorDrawable(0));
            // Divider height is 2dp turned into pixels for this screen's density.
            a().setDividerHeight((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, j().getDisplayMetrics())); 
		}

		@Override
		public void a(ListView list, View view, int position, long id) {
			selected = providers.get(position);
			// In menu mode a tap opens the provider's popup menu, and the chosen item id is sent
			// from a(MenuItem); otherwise the tap is sent straight on as action 0.
			if(menuMode) {
				as menu = selected.createPopupMenu(this, view);
				if(menu != null) {
					menu.a(this);
					menu.c();
				}
			} else
				if(listener != null)
					listener.onItemAction(selected, 0);
		}

		public void setListener(CloudActionListener listener) {
			this.listener = listener;
		}

		@Override
		public boolean a(MenuItem item) {
			listener.onItemAction(selected, item.getItemId());
			return false;
		}

	}
	

	public CloudProvider(String name, int iconRes) {
		this.name = name;
		this.iconRes = iconRes;
	}
	

	public AsyncTask<Void, Void, Void> createTask(CloudActionListener listener) { return null; }
	
	public as createPopupMenu(k fragment, View anchor) {
		as menu = new as(fragment.h(), anchor);
		menu.b().inflate(R.menu.cloud, menu.a());
		// Signed-in providers lose the login item; signed-out ones keep only login.
		if(isAuthorized())
			menu.a().removeItem(R.id.cloudLogin);
		else {
			menu.a().removeItem(R.id.cloudForget);
			menu.a().removeItem(R.id.cloudChange);
			menu.a().removeItem(R.id.cloudDelete);
			menu.a().removeItem(R.id.cloudManage);
		}
		return menu;
	}

	public k createFragment(Context context, int processType) { return null; }

	public boolean isSupported() { return false; }
	public abstract boolean isAuthorized();
	public String getAuthStatus() {	return isAuthorized() ? "Authorized" : "Not authorized"; }
	public Result deleteBackup(BackupInfo b) { return Result.notImplemented(); }
	public abstract MobilEditExporter.ExportOutput createWriter(String label);
	
	public File readFile(String path) { return null; };
	public long getFileSize(String path) { return 0; }
	public long getFolderSize(String path) { return 0; }
	
	public void onLogout(Context ctx) { }

	public static interface CloudActionListener {
		void onItemAction(CloudProvider provider, int action);
		void onLoadFinished(boolean ok);
		void onBackupsLoaded(Vector<BackupInfo> backups);
	}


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
			// Only one output stream can be handed out; a second call throws because the first
			// buffer would be lost.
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
