/*
 * Backs a ListView of devices being synced, showing each one's name, MAC address, serial number,
 * latest temperature and humidity, and its download state. A second list holds one status record
 * per device at the same index, built in the constructor from the device list. getView reads both
 * lists by row position. The UpdateStatus overloads change records by MAC address or by position,
 * and Delete removes the same index from both lists so they stay aligned. Neither update method
 * redraws anything, so new status only appears when rows are next rendered.
 */
package tzone.btlogger.Page.Local;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.TZONE.Bluetooth.Temperature.Model.Device;
import com.TZONE.Bluetooth.Utils.StringUtil;
import com.TZONE.Bluetooth.Utils.TemperatureUnitUtil;

import java.util.ArrayList;
import java.util.List;

import tzone.btlogger.AppConfig;
import tzone.btlogger.R;

public class ListView_SyncDeviceListAdapter extends BaseAdapter {

	private LayoutInflater _Inflater;
	private Activity _Activity;
	public List<Device> _DeviceList;

    /**
     * Records are matched to devices by index, and only devices present at construction get one. A
     * device added to _DeviceList later has no record, so its row's status lookup throws and the
     * exception is logged.
     */
    public List<String[]> _DeviceList_Status; // MacAddress,Status(0:in progress,1:fail,2:completed),DownloadProgress

	public ListView_SyncDeviceListAdapter(Activity activity, List<Device> list) {
		_Activity = activity;
		_DeviceList = list;
		_Inflater = activity.getLayoutInflater();

        _DeviceList_Status = new ArrayList<String[]>();
        for(int i = 0; i < _DeviceList.size(); i++)
        {
            // Every device starts as in progress with 0 progress, which getView renders as "--".
            String[] s = {_DeviceList.get(i).MacAddress, "0", "0"};
           _DeviceList_Status.add(s);
        }
	}

	public int getCount() {
		return _DeviceList.size();
	}

	public Object getItem(int position) {
		return _DeviceList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
        Device device;

		try {
            device = _DeviceList.get(position);

            // A recycled row already carries its ViewHolder in the tag, so the findViewById
            // lookups run only when a row is first inflated.
            if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				holder = new ViewHolder();
				convertView = _Inflater.inflate(R.layout.control_sync_device_list, null);
				holder.txtIndex = (TextView) convertView.findViewById(R.id.txtIndex);
				holder.txtName = (TextView) convertView.findViewById(R.id.txtName);
				holder.txtMacAddress = (TextView) convertView.findViewById(R.id.txtMacAddress);
                holder.txtSN = (TextView) convertView.findViewById(R.id.txtSN);
                holder.layoutTemperature = (LinearLayout) convertView.findViewById(R.id.layoutTemperature);
                holder.txtTemperature = (TextView) convertView.findViewById(R.id.txtTemperature);
                holder.txtHumidity = (TextView) convertView.findViewById(R.id.txtHumidity);
                holder.txtProgress = (TextView) convertView.findViewById(R.id.txtProgress);
				convertView.setTag(holder);
			}

			// Rows are numbered from one, so position 0 shows "1".
			holder.txtIndex.setText(position + 1 + "");
			String name = "--";
			if (device.Name != null && !device.Name.equals("")) {
				name = device.Name;
			}
			holder.txtName.setText(name);
			holder.txtMacAddress.setText(device.MacAddress);
            holder.txtSN.setText("--");
            if (device.SN != null && !device.SN.isEmpty()) {
                holder.txtSN.setText(device.SN);
            }
            holder.txtTemperature.setText("-- ");
            // A value of -1000 keeps the placeholder. Any other reading is formatted in the unit
            // set in AppConfig.
            if (device.Temperature != -1000) {
                holder.txtTemperature.setText(new TemperatureUnitUtil(device.Temperature).GetStringTemperature(AppConfig.TemperatureUnit));
            }
            holder.txtHumidity.setText("--");
            if (device.Humidity != -1000) {
                holder.txtHumidity.setText(StringUtil.ToString(device.Humidity,1) + " %");
            }

            try {
                String[] deviceStatus = _DeviceList_Status.get(position);
                int status = Integer.parseInt(deviceStatus[1]);
                int downloadProgress = Integer.parseInt(deviceStatus[2]);
                // The colour is reset to grey on every bind because a recycled view may still be
                // red from a row that failed.
                holder.txtProgress.setTextColor(Color.parseColor("#808080"));

                if(status == 1) { // Fail
                    holder.txtProgress.setText("X");
                    holder.txtProgress.setTextColor(Color.RED);
                }
                else if(status == 2) {// Success
                    holder.txtProgress.setText("√");
                }
                else {
                    // While in progress, a status of 0 with progress 45 shows "45%". Progress of 0
                    // or less shows "--".
                    if(downloadProgress > 0) {
                        holder.txtProgress.setText(downloadProgress + "%");
                    }
                    else {
                        holder.txtProgress.setText("--");
                    }
                }

            } catch (Exception ex) {
                Log.e("SyncDeviceListAdapter", "getView status=> ex:" + ex.toString());
            }
		} catch (Exception ex) {
			Log.e("SyncDeviceListAdapter", "getView => ex:" + ex.toString());
		}

