/*
 * Shows one stored report's time range and print summary, lets the user narrow that range, and
 * sends the loaded report to the default Bluetooth printer. onCreate reads the report ID and calls
 * LoadData with no range, which fetches the full report on a worker thread and records its bounds
 * in BeginTime and EndTime. InputTime's dialog takes a narrower local-time range, checks it
 * against those bounds and calls LoadData again with it. Submit hands the current _Report to
 * Print, which connects a PrintHelper and polls it from another worker thread. The worker threads
 * and UI handlers share _Report, the bounds, isShow and the dialog fields.
 */
package tzone.btlogger.Page.Local;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.TZONE.Bluetooth.Utils.AppUtil;
import com.TZONE.Bluetooth.Utils.DateUtil;

import java.util.Date;

import tzone.btlogger.AppConfig;
import tzone.btlogger.Core.PrintHelper;
import tzone.btlogger.Core.ReportHelper;
import tzone.btlogger.Model.Report;
import tzone.btlogger.R;

public class PrintReportActivity extends Activity {

	private ImageView btnBack;
	private TextView labTimeRange;
	private TextView labPrintInfo;
	private Button btnUpdateTime;
	private Button btnSubmit;
	private ProgressDialog _ProgressDialog;
	private Dialog _AlertDialog;

	private PrintHelper _Print = null;

	/**
	 * Read from the launching intent's "ID" extra and passed to ReportHelper.GetReport on every
	 * load.
	 */
	private String ReportID = "";
	/**
	 * Replaced only when a load returns a report; the time dialog pre-fills from it and Submit
	 * prints it.
	 */
	private Report _Report;

