/*
 * Backs a list view of discovered Bluetooth devices, one ObexDevice per address. addDevice adds
 * new devices or renames known ones and notifies the list. getView fills each row with the name, a
 * pairing note, the address and an icon chosen by major class.
 */
package com.privino.pbapclient;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.privino.migrator.R;

import java.util.Vector;

@TargetApi(5)
class ObexDevicesAdapter extends BaseAdapter {
	LayoutInflater mLi;
	Vector<ObexDevice> mItems;
	
	public ObexDevicesAdapter(LayoutInflater li) {
		mItems = new Vector <ObexDevice> ();
		mLi = li;
	}
	
	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int i) {
		return mItems.elementAt(i);
	}

	@Override
	public long getItemId(int i) {
		// Ids are just list positions.
		return i;
	}

	@Override
	public View getView(int pos, View view, ViewGroup viewgroup) {
		ViewGroup vGroup;
        // Reuses the recycled row when the list supplies one, instead of inflating a new layout.
        if( view == null ) {
        	vGroup = (ViewGroup)mLi.inflate(R.layout.pbap_bt_device_list_item, null);
        }
        else {
        	vGroup = (ViewGroup)view;
        }
    	ObexDevice device = mItems.elementAt(pos);
		String name = device.name;
		if (!device.bonded)
			name += " [NOT PAIRED]"; 
		TextView tv = (TextView) vGroup.findViewById(R.id.pbap_text1);
		tv.setText(name);
		tv = (TextView) vGroup.findViewById(R.id.pbap_text2);
		tv.setText(device.address);
		// The phone icon stays as the default for every class except the three listed.
		int icon = R.drawable.hardware_phone;
		switch (device.bluetoothClass) {
		case BluetoothClass.Device.Major.COMPUTER:
			icon = R.drawable.hardware_computer; break;
		case BluetoothClass.Device.Major.PHONE:
			icon = R.drawable.hardware_phone; break;
		case BluetoothClass.Device.Major.AUDIO_VIDEO:
			icon = R.drawable.hardware_headset; break;
		}
		ImageView iv = (ImageView) vGroup.findViewById(R.id.pbap_image1);
		iv.setImageResource(icon);
		
		return vGroup;
	}

	void addDevice(BluetoothDevice device) {
		// Devices are matched by address; a repeat sighting only refreshes a missing or changed
		// name and never updates pairing or class.
		for (ObexDevice d: mItems) {
			if (d.address.equals(device.getAddress())) {
				if (d.name == null || !d.name.equals(device.getName())) {
					d.name = device.getName();
					notifyDataSetChanged();
				}
				return;
			}
		}
		ObexDevice obexDevice = new ObexDevice();
		obexDevice.address = device.getAddress();
		obexDevice.name = device.getName();
		// Pairing state and major class are recorded once, at first sighting.
		obexDevice.bonded = device.getBondState() == BluetoothDevice.BOND_BONDED;
		obexDevice.bluetoothClass = device.getBluetoothClass().getMajorDeviceClass();
		mItems.add(obexDevice);
		notifyDataSetChanged();
	}
}
