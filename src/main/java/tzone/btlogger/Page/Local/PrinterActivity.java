/*
 * Lists Bluetooth devices bonded to this phone as printers and shows the name of
 * AppConfig.DefaultPrinter. onCreate first adds the devices the adapter already reports as bonded,
 * then registers a receiver for ACTION_FOUND and starts discovery; discovered devices are added
 * only if they are bonded too. Both paths go through Add, which pushes the printer into the list
 * adapter and refreshes the list. onResume refreshes the default-printer label and onDestroy
 * unregisters the receiver.
 */
package tzone.btlogger.Page.Local;

import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Set;

import tzone.btlogger.AppConfig;
import tzone.btlogger.Model.Printer;
import tzone.btlogger.R;

public class PrinterActivity extends ListActivity {

	private ImageView btnBack;
	private TextView labDefaultPrinter;
	
	/**
	 * getDefaultAdapter returns null on a device without Bluetooth, in which case getBondedDevices
	 * in onCreate throws.
	 */
	private BluetoothAdapter _BluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	
	private ListView_PrinterListAdapter _ListView_PrinterListAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_printer);

		btnBack = (ImageView) findViewById(R.id.btnBack);
		labDefaultPrinter = (TextView) findViewById(R.id.labDefaultPrinter);
		
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				PrinterActivity.this.finish();
			}
		});
		
		if(AppConfig.DefaultPrinter != null)
		{
			// The "" concatenation turns a null Name into the text "null" instead of throwing.
			labDefaultPrinter.setText("" + AppConfig.DefaultPrinter.Name);
		}
		
		if (_ListView_PrinterListAdapter == null) {
			_ListView_PrinterListAdapter = new ListView_PrinterListAdapter(this);
			setListAdapter(_ListView_PrinterListAdapter);
		}
		
		Set<BluetoothDevice> pairedDevices = _BluetoothAdapter.getBondedDevices();
	    if (pairedDevices.size() > 0) {
	        for (BluetoothDevice device : pairedDevices) {
	        	Printer _Printer = new Printer();
	        	_Printer.Name = device.getName();
	        	// Addresses are stored upper-cased, as in the discovery receiver.
	        	_Printer.MacAddress = device.getAddress().toUpperCase();
	        	_Printer.IsPair = true;
	        	Add(_Printer);
	        }
	    }
	    
	    IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // The receiver is registered before discovery starts so no ACTION_FOUND broadcast is
        // missed; onDestroy must unregister it.
        registerReceiver(searchDevices, filter);
        _BluetoothAdapter.startDiscovery();
	}
	
	 private final BroadcastReceiver searchDevices = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	            String action = intent.getAction();
	            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
	                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	                Printer _Printer = new Printer();
	                _Printer.Name = device.getName();
	                _Printer.MacAddress = device.getAddress().toUpperCase();
	                
	                // Unbonded devices are dropped, so discovery can only report devices that
	                // getBondedDevices may already have added above.
	                if(device.getBondState() == BluetoothDevice.BOND_BONDED)
	                {
	                	_Printer.IsPair = true;
	                	Add(_Printer);
	                }
	            }
	        }
	    };
	
	/**
	 * Adds one printer to the list adapter and redraws the list; errors are logged, not thrown, so
	 * one bad device does not stop the rest.
	 */
	private void Add(Printer printer) {
		try {
			if (_ListView_PrinterListAdapter != null) {
				_ListView_PrinterListAdapter.Add(printer);
				_ListView_PrinterListAdapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			Log.e("PrinterActivity", "AddOrUpdate:" + e.toString());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_print, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		// Refreshed here so the label follows any change to AppConfig.DefaultPrinter made while
		// this screen was in the background.
		if(AppConfig.DefaultPrinter != null)
		{
			labDefaultPrinter.setText("" + AppConfig.DefaultPrinter.Name);
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(searchDevices);
		super.onDestroy();
	}
}