        return convertView;
    }

    /**
     * Only the first record whose MAC equals macAddress is changed. An unknown address changes
     * nothing.
     */
    public void UpdateStatus(String macAddress, int status, int downloadProgress)
    {
        try {
            for (int i = 0; i < _DeviceList_Status.size(); i++) {
                String[] s = _DeviceList_Status.get(i);
                if (s[0].equals(macAddress)) {
                    s[1] = "" + status;
                    s[2] = "" + downloadProgress;
                    _DeviceList_Status.set(i, s);
                    break;
                }
            }
        }
        catch (Exception ex){
            Log.e("SyncDeviceListAdapter", "UpdateStatus => ex:" + ex.toString());
        }
    }

    /**
     * This overload works by position: ProgressList[i] updates the status record at index i. A
     * negative value marks failure with 0 progress, exactly 100 marks completion, and any other
     * value, including one above 100, stays in progress. For example, [-1, 100, 30] gives fail,
     * done and "30%". If ProgressList is longer than the record list, the lookup throws, and only
     * the earlier entries have been updated.
     */
    public void UpdateStatus(List<Integer> ProgressList)
    {
        try {
            for (int i = 0; i < ProgressList.size(); i++) {
                String[] s = _DeviceList_Status.get(i);
                int value = ProgressList.get(i);

                if(value < 0) {
                    s[1] = "1";
                    s[2] = "0";
                }
                else if(value == 100) {
                    s[1] = "2";
                    s[2] = "" + value;
                }
                else {
                    s[1] = "0";
                    s[2] = "" + value;
                }
            }
        }
        catch (Exception ex){
            Log.e("SyncDeviceListAdapter", "UpdateStatus => ex:" + ex.toString());
        }

    }

	/**
	 * Holds the row's child views so that a recycled row can be rebound without searching its
	 * layout again.
	 */
	public final class ViewHolder {
		public TextView txtIndex;
		public TextView txtName;
		public TextView txtMacAddress;
		public TextView txtSN;
        public LinearLayout layoutTemperature;
        public TextView txtTemperature;
        public TextView txtHumidity;
        public TextView txtProgress;
    }

    /**
     * The same index is removed from both lists so the status records stay aligned with the
     * devices. An out-of-range index throws, and the exception is caught and logged.
     */
    public void Delete(int index) {
        try {
           _DeviceList.remove(index);
            _DeviceList_Status.remove(index);
        }
        catch (Exception ex){
            Log.e("SyncDeviceListAdapter", "UpdateStatus => ex:" + ex.toString());
        }
    }

}
