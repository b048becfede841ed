/*
 * Backs a printer list in which each row shows the name, the MAC address and a marker for the
 * current default printer. Rows are keyed by MAC: Add replaces a matching entry in place or else
 * appends. getView reads the default from AppConfig at bind time. A tap that changes the default
 * then calls notifyDataSetChanged, which moves the marker to the tapped row.
 */
package tzone.btlogger.Page.Local;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tzone.btlogger.AppConfig;
import tzone.btlogger.Model.Printer;
import tzone.btlogger.R;

/**
 * PrinterActivity's list: one row per MAC; a tap makes that printer AppConfig.DefaultPrinter,
 * saves it and shows its name in labDefaultPrinter.
 */
public class ListView_PrinterListAdapter extends BaseAdapter {

	private LayoutInflater _Inflater;
	private Activity _Activity;
	/**
	 * This list is public and Add changes it without calling notifyDataSetChanged, so callers must
	 * notify the adapter after changing it.
	 */
	public List<Printer> _PrinterList = new ArrayList<Printer>();

	public ListView_PrinterListAdapter(Activity activity) {
		_Activity = activity;
		_Inflater = activity.getLayoutInflater();
	}

	/**
	 * A printer whose MAC is already listed replaces that row.
	 */
	public void Add(Printer printer) {
		for (int i = 0; i < _PrinterList.size(); i++) {
			// The MAC comparison is exact and case-sensitive, so every entry needs a non-null MAC
			// in one consistent case.
			if (_PrinterList.get(i).MacAddress.equals(printer.MacAddress)) {
				_PrinterList.set(i, printer);
				return;
			}
		}
		_PrinterList.add(printer);
	}

	public int getCount() {
		return _PrinterList.size();
	}

	public Object getItem(int position) {
		return _PrinterList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = _Inflater.inflate(R.layout.control_printer_list, parent, false);
		final Printer printer = _PrinterList.get(position);

		((TextView) convertView.findViewById(R.id.txtName)).setText(printer.Name != null ? printer.Name : "--");
		((TextView) convertView.findViewById(R.id.txtMacAddress)).setText(printer.MacAddress);
		boolean isDefault = AppConfig.DefaultPrinter != null && printer.MacAddress.equals(AppConfig.DefaultPrinter.MacAddress);
		convertView.findViewById(R.id.txtDefault).setVisibility(isDefault ? View.VISIBLE : View.GONE);

		//设为默认打印设备
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stores a reference to this row's Printer object, then calls SubmitChange at once
				// so the change is written out.
				AppConfig.DefaultPrinter = printer;
				AppConfig.SubmitChange();
				((TextView) _Activity.findViewById(R.id.labDefaultPrinter)).setText("" + printer.Name);
				notifyDataSetChanged();
			}
		});
		return convertView;
	}
}