	/**
	 * Set only by a load with no range, so they keep the full report's span and the range check in
	 * InputTime always compares against that span.
	 */
	private Date BeginTime;
	private Date EndTime;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_print_report);

		btnBack = (ImageView) findViewById(R.id.btnBack);
		labTimeRange = (TextView) findViewById(R.id.labTimeRange);
		labPrintInfo = (TextView) findViewById(R.id.labPrintInfo);
		btnUpdateTime = (Button) findViewById(R.id.btnUpdateTime);
		btnSubmit = (Button) findViewById(R.id.btnSubmit);

		// With no extras, b is null and getString throws, which shows the toast and calls finish;
		// finish does not return from onCreate, so the listeners and LoadData below still run.
		try {
			Bundle b = getIntent().getExtras();
			ReportID = b.getString("ID");
		} catch (Exception e) {
			Toast.makeText(this, getString(R.string.lan_111), Toast.LENGTH_SHORT).show();
			this.finish();
		}

		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				PrintReportActivity.this.finish();
			}
		});

		labTimeRange.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				try {
					InputTime();
				} catch (Exception e) {
					isShow = false;
				}
			}
		});

		btnUpdateTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				try {
					InputTime();
				} catch (Exception e) {
					isShow = false;
				}
			}
		});

		btnSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Passes whatever _Report holds at tap time, which is null until a load has
				// finished.
				Print(_Report);
			}
		});

		LoadData(null, null);
	}

	/**
	 * Set while the time dialog is open, so a second tap on the label or button does not stack
	 * another dialog. The OK, cancel and dismiss paths all clear it, and so does a failure to open
	 * it (no report loaded yet).
	 */
	boolean isShow = false;

	/**
	 * Builds a two-row form in code, one label and one 200dp-wide field each for begin and end
	 * time, and shows it in a dialog whose OK handler reloads the report for the entered range.
	 */
	public void InputTime() {
		if (isShow)
			return;
		isShow = true;

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));

		LinearLayout layBeginTime = new LinearLayout(this);
		layBeginTime.setOrientation(LinearLayout.HORIZONTAL);
		layBeginTime.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));

		TextView labBeginTime = new TextView(this);
		labBeginTime.setText("  " + getString(R.string.lan_66));

		final EditText txtBeginTime = new EditText(this);
		txtBeginTime.setLayoutParams(new LayoutParams(AppUtil.dip2px(this, 200),
				LayoutParams.WRAP_CONTENT));
		layBeginTime.addView(labBeginTime);
		layBeginTime.addView(txtBeginTime);

		layout.addView(layBeginTime);

		LinearLayout layEndTime = new LinearLayout(this);
		layEndTime.setOrientation(LinearLayout.HORIZONTAL);
		layEndTime.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));

		final TextView labEndTime = new TextView(this);
		labEndTime.setText("  " + getString(R.string.lan_67));

		final EditText txtEndTime = new EditText(this);
		txtEndTime.setLayoutParams(new LayoutParams(AppUtil.dip2px(this, 200),
				LayoutParams.WRAP_CONTENT));
		layEndTime.addView(labEndTime);
		layEndTime.addView(txtEndTime);

		layout.addView(layEndTime);

		// Stored times are shifted by AppConfig.Timezone hours for display; the OK handler applies
		// Timezone * -1.0 to turn entered text back into stored time.
		txtBeginTime.setText(DateUtil.ToString(DateUtil.DateAddHours(_Report.BeginTime, AppConfig.Timezone)));
		txtEndTime.setText(DateUtil.ToString(DateUtil.DateAddHours(_Report.EndTime, AppConfig.Timezone)));

		_AlertDialog = new AlertDialog.Builder(PrintReportActivity.this)
				.setTitle(R.string.lan_180)
				.setIcon(android.R.drawable.ic_dialog_info).setView(layout)
				.setPositiveButton(R.string.lan_79, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							// Text is parsed with the pattern "yyyy-MM-dd HH:mm:ss"; a parse
							// failure that throws lands in the catch below and shows the lan_181
							// alert.
							final Date beginTime = DateUtil.DateAddHours(DateUtil.ToData(txtBeginTime.getText().toString(), "yyyy-MM-dd HH:mm:ss"), AppConfig.Timezone * -1.0);
							final Date endTime = DateUtil.DateAddHours(DateUtil.ToData(txtEndTime.getText().toString(), "yyyy-MM-dd HH:mm:ss"), AppConfig.Timezone * -1.0);
							
							// Dialog clicks already run on the UI thread, so runOnUiThread runs
							// this Runnable at once.
							PrintReportActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// The entered range must lie within the full span; one that
									// starts earlier or ends later shows the lan_182 alert and
									// does not reload.
									if (beginTime.getTime() < BeginTime.getTime() || endTime.getTime() > EndTime.getTime()) {
										_AlertDialog = new AlertDialog.Builder(
												PrintReportActivity.this)
												.setTitle(R.string.lan_2)
												.setMessage(R.string.lan_182)
												.setPositiveButton(
														R.string.lan_79, null)
												.show();
									} else {
										LoadData(beginTime, endTime);
									}
									isShow = false;
								}
							});
						} catch (final Exception e) {
							PrintReportActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									_AlertDialog = new AlertDialog.Builder(
											PrintReportActivity.this)
											.setTitle(R.string.lan_2)
											.setMessage(R.string.lan_181)
											.setPositiveButton(
													R.string.lan_79, null)
											.show();
									isShow = false;
								}
							});
						}
					}
				})
				.setNegativeButton(R.string.lan_5, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						isShow = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface arg0) {
						isShow = false;
					}
				})
				.show();
	}

	/**
	 * A null pair loads the full report and records its bounds; a non-null pair loads only that
	 * subrange. The fetch runs on a new thread after a one-second sleep, and label updates are
	 * posted back to the UI thread.
	 */
	protected void LoadData(final Date beginTime, final Date endTime) {
		try {
			// Dismisses a progress dialog still left from an earlier load or print before the
			// field is pointed at a new one.
			if (_ProgressDialog != null && _ProgressDialog.isShowing()) {
				_ProgressDialog.dismiss();
			}
			_ProgressDialog = ProgressDialog.show(this, "",
					getString(R.string.lan_125), true, false, null);

			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(1000);
						ReportHelper _ReportHelper = new ReportHelper();
						// A range that loads no report keeps the report already loaded.
						Report report = _ReportHelper.GetReport(ReportID, beginTime, endTime);
						if (report != null) {
							_Report = report;
							// A load with an explicit range leaves BeginTime and EndTime at the
							// full span.
							if(beginTime == null || endTime == null)
							{
								BeginTime = _Report.BeginTime;
								EndTime = _Report.EndTime;
							}
							
							PrintReportActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										// The label shows the requested range when one was given,
										// otherwise the full span; both are shifted by the
										// timezone offset.
										if(beginTime != null && endTime != null)
										{
											labTimeRange.setText(DateUtil.ToString(DateUtil.DateAddHours(beginTime, AppConfig.Timezone))
													+ " ~ "
													+ DateUtil.ToString(DateUtil.DateAddHours(endTime, AppConfig.Timezone)));
										}
										else
										{
											labTimeRange.setText(DateUtil.ToString(DateUtil.DateAddHours(BeginTime, AppConfig.Timezone))
													+ " ~ "
													+ DateUtil.ToString(DateUtil.DateAddHours(EndTime, AppConfig.Timezone)));
										}

										// The summary text is built in Chinese or not, as
										// AppUtil.IsZh reports.
										labPrintInfo.setText(PrintHelper.GetPrintInfo(_Report, AppUtil.IsZh(PrintReportActivity.this)));
									} catch (Exception e) {
									}
								}
							});
						}
						// Dismissed whether or not a report came back. With no report, the labels
						// keep their previous text, as _Report keeps its report.
						_ProgressDialog.dismiss();
					} catch (Exception e) {
					}
				}
			}).start();
		} catch (Exception e) {
			// Reached when showing the progress dialog or starting the thread throws.
			this.finish();
		}
	}

	/**
	 * Disconnects and drops any earlier PrintHelper, connects a new one to
	 * AppConfig.DefaultPrinter's MAC address, then polls its connection state on a worker thread
	 * and reports success or failure in an alert.
	 */
	private void Print(final Report pReport) {
		try {
			if (_ProgressDialog != null && _ProgressDialog.isShowing()) {
				_ProgressDialog.dismiss();
			}
			_ProgressDialog = ProgressDialog.show(this, "",
					getString(R.string.lan_132), true, false, null);

			if (_Print != null) {
				if (_Print.IsConnected) {
					_Print.Disconnect();
				}
				_Print = null;
			}
			// If AppConfig.DefaultPrinter is null this throws and the outer catch ends Print with
			// no message.
			_Print = new PrintHelper(PrintReportActivity.this, AppConfig.DefaultPrinter.MacAddress);
			// A false Connect shows the lan_133 alert, but the polling thread below still starts.
			if (!_Print.Connect()) {
				_AlertDialog = new AlertDialog.Builder(PrintReportActivity.this)
						.setTitle(getString(R.string.lan_2))
						.setMessage(getString(R.string.lan_133))
						.setPositiveButton(getString(R.string.lan_79), null)
						.show();
			}

			new Thread(new Runnable() {

				@Override
				public void run() {
					// The check runs after each one-second sleep with i counting checks; without a
					// connection, the check where i reaches 11 disconnects and gives up, after
					// about 11 seconds.
					int i = 1;

					boolean ret = false;
					// Wait up to about 10 seconds for the printer connection
					while (true) {
						try {
							Thread.sleep(1000);
							if (_Print.IsConnected) {
								// ret becomes true only when the printer connected and PrintReport
								// returned true; a timeout leaves it false and shows the lan_135
								// alert.
								ret = _Print.PrintReport(pReport, AppUtil.IsZh(PrintReportActivity.this));
								_Print.Disconnect();
								break;
							} else if (i > 10) {
								_Print.Disconnect();
								break;
							}
							i++;
						} catch (InterruptedException e) {
						}
					}

					// The progress dialog is dismissed after both the print and the timeout paths.
					_ProgressDialog.dismiss();

					if (ret) {
						PrintReportActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								_AlertDialog = new AlertDialog.Builder(
										PrintReportActivity.this)
										.setTitle(getString(R.string.lan_2))
										.setMessage(getString(R.string.lan_134))
										.setPositiveButton(
												getString(R.string.lan_79),
												null).show();
							}
						});
					} else {
						PrintReportActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								_AlertDialog = new AlertDialog.Builder(
										PrintReportActivity.this)
										.setTitle(getString(R.string.lan_2))
										.setMessage(getString(R.string.lan_135))
										.setPositiveButton(
												getString(R.string.lan_79),
												null).show();
							}
						});
					}
				}
			}).start();
		} catch (Exception e) {

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_print_report, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed without doing anything.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
