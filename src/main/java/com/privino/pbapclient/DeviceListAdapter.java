/*
 * Backs a list of Bluetooth devices kept in a Vector with one entry per address. addOrUpdateDevice
 * adds an entry for a new address or refreshes the name of a known one, and calls
 * notifyDataSetChanged only when the list changed. getView fills a recycled or freshly inflated
 * row with the name, the address and an icon chosen by major device class. Positions index the
 * vector directly and also serve as item ids.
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

import java.util.Iterator;
import java.util.Vector;

@TargetApi(5)
class DeviceListAdapter extends BaseAdapter
{
	Vector<DeviceInfo> devices = new Vector<DeviceInfo>();
	LayoutInflater inflater;

	public DeviceListAdapter(LayoutInflater inflater)
	{
		this.inflater = inflater;
	}
	
	void addOrUpdateDevice(BluetoothDevice device)
	{
		Iterator<DeviceInfo> iterator = devices.iterator();
		while (iterator.hasNext())
		{
			DeviceInfo deviceInfo = iterator.next();
			// Matching by address means repeated reports of one device update a single entry.
			if (!deviceInfo.address.equals(device.getAddress()))
				continue;
			
			// Only the name is refreshed for a known device; pairing state and class keep the
			// values captured when it was first added.
			if (deviceInfo.name == null || !deviceInfo.name.equals(device.getName()))
			{
				deviceInfo.name = device.getName();
				this.notifyDataSetChanged();
			}
			return;
		}

		DeviceInfo deviceInfo = new DeviceInfo();
		deviceInfo.address = device.getAddress();
		deviceInfo.name = device.getName();
		deviceInfo.paired = device.getBondState() == BluetoothDevice.BOND_BONDED;
		deviceInfo.deviceClass = device.getBluetoothClass().getMajorDeviceClass();
		
		devices.add(deviceInfo);
		this.notifyDataSetChanged();		
	}

	public int getCount()
	{
		return devices.size();
	}

	public Object getItem(int position)
	{
		return devices.elementAt(position);
	}

	public long getItemId(int position)
	{
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewGroup itemView = (ViewGroup)convertView;
		// A recycled row is reused as is; every field is set below, so values left from another
		// device are overwritten.
		if (itemView == null)
			itemView = (ViewGroup)inflater.inflate(R.layout.pbap_bt_device_list_item, null);

		DeviceInfo deviceInfo = devices.elementAt(position);
		
        String name = deviceInfo.name;
        if (!deviceInfo.paired)
        	name += " [NOT PAIRED]";

        ((TextView)itemView.findViewById(R.id.pbap_text1)).setText(name);
        ((TextView)itemView.findViewById(R.id.pbap_text2)).setText(deviceInfo.address);

        // Set the device icon according to the major device class.

        int iconId;
        // Any major class other than computer or audio/video, including an unknown one, gets the
        // phone icon.
        switch (deviceInfo.deviceClass)
        {
        	case BluetoothClass.Device.Major.PHONE:
                iconId = R.drawable.hardware_phone;
                break;
        	case BluetoothClass.Device.Major.AUDIO_VIDEO:
                iconId = R.drawable.hardware_headset;
                break;
        	case BluetoothClass.Device.Major.COMPUTER:
                iconId = R.drawable.hardware_computer;
                break;
            default:
                iconId = R.drawable.hardware_phone;
        }
        ((ImageView)itemView.findViewById(R.id.pbap_image1)).setImageResource(iconId);

		return itemView;
	}
}
