/*
 * Connects to one Bluetooth LE temperature and humidity logger, chosen by the SN passed in the
 * intent, downloads its stored records and turns them into a saved Report that is shown as figures
 * and a chart. Control moves through a chain of steps: the optional token prompt, then Scan, then
 * the mode and range dialogs, then Connect. After that, ConfigService callbacks drive the token
 * check, the range write, ReadConfig and SyncData. Notification packets go through DataAnalysis
 * into Buffer until the transfer ends. SaveData then aggregates them, stores the report, and hands
 * off to DataShow and LoadChart. Each stage sets its own busy flag, which guards against re-entry
 * and is polled by a one-second watchdog thread that cancels the stage's progress dialog on
 * timeout. Clearing IsRunning stops every stage and every watchdog.
 */
package tzone.btlogger.Page.Local;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.TZONE.Bluetooth.BLE;
import com.TZONE.Bluetooth.BLEGattService;
import com.TZONE.Bluetooth.IConfigCallBack;
import com.TZONE.Bluetooth.ILocalBluetoothCallBack;
import com.TZONE.Bluetooth.Temperature.BroadcastService;
import com.TZONE.Bluetooth.Temperature.ConfigService;
import com.TZONE.Bluetooth.Temperature.Model.CharacteristicHandle;
import com.TZONE.Bluetooth.Temperature.Model.CharacteristicType;
import com.TZONE.Bluetooth.Temperature.Model.Device;
import com.TZONE.Bluetooth.Utils.AppUtil;
import com.TZONE.Bluetooth.Utils.BinaryUtil;
import com.TZONE.Bluetooth.Utils.DateUtil;
import com.TZONE.Bluetooth.Utils.StringConvertUtil;
import com.TZONE.Bluetooth.Utils.StringUtil;
import com.TZONE.Bluetooth.Utils.TemperatureUnitUtil;
import com.alibaba.fastjson.JSON;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

import tzone.btlogger.AppConfig;
import tzone.btlogger.AppSession;
import tzone.btlogger.Core.LogHelper;
import tzone.btlogger.Core.PrintHelper;
import tzone.btlogger.Core.ReportHelper;
import tzone.btlogger.Model.Report;
import tzone.btlogger.Model.ReportData;
import tzone.btlogger.R;

/**
 * Every step reads and writes shared instance state from the UI thread, the BLE callback thread
 * and the watchdog threads. That state covers the busy flags, the model and firmware copied at
 * connect time, the Buffer of raw record packets and the Report being built. The custom-range
 * defaults start one day before the screen opened and end when it opened.
 */
public class SyncActivity extends Activity
{


	/* ########################## 变量 ########################## */

	//alarm2
	private TextView labAlarm2;
	//sn2
	private TextView labSN2;
	//saveinterval2
	private TextView labSaveInterval2;
	//datacount2
	private TextView labDataCount2;
	//tempmax2
	private TextView labTempMax2;
	//tempmin2
	private TextView labTempMin2;
	//tempavg2
	private TextView labTempAvg2;
	//tempmkt2
	private TextView labTempMkt2;
	//humiditymax2
	private TextView labHumidityMax2;
	//humiditymin2
	private TextView labHumidityMin2;
	//humidityavg2
	private TextView labHumidityAvg2;
	//begintime2
	private TextView labBeginTime2;
	//endtime2
	private TextView labEndTime2;
	//totaltime2
	private TextView labTotalTime2;
	//btnBack
	private ImageView btnBack;
	//SN
	private String SN = "";
	//Device
	private Device _Device = null;
	//Token
	private String Token = "000000";
	//DeviceName
	private String DeviceName = "";
	//HardwareModel
	private String HardwareModel = "3A01";
	//Firmware
	private String Firmware = "";
	//txtReportName
	private EditText txtReportName;
	//txtReportNotes
	private EditText txtReportNotes;
	//txtReportDescription
	private EditText txtReportDescription;
	//btnUpdate
	private Button btnUpdate;
	//labPrintDevice2
	private TextView labPrintDevice2;
	//btnPrintReport
	private Button btnPrintReport;
	//txtReviceMail
	private EditText txtReviceMail;
	//btnSendReport
	private Button btnSendReport;
	//Report
	private Report _Report;
	//IsRunning
	public boolean IsRunning = false;
	//IsInit
	private boolean _IsInit = false;
	//IsNeedEmptyPassword
	private boolean _IsNeedEmptyPassword = false;
	//IsScanning
	private boolean _IsScanning = false;
	//IsConnecting
	private boolean _IsConnecting = false;
	//IsReading
	private boolean _IsReading = false;
	//IsSync
	private boolean _IsSync = false;
	//IsSynced
	private boolean _IsSynced = false;
	//IsSaving
	private boolean _IsSaving = false;
	//BroadcastService
	private BroadcastService _BroadcastService;
	//ConfigService
	private ConfigService _ConfigService;
	//BluetoothAdapter
	private BluetoothAdapter _BluetoothAdapter;
	//AlertDialog
	private Dialog _AlertDialog;
	//ProgressDialog
	private ProgressDialog _ProgressDialog;
	//btnUp
	private ImageView btnUp;
	//IsUploadRunning
	public boolean IsUploadRunning = false;
	//Buffer
	public Queue<byte[]> Buffer = new LinkedList<byte[]>();
	//_SyncCount
	private int _SyncCount = 0;
	//_SyncIndex
	private int _SyncIndex = 0;
	//_SyncProgress
	private int _SyncProgress = 0;
	//_SyncMode
	private int _SyncMode = 0;
	//_SyncDateTime
	private int _SyncDateTime = 0;
	//_SyncBeginTime
	private Date _SyncBeginTime = new Date(new Date().getTime() - 1000L * 60 * 60 * 24);
	//_SyncEndTime
	private Date _SyncEndTime = new Date();
	//_Print
	private PrintHelper _Print = null;
	//_LogHelper
	private LogHelper _LogHelper = null;
	//chart
	private LineChart chart;

	//回调区域

	//BluetoothSearch_CallBack
	public ILocalBluetoothCallBack _LocalBluetoothCallBack = new ILocalBluetoothCallBack()
	{

		/// <summary>
		/// 设备进入范围回调
		/// </summary>
		/// <param name="gatt">设备</param>
		@Override
		public void OnEntered(BLE gatt)
		{
			// Each advertisement is parsed into a fresh Device. Only one whose SN equals the SN
			// from the intent is taken, and it is kept in _Device so that isRetry can reconnect to
			// it later.
			Device device = new Device();
			if (device.fromScanData(gatt))
			{
				if (device.SN != null && device.SN.equals(SN))
				{
					_Device = device;
					runOnUiThread(new Runnable()
					{
						public void run()
						{

							//判断硬件版本，判断是否不需要使用口令
							try
							{
								// For model 3A01 with firmware below 10, the first token check
								// uses "000000" instead of the entered token. For example,
								// firmware "9" sets the flag and "10" does not. Firmware text that
								// is not a number throws, and the flag stays false.
								if (device.HardwareModel.equals("3A01") && Integer.parseInt(device.Firmware) < 10)
								{
									_IsNeedEmptyPassword = true;
								}
							}
							catch (Exception ext)
							{

							}

							// This runs on the UI thread because InputSyncMode dismisses the scan
							// dialog and may open the range dialog.
							InputSyncMode(device);

						}
					});
				}
			}
		}

		@Override
		public void OnUpdate(BLE gatt)
		{

		}

		/// <summary>
		/// 设备离开范围回调
		/// </summary>
		/// <param name="gatt">设备</param>
		@Override
		public void OnExited(BLE gatt)
		{

		}

		/// <summary>
		/// 扫描结束回调
		/// </summary>
		@Override
		public void OnScanComplete()
		{

		}
	};

	//_NextRecordTime
	public long _NextRecordTime = 0;
	//_RecordInterval
	public long _RecordInterval = 0;


	//IConfigCallBack
	public IConfigCallBack _IConfigCallBack = new IConfigCallBack()
	{
		@Override
		public void OnConnected()
		{

		}

		@Override
		public void OnDisConnected()
		{
			// This callback only acts while a download is flagged; a drop during scanning, the
			// token check or the config read shows nothing here. The success dialog is reached
			// only when DataAnalysis has already marked the transfer complete but SaveData has not
			// yet cleared _IsSync. Any other drop during a download leads to the retry prompt.
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					if (_IsSync)
					{
						if (_ProgressDialog != null && _ProgressDialog.isShowing())
						{
							// dismiss() does not run the sync dialog's cancel listener, so closing
							// it here does not also close the screen.
							_ProgressDialog.dismiss();
						}

						//是否是同步成功断开连接
						if (_IsSynced)
						{

							_AlertDialog = new AlertDialog.Builder(SyncActivity.this)
									.setTitle(getString(R.string.lan_2))
									.setMessage(getString(R.string.lan_151))
									.setPositiveButton(getString(R.string.lan_79), new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int which)
										{
											finish();
										}
									})
									.setCancelable(false)
									.show();
						}
						else
						{
							//询问用户是否重试
							isRetry(getString(R.string.lan_151));
						}
					}
				}
			});

		}

		@Override
		public void OnServicesed(List<BLEGattService> services)
		{
			// After GATT services are discovered, the token is written when AppConfig.IsShowToken
			// is on; for old 3A01 firmware the blank token is tried first. The device's answer
			// arrives in OnWriteCallBack. With tokens hidden, the range or config step starts at
			// once.
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					try
					{
						if (_IsNeedEmptyPassword && AppConfig.IsShowToken)
						{
							_ConfigService.CheckToken("000000");
						}
						else if (AppConfig.IsShowToken)
						{
							_ConfigService.CheckToken(Token);
						}
						else
						{
							SetSyncModeOrReadConfig();
						}
					}
					catch (Exception ext)
					{
						//全局错误处理

					}
				}
			});
		}

		@Override
		public void OnReadCallBack(UUID uuid, byte[] datas)
		{

		}

		@Override
		public void OnWriteCallBack(UUID uuid, final boolean isSuccess)
		{
			// the token is written only while tokens are shown; the range answer comes either way
			{
				//判断口令
				if (uuid.toString().toLowerCase().equals(new CharacteristicHandle().GetCharacteristicUUID(CharacteristicType.Token).toString().toLowerCase()))
				{
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							try
							{
								if (isSuccess)
								{
									// A passed token check continues to the range write or the
									// config read, depending on what the user picked before
									// connecting.
									SetSyncModeOrReadConfig();
								}
								else
								{
									// A failed blank-token attempt retries once with the user's
									// Token. The flag is cleared first, so a second failure ends
									// the screen with a toast instead of looping.
									if (_IsNeedEmptyPassword)
									{
										_IsNeedEmptyPassword = false;
										_ConfigService.CheckToken(Token);
									}
									else
									{
										Toast.makeText(SyncActivity.this, getString(R.string.lan_168), Toast.LENGTH_SHORT).show();
										finish();
									}
								}
							}
							catch (Exception ext)
							{
								//全局错误处理

							}
						}
					});
				}

				// A successful range write continues to ReadConfig on the UI thread; a failed one
				// ends the activity through the dialog.
				if (uuid.toString().toLowerCase().equals(new CharacteristicHandle().GetCharacteristicUUID(CharacteristicType.SyncMode).toString().toLowerCase()))
				{
					if (isSuccess)
					{
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								ReadConfig();
							}
						});
					}
					else
					{
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								// A refused range write shows a message whose only button closes
								// the screen; the dialog cannot be dismissed any other way.
								_AlertDialog = new AlertDialog.Builder(SyncActivity.this)
										.setTitle(getString(R.string.lan_2))
										.setMessage(getString(R.string.lan_136))
										.setPositiveButton(getString(R.string.lan_79), new DialogInterface.OnClickListener()
										{
											public void onClick(DialogInterface dialog, int which)
											{
												finish();
											}
										})
										.setCancelable(false)
										.show();
							}
						});
					}
				}
			}
		}

		@Override
		public void OnWriteConfigCallBack(boolean isSuccess)
		{

		}

		@Override
		public void OnReadConfigCallBack(boolean isSuccess, HashMap<String, byte[]> values)
		{
			// Failed config reads are not handled here. The ReadConfig watchdog then cancels its
			// dialog after about 16 seconds, and that dialog's listener closes the screen.
			if (isSuccess)
			{
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						// GetCofing turns the raw characteristic map into a Device carrying the
						// stored count, interval, limits and notes. SyncData uses these to size
						// the download and fill the report.
						Device device = _ConfigService.GetCofing(values);
						SyncData(device);
					}
				});
			}
		}

		@Override
		public void OnReceiveCallBack(UUID uuid, byte[] datas)
		{
			// Notifications arrive on the BLE callback thread. DataAnalysis does its own locking
			// and posts UI work through runOnUiThread.
			DataAnalysis(datas);
		}

	};
	/**
	 * Holds the serial of the last packet DataAnalysis saw. A jump of more than one is only
	 * logged; missing packets are not requested again.
	 */
	int _LastSerial = 0;



	/**
	 * Binds the views, reads the required SN extra and wires the buttons. It then starts either
	 * the token prompt or the scan. The report buttons stay disabled until DataShow has data to
	 * show.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_sync);

		btnBack = (ImageView) findViewById(R.id.btnBack);
		labSN2 = (TextView) findViewById(R.id.labSN2);
		labSaveInterval2 = (TextView) findViewById(R.id.labSaveInterval2);
		labAlarm2 = (TextView) findViewById(R.id.labAlarm2);
		labDataCount2 = (TextView) findViewById(R.id.labDataCount2);
		labTempMax2 = (TextView) findViewById(R.id.labTempMax2);
		labTempMin2 = (TextView) findViewById(R.id.labTempMin2);
		labTempAvg2 = (TextView) findViewById(R.id.labTempAvg2);
		labTempMkt2 = (TextView) findViewById(R.id.labTempMkt2);
		labHumidityMax2 = (TextView) findViewById(R.id.labHumidityMax2);
		labHumidityMin2 = (TextView) findViewById(R.id.labHumidityMin2);
		labHumidityAvg2 = (TextView) findViewById(R.id.labHumidityAvg2);
		labBeginTime2 = (TextView) findViewById(R.id.labBeginTime2);
		labEndTime2 = (TextView) findViewById(R.id.labEndTime2);
		labTotalTime2 = (TextView) findViewById(R.id.labTotalTime2);
		txtReportName = (EditText) findViewById(R.id.txtReportName);
		txtReportNotes = (EditText) findViewById(R.id.txtReportNotes);
		txtReportDescription = (EditText) findViewById(R.id.txtReportDescription);
		btnUpdate = (Button) findViewById(R.id.btnUpdate);
		labPrintDevice2 = (TextView) findViewById(R.id.labPrintDevice2);
		btnPrintReport = (Button) findViewById(R.id.btnPrintReport);
		txtReviceMail = (EditText) findViewById(R.id.txtReviceMail);
		btnSendReport = (Button) findViewById(R.id.btnSendReport);
		btnUp = (ImageView) findViewById(R.id.btnUp);
		chart = (LineChart) findViewById(R.id.chart);
		//获取参数
		try
		{
			// A missing extras bundle or SN throws into the catch below. An empty SN shows a
			// message and finishes the screen.
			SN = this.getIntent().getExtras().getString("SN");
			if (SN.isEmpty())
			{
				Toast.makeText(SyncActivity.this, this.getString(R.string.lan_111), Toast.LENGTH_SHORT).show();
				finish();
			}
			// _Report starts with only the SN. Connect, SyncData and SaveData fill in battery,
			// product type, limits, statistics and records.
			_Report = new Report();
			_Report.SN = SN;
		}
		catch (Exception ext)
		{
			Toast.makeText(SyncActivity.this, this.getString(R.string.lan_96), Toast.LENGTH_SHORT).show();
			finish();
		}
		//返回按钮事件
		btnBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		//更新按钮事件
		btnUpdate.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					// The three edited fields are copied into _Report and stored through
					// ReportHelper. Any exception shows the failure message instead of the success
					// one.
					_Report.Name = txtReportName.getText().toString();
					_Report.Notes = txtReportNotes.getText().toString();
					_Report.Description = txtReportDescription.getText().toString();
					new ReportHelper().Update(_Report);
					_AlertDialog = new AlertDialog.Builder(SyncActivity.this)
							.setTitle(getString(R.string.lan_2))
							.setMessage(R.string.lan_92)
							.setPositiveButton(getString(R.string.lan_79), null)
							.show();
				}
				catch (Exception ext)
				{
					_AlertDialog = new AlertDialog.Builder(SyncActivity.this)
							.setTitle(getString(R.string.lan_2))
							.setMessage(R.string.lan_93)
							.setPositiveButton(getString(R.string.lan_79), null)
							.show();
				}
			}
		});
		//发送按钮事件
		btnSendReport.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Sending needs a report ID and a recipient address. The address is written to
				// AppConfig and saved, so it prefills the field next time. This screen then closes
				// and GenerateReportActivity receives the ID and address as strings.
				_Report.ReviceMail = txtReviceMail.getText().toString();
				if (_Report.ReportID == null || _Report.ReportID.equals(""))
				{
					_AlertDialog = new AlertDialog.Builder(SyncActivity.this)
							.setTitle(getString(R.string.lan_2))
							.setMessage(R.string.lan_158)
							.setPositiveButton(getString(R.string.lan_79), null)
							.show();
					return;
				}

				if (_Report.ReviceMail == null || _Report.ReviceMail.equals(""))
				{
					_AlertDialog = new AlertDialog.Builder(SyncActivity.this)
							.setTitle(getString(R.string.lan_2))
							.setMessage(R.string.lan_159)
							.setPositiveButton(getString(R.string.lan_79), null)
							.show();
					return;
				}

				//保存
				AppConfig.ReviceMail = _Report.ReviceMail;
				AppConfig.SubmitChange();
				finish();
				//跳转
				Intent intent = new Intent(SyncActivity.this, GenerateReportActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("ID", "" + _Report.ReportID);
				bundle.putString("ReviceMail", "" + _Report.ReviceMail);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

		//打印按钮
		btnPrintReport.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Only the report ID is handed to PrintReportActivity. Without a configured
				// default printer a message is shown instead.
				if (AppConfig.DefaultPrinter != null)
				{
					Intent intent = new Intent(SyncActivity.this, PrintReportActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("ID", "" + _Report.ReportID);
					intent.putExtras(bundle);
					startActivity(intent);
				}
				else
				{
					_AlertDialog = new AlertDialog.Builder(SyncActivity.this)
							.setTitle(getString(R.string.lan_2))
							.setMessage(getString(R.string.lan_124))
							.setPositiveButton(getString(R.string.lan_79), null)
							.show();
				}
			}
		});

		//上传云中心
		btnUp.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Upload needs a user session; DataShow shows the button only under the same
				// condition.
				if (AppSession.UserSessionID != null && _Report != null)
				{
					// a copy: Cloud_Upload shifts the times it sends, the report on screen keeps UTC
					Cloud_Upload(JSON.parseObject(JSON.toJSONString(_Report), Report.class));
				}
			}
		});

		//禁用按钮
		btnUpdate.setEnabled(false);
		// Update and send wait for DataShow. Print is re-enabled just below when a default printer
		// is set, even before any data has arrived.
		btnSendReport.setEnabled(false);
		btnPrintReport.setEnabled(false);
		btnUp.setVisibility(View.GONE);

		if (AppConfig.DefaultPrinter != null)
		{
			labPrintDevice2.setText("" + AppConfig.DefaultPrinter.Name);
			btnPrintReport.setEnabled(true);
		}

		if (AppConfig.ReviceMail != null && !AppConfig.ReviceMail.equals(""))
		{
			txtReviceMail.setText(AppConfig.ReviceMail);
		}

		// IsRunning must be true before Scan, which otherwise returns at once; every watchdog loop
		// also stops when it turns false.
		IsRunning = true;

		//判断是否需要口令
		if (AppConfig.IsShowToken)
		{
			// With tokens shown, the scan starts only after the user confirms the token dialog.
			InputToken();
		}
		else
		{
			Scan();
		}
	}

	private void SetSyncModeOrReadConfig()
	{
		// Picks the step after a passed token check. Mode 0 with range option 0 reads the config
		// directly. Option 5, the custom range, sends the begin and end dates. Any other option
		// sends the mode and the option index. Both write paths continue in OnWriteCallBack, where
		// a successful SyncMode write calls ReadConfig.
		if (_SyncMode == 0 && _SyncDateTime == 0)
		{
			ReadConfig();
		}
		else if (_SyncDateTime == 5)
		{
			_ConfigService.SetSyncDateTime(_SyncMode, _SyncBeginTime, _SyncEndTime);
		}
		else
		{
			_ConfigService.SetSyncDateTimeMode(_SyncMode, _SyncDateTime);
		}
	}

	public void InputToken()
	{
		// The field is prefilled with the last token. OK stores the text and starts the scan; back
		// or an outside tap cancels the dialog and closes the screen.
		final EditText txtToken = new EditText(this);
		txtToken.setText("" + Token);
		new AlertDialog.Builder(this)
				.setTitle("SN(" + SN + ")" + getString(R.string.lan_97))
				.setView(txtToken)
				.setPositiveButton(getString(R.string.lan_79), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						try
						{
							Token = txtToken.getText().toString();
						}
						catch (Exception ext)
						{
							_AlertDialog = new AlertDialog.Builder(SyncActivity.this)
									.setTitle(getString(R.string.lan_2))
									.setMessage(getString(R.string.lan_98))
									.setPositiveButton(getString(R.string.lan_79), null)
									.show();
						}

						runOnUiThread(new Runnable()
						{
							public void run()
							{
								Scan();
							}
						});
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						finish();
					}
				})
				.show();
	}

	/// <summary>
	/// 同步模式选择窗口
	/// </summary>
	/// <param name="device"></param>
	public void InputSyncMode(Device device)
	{
		// The scan dialog is dismissed first because the match is already in hand and the next
		// step opens its own dialog.
		try
		{
			//关闭广播等待窗口
			if (_ProgressDialog != null && _ProgressDialog.isShowing())
			{
				_ProgressDialog.dismiss();
			}

			_SyncMode = 0;

			// Because && binds tighter than ||, each model is paired with its own firmware
			// threshold. For example, 3901 with firmware "25" sets _SyncMode to 1 and asks for a
			// range, while 3901 with "24" connects at once in mode 0. DataAnalysis repeats the
			// same test to pick the packet format.
			if (device.HardwareModel.equals("3A01") && Integer.parseInt(device.Firmware) >= 12
					|| device.HardwareModel.equals("3901") && Integer.parseInt(device.Firmware) >= 25
					|| device.HardwareModel.equals("3C01") && Integer.parseInt(device.Firmware) >= 26
					|| device.HardwareModel.equals("3A04") && Integer.parseInt(device.Firmware) >= 13
					)
			{
				_SyncMode = 1;
				InputSyncDateTime(device);
			}
			else
			{
				Connect(device);
			}
		}
		catch (Exception ex)
		{

		}
	}

	/// <summary>
	/// 同步时间范围选择窗口
	/// </summary>
	/// <param name="device"></param>
	public void InputSyncDateTime(final Device device)
	{
		try
		{
			// A single-choice list of six options, with the previous choice preselected. The
			// tapped index goes straight into _SyncDateTime; index 5 is the custom range.
			// Cancelling closes the screen.
			new AlertDialog.Builder(this)
					.setTitle(R.string.lan_232)
					.setSingleChoiceItems(
							new String[]{
									getString(R.string.lan_233),
									getString(R.string.lan_234),
									getString(R.string.lan_235),
									getString(R.string.lan_236),
									getString(R.string.lan_237),
									getString(R.string.lan_180)
							},
							_SyncDateTime,
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									try
									{
										// The index is stored on every tap; only the OK button
										// acts on it.
										_SyncDateTime = which;
									}
									catch (Exception ext)
									{

									}
								}
							}
					)
					.setPositiveButton(R.string.lan_79, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();

							//如果为自定义
							if (_SyncDateTime == 5)
							{
								runOnUiThread(new Runnable()
								{
									public void run()
									{
										InputSyncDateTimeValue(device);
									}
								});
							}
							else
							{
								runOnUiThread(new Runnable()
								{
									public void run()
									{
										Connect(device);
									}
								});
							}
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
						{
							finish();
						}
					})
					.show();
		}
		catch (Exception ext)
		{

		}
	}

	/// <summary>
	/// 同步数据时间范围输入窗口
	/// </summary>
	public void InputSyncDateTimeValue(final Device device)
	{
		try
		{
			// Builds two labelled text fields in code, each 200 dip wide, prefilled with the
			// current range. The text is parsed back with the pattern "yyyy-MM-dd HH:mm:ss", so
			// edits must keep that format.
			LinearLayout ll = new LinearLayout(this);
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			//开始时间
			LinearLayout line1 = new LinearLayout(this);
			line1.setOrientation(LinearLayout.HORIZONTAL);
			line1.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			TextView labBeginTime = new TextView(this);
			labBeginTime.setText("  " + this.getString(R.string.lan_66));
			final EditText txtBeginTime = new EditText(this);
			txtBeginTime.setLayoutParams(new ViewGroup.LayoutParams(AppUtil.dip2px(this, 200), ViewGroup.LayoutParams.WRAP_CONTENT));
			line1.addView(labBeginTime);
			line1.addView(txtBeginTime);
			ll.addView(line1);
			//结束时间
			LinearLayout line2 = new LinearLayout(this);
			line2.setOrientation(LinearLayout.HORIZONTAL);
			line2.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			TextView labEndTime = new TextView(this);
			labEndTime.setText("  " + this.getString(R.string.lan_67));
			final EditText txtEndTime = new EditText(this);
			txtEndTime.setLayoutParams(new ViewGroup.LayoutParams(AppUtil.dip2px(this, 200), ViewGroup.LayoutParams.WRAP_CONTENT));
			line2.addView(labEndTime);
			line2.addView(txtEndTime);
			ll.addView(line2);

			txtBeginTime.setText(DateUtil.ToString(_SyncBeginTime));
			txtEndTime.setText(DateUtil.ToString(_SyncEndTime));


			_AlertDialog = new AlertDialog.Builder(this).setTitle(R.string.lan_180).setIcon(android.R.drawable.ic_dialog_info).setView(ll).setPositiveButton(R.string.lan_79, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					try
					{
						// A parse failure lands in the catch and shows an error whose button
						// closes the screen. A begin time after the end time does the same. Equal
						// times pass, since the test is strictly greater, and only a valid range
						// reaches Connect.
						final Date beginTime = DateUtil.ToData(txtBeginTime.getText().toString(), "yyyy-MM-dd HH:mm:ss");
						final Date endTime = DateUtil.ToData(txtEndTime.getText().toString(), "yyyy-MM-dd HH:mm:ss");
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								//判断时间范围
								if (beginTime.getTime() > endTime.getTime())
								{
									_AlertDialog = new AlertDialog.Builder(SyncActivity.this)
											.setTitle(R.string.lan_2)
											.setMessage(R.string.lan_182)
											.setPositiveButton(R.string.lan_79, new DialogInterface.OnClickListener()
											{
												public void onClick(DialogInterface dialog, int which)
												{
													finish();
												}
											})
											.setCancelable(false)
											.show();
								}
								else
								{
									_SyncBeginTime = beginTime;
									_SyncEndTime = endTime;
									Connect(device);
								}

							}
						});
					}
					catch (Exception ext)
					{
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								_AlertDialog = new AlertDialog.Builder(SyncActivity.this)
										.setTitle(R.string.lan_2)
										.setMessage(R.string.lan_181)
										.setPositiveButton(R.string.lan_79, new DialogInterface.OnClickListener()
										{
											public void onClick(DialogInterface dialog, int which)
											{
												finish();
											}
										})
										.setCancelable(false)
										.show();
							}
						});

					}
				}
			}).setNegativeButton(R.string.lan_5, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// Cancel goes back to the option list instead of closing the screen.
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							InputSyncDateTime(device);
						}
					});
				}
			}).setCancelable(false).show();

		}
		catch (Exception ext)
		{
		}
	}

	/// <summary>
	/// 扫描设置
	/// </summary>
	protected void Scan()
	{
		//判断是否存在
		try
		{
			if (!IsRunning)
			{
				return;
			}

			// 判断SN
			if (SN == null || SN.equals(""))
			{
				finish();
			}

			// The BroadcastService is created once and reused. Init runs on every call with the
			// adapter and the scan callback; a false result shows a toast and returns without
			// scanning.
			if (_BroadcastService == null)
			{
				_BroadcastService = new BroadcastService();
			}

			// The adapter is kept in _BluetoothAdapter because Connect passes it to ConfigService.
			_BluetoothAdapter = ((BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

			if (_BroadcastService.Init(_BluetoothAdapter, _LocalBluetoothCallBack))
			{
				_IsInit = true;
			}
			else
			{
				_IsInit = false;
				Toast.makeText(this, this.getString(R.string.lan_7), Toast.LENGTH_SHORT).show();
				return;
			}

			//判断是否正在扫描

			if (_IsScanning)
			{
				// A second call while a scan is running returns here, after Init, so it starts no
				// further scan, dialog or watchdog.
				return;
			}
			//扫描标识
			_IsScanning = true;

			//开始扫描
			_BroadcastService.StartScan();

			//关闭旧扫描窗口
			if (_ProgressDialog != null && _ProgressDialog.isShowing())
			{
				// dismiss() does not run the old dialog's cancel listener, so replacing it does
				// not close the screen.
				_ProgressDialog.dismiss();
			}
			// This dialog can be cancelled. A user cancel and the watchdog's cancel() both reach
			// the listener, which shows the not-found toast and closes the screen.
			_ProgressDialog = ProgressDialog.show(this, "", getString(R.string.lan_99), true, true, new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface arg0)
				{
					Toast.makeText(SyncActivity.this, SyncActivity.this.getString(R.string.lan_100), Toast.LENGTH_SHORT).show();
					finish();
				}
			});
			//扫描超时
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						// The loop checks once a second. tick runs from 0 to 30, so it sleeps at
						// most 31 times. Connect clears _IsScanning when the device is found,
						// which ends the loop early, and so does IsRunning turning false.
						long tick = 0;
						while (IsRunning && _IsScanning && tick <= 30)
						{
							tick++;
							Thread.sleep(1000);
						}

						//判断超时
						if (_IsScanning == true)
						{
							//停止扫描
							_BroadcastService.StopScan();
							_IsScanning = false;

							//非正常关闭
							if (IsRunning && _ProgressDialog != null && _ProgressDialog.isShowing())
							{
								// cancel(), unlike dismiss(), runs the OnCancelListener, and that
								// is what ends the screen on a scan timeout.
								_ProgressDialog.cancel();
							}
						}
					}
					catch (Exception ext)
					{

					}
				}
			}).start();
		}
		catch (Exception ext)
		{
			_IsInit = false;
			_IsScanning = false;
			Toast.makeText(this, this.getString(R.string.lan_100) + " ex:" + ext.toString(), Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	/// <summary>
	/// 连接设备
	/// </summary>
	/// <param name="device"></param>
	protected void Connect(final Device device)
	{
		try
		{
			// Both the first connection and a retry from isRetry come through here. _IsConnecting
			// stays set until ReadConfig clears it or the watchdog times out, so a second call in
			// that window returns at once.
			if (!IsRunning)
			{
				return;
			}

			//判断是否正在连接
			if (_IsConnecting == true)
			{
				return;
			}

			//停止扫描
			_BroadcastService.StopScan();
			_IsScanning = false;

			if (device != null)
			{
				// Name, model and firmware are copied into fields because ReadConfig, DataAnalysis
				// and SaveData pick their parsing by model and firmware, not from a Device. A
				// battery value of 1000 is skipped, leaving the report's own value.
				if (device.Name != null && !device.Name.equals(""))
				{
					DeviceName = device.Name;
				}
				HardwareModel = device.HardwareModel;
				Firmware = device.Firmware;
				if (device.Battery != 1000)
				{
					_Report.Battery = device.Battery;
				}

				//赋值设备类型
				if (device.HardwareModel.equals("3901"))
				{
					_Report.ProductType = "BT04";
				}
				else if (device.HardwareModel.equals("3C01"))
				{
					_Report.ProductType = "BT04B";
				}
				else if (device.HardwareModel.equals("3A01"))
				{
					_Report.ProductType = "BT05";
				}
				else if (device.HardwareModel.equals("3A04"))
				{
					_Report.ProductType = "BT05B";
				}
				else
				{
					_Report.ProductType = "BT(" + device.HardwareModel + ")";
				}

				_Report.FirmwareVersion = device.Firmware;
			}

			_IsConnecting = true;

			//断开旧连接
			if (_ConfigService != null)
			{
				// A retry arrives with the earlier service still in the field. It is disposed
				// before the new one replaces it.
				_ConfigService.Dispose();
			}
			//连接蓝牙
			_ConfigService = new ConfigService(_BluetoothAdapter,
					this,
					device.MacAddress,
					com.TZONE.Bluetooth.AppConfig.ConnectTimeout,
					_IConfigCallBack);

			//关闭旧扫描窗口
			if (_ProgressDialog != null && _ProgressDialog.isShowing())
			{
				_ProgressDialog.dismiss();
			}
			//打开连接窗口
			// Users cannot cancel this dialog, but the watchdog's cancel() still runs the listener
			// and so offers a retry.
			_ProgressDialog = ProgressDialog.show(this, "", getString(R.string.lan_101), true, false, new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface arg0)
				{
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							isRetry(SyncActivity.this.getString(R.string.lan_102));
						}
					});

				}
			});

			//连接超时
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						long tick = 0;
						// The loop waits at most ConnectTimeout/1000 + 1 seconds; with 10000 ms,
						// tick runs from 0 to 10. Only ReadConfig clears the flag, so this timeout
						// covers service discovery and the token and range writes as well as the
						// link itself.
						while (IsRunning && _IsConnecting && tick <= (com.TZONE.Bluetooth.AppConfig.ConnectTimeout / 1000L))
						{
							tick++;
							Thread.sleep(1000);
						}

						//判断超时
						if (_IsConnecting == true)
						{
							_IsConnecting = false;
							// On timeout the service is disposed, then cancel() runs the dialog's
							// listener, which offers a retry.
							_ConfigService.Dispose();
							//非正常关闭
							if (IsRunning && _ProgressDialog != null && _ProgressDialog.isShowing())
							{
								_ProgressDialog.cancel();
							}
						}
					}
					catch (Exception ext)
					{

					}
				}
			}).start();
		}
		catch (Exception ext)
		{
			_IsConnecting = false;
			Toast.makeText(this, this.getString(R.string.lan_102) + " ex:" + ext.toString(), Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	/// <summary>
	/// 读取配置信息
	/// </summary>
	protected void ReadConfig()
	{
		try
		{
			if (!IsRunning)
			{
				return;
			}

			//判断是否正在读取
			if (_IsReading == true)
			{
				return;
			}
			// Clearing _IsConnecting ends the connect watchdog at its next check without a
			// timeout. Because IsConnecting is cleared only here, the connect stage counts as
			// finished only once the config read starts.
			_IsConnecting = false;
			_IsReading = true;

			//读取配置
			if (HardwareModel.equals("3901"))
			{
				_ConfigService.ReadConfig_BT04(Firmware);
			}
			else if (HardwareModel.equals("3C01"))
			{
				_ConfigService.ReadConfig_BT04B(Firmware);
			}
			else if (HardwareModel.equals("3A04"))
			{
				_ConfigService.ReadConfig_BT05B(Firmware);
			}
			else
			{
				_ConfigService.ReadConfig_BT05(Firmware);
			}

			//关闭旧窗口
			if (_ProgressDialog != null && _ProgressDialog.isShowing())
			{
				_ProgressDialog.dismiss();
			}
			//打开读取窗口
			_ProgressDialog = ProgressDialog.show(this, "", getString(R.string.lan_103), true, true, new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface arg0)
				{
					Toast.makeText(SyncActivity.this, SyncActivity.this.getString(R.string.lan_104), Toast.LENGTH_SHORT).show();
					finish();
				}
			});

			//等待超时
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						long tick = 0;
						// At most 16 one-second sleeps. SyncData clears _IsReading when the config
						// arrives. Otherwise the dialog is cancelled, and its listener shows a
						// toast and closes the screen.
						while (IsRunning && _IsReading && tick <= 15)
						{
							tick++;
							Thread.sleep(1000);
						}

						//判断超时
						if (_IsReading == true)
						{
							_IsReading = false;
							//非正常关闭
							if (IsRunning && _ProgressDialog != null && _ProgressDialog.isShowing())
							{
								_ProgressDialog.cancel();
							}
						}

					}
					catch (Exception ext)
					{

					}
				}
			}).start();
		}
		catch (Exception ext)
		{
			_IsReading = false;
			Toast.makeText(this, this.getString(R.string.lan_104) + " ex:" + ext.toString(), Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	/// <summary>
	/// 同步数据
	/// </summary>
	protected void SyncData(final Device device)
	{
		try
		{
			if (!IsRunning)
			{
				return;
			}

			//判断是否正在同步
			if (_IsSync == true)
			{
				return;
			}
			// Clearing _IsReading ends the config watchdog without cancelling its dialog; the
			// dialog is dismissed further down.
			_IsReading = false;

			//初始化
			_SyncIndex = 0;
			// The counters and Buffer are reset so that a retried download after a lost link
			// starts counting from zero.
			_SyncCount = 0;
			_SyncProgress = 0;

			//清理缓冲区
			Buffer.clear();

			if (device != null)
			{
				//赋值设备名称
				if (device.Name != null && !device.Name.equals(""))
				{
					DeviceName = device.Name;
				}

				//赋值SN
				if (device.SN != null)
				{
					labSN2.setText(device.SN);
					// The default report name is the device name, the SN and the current UTC date
					// as yyyyMMdd. The user can edit it later with the update button.
					_Report.Name = DeviceName + "(" + device.SN + ") -- " + DateUtil.ToString(DateUtil.GetUTCTime(), "yyyyMMdd");
				}

				//赋值采集间隔
				if (device.SaveInterval != 1000)
				{
					labSaveInterval2.setText("" + device.SaveInterval + " s");
				}

				//赋值数据条数
				if (device.SavaCount != 1000)
				{
					// The device's stored count is only the starting estimate. Count packets
					// handled by DataAnalysis may replace it while the download runs.
					_SyncCount = device.SavaCount;
				}

				//赋值备注
				if (device.Notes != null)
				{
					_Report.Notes = device.Notes;
				}

				//赋值描述
				if (device.Description != null)
				{
					_Report.Description = device.Description;
				}

				//赋值采集频率
				_Report.SamplingInterval = device.SaveInterval;

				//高低温
				_Report.LT = device.LT;
				_Report.HT = device.HT;
			}

			//判断数据
			if (device.SavaCount == -1000 || device.SavaCount == 0)
			{
				// A device with no records, or with the -1000 count, shows a message whose button
				// closes the screen. _IsSync is not set, so no watchdog starts.
				_AlertDialog = new AlertDialog.Builder(SyncActivity.this)
						.setTitle(getString(R.string.lan_2))
						.setMessage(R.string.lan_136)
						.setPositiveButton(getString(R.string.lan_79), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								finish();
							}
						})
						.setCancelable(false).show();
				return;
			}

			// _IsSync is set before Sync(true) starts the notifications, because OnDisConnected,
			// the stall watchdog and isRetry all depend on it.
			_IsSync = true;
			//开始同步
			_ConfigService.Sync(true);

			//关闭旧窗口
			if (_ProgressDialog != null && _ProgressDialog.isShowing())
			{
				_ProgressDialog.dismiss();
			}
			//打开同步窗口
			_ProgressDialog = new ProgressDialog(SyncActivity.this);
			// The horizontal bar counts records, not percent: its maximum is _SyncCount, and
			// DataAnalysis updates both the maximum and the position. Cancelling with the back key
			// closes the screen.
			_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			_ProgressDialog.setCancelable(true);
			_ProgressDialog.setCanceledOnTouchOutside(false);
			_ProgressDialog.setMax(_SyncCount);
			_ProgressDialog.setMessage(getString(R.string.lan_137));
			_ProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface arg0)
				{
					Toast.makeText(SyncActivity.this, SyncActivity.this.getString(R.string.lan_138), Toast.LENGTH_SHORT).show();
					finish();
				}
			});
			_ProgressDialog.show();
			_ProgressDialog.setProgress(0);

			//等待超时
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						// Each round notes _SyncIndex and waits up to five seconds for it to move.
						// A full round with no new record, while _IsSynced is still false, cancels
						// the dialog (closing the screen) and clears _IsSync. The thread keeps
						// going while records arrive and stops once SaveData clears _IsSync.
						while (IsRunning && _IsSync)
						{

							int index = _SyncIndex;
							long tick = 0;
							while (tick < 5 && _SyncIndex == index)
							{
								tick++;
								Thread.sleep(1000);
							}

							//判断超时
							if (!_IsSynced)
							{
								if (_SyncIndex == index)
								{
									//非正常关闭
									if (_ProgressDialog != null && _ProgressDialog.isShowing())
									{
										_ProgressDialog.cancel();
									}

									_IsSync = false;
								}
							}
						}

					}
					catch (Exception ext)
					{

					}
				}
			}).start();
		}
		catch (Exception ext)
		{
			_IsSync = false;
			Toast.makeText(this, this.getString(R.string.lan_139) + " ex:" + ext.toString(), Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	/// <summary>
	/// 结束同步
	/// 1、保存数据
	/// 2、生成报供
	/// 3、数据呈现
	/// </summary>
	protected void SaveData()
	{
		// This runs on the UI thread after DataAnalysis flags the end, and _IsSaving keeps a
		// second call from saving twice.
		try
		{
			//判断是否正在保存
			if (_IsSaving)
			{
				return;
			}

			// _IsSync is cleared before Dispose, so the disconnect that Dispose causes is ignored
			// by OnDisConnected and by the stall watchdog.
			_IsSync = false;
			//断开连接
			_ConfigService.Dispose();

			if (_ProgressDialog != null && _ProgressDialog.isShowing())
			{
				_ProgressDialog.dismiss();
			}

			//缓冲区为空时返回
			if (Buffer == null || Buffer.size() == 0)
			{
				return;
			}

			_IsSaving = true;
			//提示保存
			_ProgressDialog = ProgressDialog.show(this, "", getString(R.string.lan_140), true, false, null);

			//保存线程
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					//进行数据保存
					try
					{
						// A worker thread drains the Buffer. Each packet that decodes to a time
						// becomes one ReportData. Readings of -1000.0 are left out of min, max and
						// average, but the record is still kept. For example, temperatures 20.5,
						// 22.0 and 21.0 give max 22.0, min 20.5 and an average of 63.5/3, about
						// 21.17, cut to one decimal by StringUtil.ToString.
						int TempCount = 0;
						int HumidityCount = 0;
						double TempAll = 0;
						double HumidityAll = 0;
						//报供数据
						while (Buffer.size() > 0)
						{
							Device device = new Device();
							// Model and firmware are set before fromNotificationData because
							// decoding depends on them. In range mode each packet already carries
							// the four-byte time that DataAnalysis put in front.
							device.HardwareModel = HardwareModel;
							device.Firmware = Firmware;
							device.fromNotificationData(Buffer.remove());
							if (device.UTCTime != null)
							{
								if (device.Temperature != -1000.0)
								{
									TempAll += device.Temperature;
									TempCount++;
									// Report fields still at -1000.0 take the first reading as
									// both max and min. Comparisons start from the second reading
									// onward.
									if (_Report.MaxTemp == -1000.0)
									{
										_Report.MaxTemp = device.Temperature;
									}
									if (_Report.MinTemp == -1000.0)
									{
										_Report.MinTemp = device.Temperature;
									}
									if (device.Temperature > _Report.MaxTemp)
									{
										_Report.MaxTemp = device.Temperature;
									}
									if (device.Temperature < _Report.MinTemp)
									{
										_Report.MinTemp = device.Temperature;
									}
								}
								if (device.Humidity != -1000.0)
								{
									HumidityAll += device.Humidity;
									HumidityCount++;
									if (_Report.MaxHumidity == -1000.0)
									{
										_Report.MaxHumidity = device.Humidity;
									}
									if (_Report.MinHumidity == -1000.0)
									{
										_Report.MinHumidity = device.Humidity;
									}
									if (device.Humidity > _Report.MaxHumidity)
									{
										_Report.MaxHumidity = device.Humidity;
									}
									if (device.Humidity < _Report.MinHumidity)
									{
										_Report.MinHumidity = device.Humidity;
									}
								}
								ReportData data = new ReportData(device);
								_Report.Data.add(data);
							}
						}

						_Report.DataCount = _Report.Data.size();

						if (_Report.Data.size() > 0)
						{
							if (TempCount > 0)
							{
								_Report.AvgTemp = Double.parseDouble(StringUtil.ToString(TempAll / TempCount, 1));
							}

							if (HumidityCount > 0)
							{
								_Report.AvgHumidity = Double.parseDouble(StringUtil.ToString(HumidityAll / HumidityCount, 1));
							}

							// Begin and end are the first and last records in arrival order, not
							// the smallest and largest times.
							_Report.BeginTime = _Report.Data.get(0).RecordTime;
							_Report.EndTime = _Report.Data.get(_Report.Data.size() - 1).RecordTime;
						}

						// Generate runs after the statistics and before Add. Only a successful Add
						// goes on to DataShow; a failure just closes the dialog, leaving the
						// screen without results.
						_Report.Generate();
						ReportHelper helper = new ReportHelper();
						boolean ok = helper.Add(_Report);
						_ProgressDialog.dismiss();
						_IsSaving = false;
						if (ok)
						{
							runOnUiThread(new Runnable()
							{
								public void run()
								{
									DataShow();
								}
							});
						}
					}
					catch (Exception ext)
					{
						_ProgressDialog.dismiss();
						_IsSaving = false;
					}
				}
			}).start();
		}
		catch (Exception ext)
		{
			_IsSaving = false;
			Toast.makeText(this, this.getString(R.string.lan_141) + " ex:" + ext.toString(), Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	/// <summary>
	/// 数据展示
	/// </summary>
	public void DataShow()
	{
		//显示报供数据
		try
		{
			// Limits and statistics are converted to AppConfig.TemperatureUnit. Statistics still
			// at -1000.0 leave their label untouched.
			labAlarm2.setText(new TemperatureUnitUtil(_Report.LT).GetTemperature(AppConfig.TemperatureUnit) + " , " + new TemperatureUnitUtil(_Report.HT).GetStringTemperature(AppConfig.TemperatureUnit));
			labDataCount2.setText("" + _Report.DataCount);
			if (_Report.MaxTemp != -1000.0)
			{
				labTempMax2.setText(new TemperatureUnitUtil(_Report.MaxTemp).GetStringTemperature(AppConfig.TemperatureUnit));
			}
			if (_Report.MinTemp != -1000.0)
			{
				labTempMin2.setText(new TemperatureUnitUtil(_Report.MinTemp).GetStringTemperature(AppConfig.TemperatureUnit));
			}
			if (_Report.AvgTemp != -1000.0)
			{
				labTempAvg2.setText(new TemperatureUnitUtil(_Report.AvgTemp).GetStringTemperature(AppConfig.TemperatureUnit));
			}
			if (_Report.GetMKT() != -1000.0)
			{
				labTempMkt2.setText(new TemperatureUnitUtil(_Report.GetMKT()).GetStringTemperature(AppConfig.TemperatureUnit));
			}
			if (_Report.MaxHumidity != -1000.0)
			{
				labHumidityMax2.setText(StringUtil.ToString(_Report.MaxHumidity, 1) + " %");
			}
			if (_Report.MinHumidity != -1000.0)
			{
				labHumidityMin2.setText(StringUtil.ToString(_Report.MinHumidity, 1) + " %");
			}
			if (_Report.AvgHumidity != -1000.0)
			{
				labHumidityAvg2.setText(StringUtil.ToString(_Report.AvgHumidity, 1) + " %");
			}
			// Stored times are UTC, so the shown begin and end are shifted by AppConfig.Timezone
			// hours. Total time uses the unshifted pair, since the same offset would cancel out.
			labBeginTime2.setText(DateUtil.ToString(DateUtil.DateAddHours(_Report.BeginTime, AppConfig.Timezone.doubleValue())));
			labEndTime2.setText(DateUtil.ToString(DateUtil.DateAddHours(_Report.EndTime, AppConfig.Timezone.doubleValue())));
			labTotalTime2.setText(DateUtil.TimeSpanString(_Report.EndTime, _Report.BeginTime));
			txtReportName.setText(_Report.Name);
			txtReportNotes.setText(_Report.Notes);
			txtReportDescription.setText(_Report.Description);
			btnUpdate.setEnabled(true);
			btnSendReport.setEnabled(true);

			if (AppSession.UserSessionID != null)
			{
				// The upload button appears only with a session; a successful upload hides it
				// again.
				btnUp.setVisibility(View.VISIBLE);
			}

			runOnUiThread(new Runnable()
			{
				public void run()
				{
					LoadChart();
				}
			});

		}
		catch (Exception ext)
		{

		}
	}

	/// <summary>
	/// 加载图表
	/// </summary>
	private void LoadChart()
	{
		// Chart styling comes first: a white background, and a bottom x axis with labels but no
		// axis line or grid. The right y axis is hidden, and the left axis starts at the data
		// minimum rather than zero.
		try
		{
			// background color
			chart.setBackgroundColor(Color.WHITE);
			chart.setGridBackgroundColor(Color.WHITE);
			chart.setDescription("");
			chart.setAlpha(0.8f);
			// 在获取点后高亮显示当前值
			chart.setHighlightEnabled(true);
			// 启用/禁用触摸手势
			chart.setTouchEnabled(true);
			// 启用/禁用缩放和拖动
			chart.setDragEnabled(true);
			chart.setScaleEnabled(true);
			// if disabled, scaling can be done on x- and y-axis separately
			chart.setPinchZoom(true);
			// 获取X坐标
			XAxis xAxis = chart.getXAxis();
			xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
			xAxis.setEnabled(true); // 设置X轴是否启用（是否显示）
			xAxis.setDrawAxisLine(false); // 不画x轴
			xAxis.setDrawGridLines(false); // 不画X轴上的网格线
			xAxis.setDrawLabels(true); // 绘制x轴上的标签

			//右侧坐标轴
			YAxis rightAxis = chart.getAxisRight();
			rightAxis.setDrawLabels(false); // 不画右侧Y轴
			rightAxis.setDrawGridLines(false); //不绘制右侧Y轴上的网格线
			rightAxis.setDrawAxisLine(false); //不画右侧Y轴所在的竖线

			//左侧坐标轴
			YAxis leftAxis = chart.getAxisLeft();
			leftAxis.setDrawAxisLine(true); //画左侧Y轴所在的竖线
			leftAxis.setStartAtZero(false); //false，从数组最小的值开始显示

			xAxis.setEnabled(true); // 设置X轴是否启用（是否显示）
			xAxis.setDrawGridLines(false); // 不画X轴上的网格线

			List<String> xVals = new ArrayList<String>(); // x轴的值
			List<Entry> yVals = new ArrayList<Entry>(); // 温度，y轴的值
			List<Entry> yHumVals = new ArrayList<Entry>(); // 湿度，y轴的值
			List<Entry> yLtVals = new ArrayList<Entry>(); // 低温，y轴的值
			List<Entry> yHtVals = new ArrayList<Entry>(); // 高温，y轴的值

			// Each record with a time gets an x label in local time and a temperature point at
			// index i. Humidity points are added only for records whose humidity is not -1000.0,
			// so that line can skip indexes.
			for (int i = 0; i < _Report.Data.size(); i++)
			{
				ReportData rm = _Report.Data.get(i);
				if (rm.RecordTime != null)
				{
					try
					{
						xVals.add(DateUtil.ToString(DateUtil.DateAddHours(rm.RecordTime, AppConfig.Timezone.doubleValue()))); // x轴的时间
						yVals.add(new Entry((float) new TemperatureUnitUtil(rm.Temperature).GetTemperature(AppConfig.TemperatureUnit), i)); // 一次显示第i个点的温度。
						if (rm.Humidity != -1000.0)
						{
							yHumVals.add(new Entry((float) rm.Humidity, i)); // 只有 有湿度 的第i个点来创建一个湿度。
						}
					}
					catch (Exception ext)
					{
						Log.e("ReportActivity", " i:" + i); // 记录读取出错的数据序号
					}
				}
			}

			// Each alarm limit is a two-point line from index 0 to the last label index, which
			// draws it across the whole chart.
			yHtVals.add(new Entry((float) new TemperatureUnitUtil(_Report.HT).GetTemperature(AppConfig.TemperatureUnit), 0)); // x = 0,y = _Report.HT。
			yHtVals.add(new Entry((float) new TemperatureUnitUtil(_Report.HT).GetTemperature(AppConfig.TemperatureUnit), xVals.size() - 1)); // x = Last,y = _Report.HT。
			yLtVals.add(new Entry((float) new TemperatureUnitUtil(_Report.LT).GetTemperature(AppConfig.TemperatureUnit), 0)); // x = 0,y = _Report.LT。
			yLtVals.add(new Entry((float) new TemperatureUnitUtil(_Report.LT).GetTemperature(AppConfig.TemperatureUnit), xVals.size() - 1)); // x = Last,y = _Report.LT。

			if (xVals.size() > 500)
			{
				// Long series start zoomed so that about 500 points fill the width. For example,
				// 1500 records give scaleX 3.0; with 500 or fewer there is no zoom.
				double scaleX = xVals.size() / 500.0; // 点的数量除以屏幕上查看的点数量 => 展示缩放。
				chart.zoom((float) scaleX, 0, 0, 0); // 默认缩放x轴500个点。
			}

			Legend l = chart.getLegend();
			l.setEnabled(true);

			// 创建一个数据集，并给它一个类型
			LineDataSet setY = new LineDataSet(yVals, getString(R.string.lan_126));
			setY.setDrawCircles(true); // 点的轮廓
			setY.setColor(Color.parseColor("#FF7F00")); // 线条的颜色
			setY.setCircleColor(Color.parseColor("#FF7F00")); // 点的轮廓颜色

			LineDataSet setHum = new LineDataSet(yHumVals, getString(R.string.lan_127));
			setHum.setDrawCircles(true); // 点的轮廓
			setHum.setColor(Color.parseColor("#008000")); // 线条的颜色
			setHum.setCircleColor(Color.parseColor("#008000")); // 点的轮廓颜色

			LineDataSet setMax = new LineDataSet(yHtVals, "" + new TemperatureUnitUtil(_Report.HT).GetTemperature(AppConfig.TemperatureUnit)); // c标签和数值
			setMax.enableDashedLine(10f, 10f, 0f); // 虚线设置
			setMax.setDrawCircles(false); // 点的轮廓
			setMax.setColor(Color.parseColor("#FF0000")); // 线条的颜色
			setMax.setCircleColor(Color.parseColor("#FF0000")); // 点的轮廓颜色  

			LineDataSet setMin = new LineDataSet(yLtVals, "" + new TemperatureUnitUtil(_Report.LT).GetTemperature(AppConfig.TemperatureUnit)); // c标签和数值
			setMin.enableDashedLine(10f, 10f, 0f); // 虚线设置
			setMin.setDrawCircles(false); // 点的轮廓
			setMin.setColor(Color.parseColor("#0080FF")); // 线条的颜色
			setMin.setCircleColor(Color.parseColor("#0080FF")); // 点的轮廓颜色

			// 创建数据集的数据对象
			LineData data = new LineData(xVals, setY);
			data.addDataSet(setHum);
			data.addDataSet(setMax);
			data.addDataSet(setMin);

			// Point values are hidden; the marker view shows the value and time of a tapped point
			// instead.
			data.setDrawValues(false); // 隐藏点的数值

			// 设置数据到图表
			chart.setData(data);

			chart.animateX(3000); // 动画效果，x轴动画时间

			chart.setScaleMinima(0.5f, 1f); // 最小缩放比例
			chart.invalidate(); //刷新

			//点击点的自定义弹出框
			CustomMarkerView mv = new CustomMarkerView(this, R.layout.control_chart_tip, xVals);
			chart.setMarkerView(mv);
		}
		catch (Exception ext)
		{

		}

		// IsToReport runs after charting even when the chart setup fails in the catch above.
		IsToReport();
	}

	/// <summary>
	/// 上传到云中心
	/// </summary>
	/// <param name="report"></param>
	public void Cloud_Upload(final Report report)
	{
		try
		{
			// IsUploadRunning blocks a second upload until onFinish, or an encoding failure,
			// clears it. The button stays disabled meanwhile and is re-enabled on any failure.
			if (IsUploadRunning)
			{
				return;
			}

			if (AppSession.UserSessionID == null)
			{
				return;
			}

			IsUploadRunning = true;
			btnUp.setEnabled(false);
			Log.i("SNActivity", "Cloud_Upload => Uploading data(FullSync)");
			String url = "https://cloud.example/ajax/iapp.ashx?M=FullSync&session=" + AppSession.UserSessionID;
			//时区计算
			report.BeginTime = DateUtil.DateAddHours(report.BeginTime, AppConfig.Timezone);
			report.EndTime = DateUtil.DateAddHours(report.EndTime, AppConfig.Timezone);
			report.CreateTime = DateUtil.DateAddHours(report.CreateTime, AppConfig.Timezone);
			for (int i = 0; i < report.Data.size(); i++)
			{
				report.Data.get(i).RecordTime = DateUtil.DateAddHours(report.Data.get(i).RecordTime, AppConfig.Timezone);
				report.Data.get(i).ServerTime = DateUtil.DateAddHours(report.Data.get(i).ServerTime, AppConfig.Timezone);
			}
			String json = JSON.toJSONString(report);
			//异步请求操作方法
			AsyncHttpClient client = new AsyncHttpClient();
			try
			{
				// The body, the content type and the response handler all use gb2312.
				// UnsupportedEncodingException from the entity is caught below and only clears the
				// running flag.
				StringEntity entity = new StringEntity(json, "gb2312");
				client.setConnectTimeout(10 * 1000);
				client.post(SyncActivity.this, url, entity, "application/json;charset=gb2312", new JsonHttpResponseHandler("gb2312")
				{
					// 开始请求
					@Override
					public void onStart()
					{

					}

					// 失败，调用
					@Override
					public void onFailure(int statusCode, Header[] headers, final Throwable throwable, JSONObject errorResponse)
					{
						Log.e("SyncActivity", "Cloud_Upload:" + getString(R.string.lan_130));
						Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.lan_130), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
						btnUp.setEnabled(true);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
					{
						// A response that is not JSON arrives as a string. It is passed to the
						// JSONObject failure handler with a null body, so both failure paths show
						// the same toast.
						onFailure(statusCode, headers, throwable, (JSONObject) null); // not JSON: a server error page
					}

					// 完成后调用，失败，成功
					@Override
					public void onFinish()
					{
						// onFinish runs after success and after failure. It closes the upload
						// dialog, clears the flag and redraws the chart from _Report.
						if (_ProgressDialog != null && _ProgressDialog.isShowing())
						{
							_ProgressDialog.dismiss();
						}
						IsUploadRunning = false;

						runOnUiThread(new Runnable()
						{
							public void run()
							{
								LoadChart();
							}
						});
					}

					// 返回JSONObject时调用 
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response)
					{
						Log.i("SyncActivity", "onSuccess:statusCode:" + statusCode);
						try
						{
							// Success needs HTTP 200 and a "result" field equal to 1 in the JSON
							// body. Any other answer re-enables the button and shows lan_249 when
							// that text is not empty.
							boolean ok = false;
							if (statusCode == HttpStatus.SC_OK)
							{
								if (response != null && !response.isNull("result"))
								{
									int r = response.getInt("result");
									if (r == 1)
									{
										ok = true;
									}
								}
							}

							if (ok)
							{
								runOnUiThread(new Runnable()
								{
									public void run()
									{
										try
										{
											_ProgressDialog.dismiss();
											btnUp.setVisibility(View.GONE);
											_AlertDialog = new AlertDialog.Builder(SyncActivity.this)
													.setTitle(getString(R.string.lan_2))
													.setMessage(getString(R.string.lan_248))
													.setPositiveButton(getString(R.string.lan_79), null)
													.show();
										}
										catch (Exception ext)
										{
											Log.e("SyncActivity", "Cloud_Upload runOnUiThread:" + ext.toString());
										}
									}
								});
							}

							if (!ok)
							{
								btnUp.setEnabled(true);
								String sInfo = getString(R.string.lan_249);
								if (!sInfo.isEmpty())
								{
									Toast toast = Toast.makeText(getApplicationContext(), sInfo, Toast.LENGTH_SHORT);
									toast.setGravity(Gravity.CENTER, 0, 0);
									toast.show();
								}
							}
						}
						catch (Exception ext)
						{
							Log.e("SyncActivity", "onSuccess:" + ext.toString());
						}
					}

				});
			}
			catch (UnsupportedEncodingException ue)
			{
				Log.e("SyncActivity", "client.post:" + ue.toString());
				IsUploadRunning = false;
			}

			if (_ProgressDialog != null && _ProgressDialog.isShowing())
			{
				_ProgressDialog.dismiss();
			}
			// The dialog is shown after post() returns, because the request runs asynchronously.
			// It cannot be cancelled and is closed in onFinish.
			_ProgressDialog = ProgressDialog.show(this, "", getString(R.string.lan_247), true, false, null);

		}
		catch (Exception ext)
		{
			IsUploadRunning = false;
		}
	}

	/// <summary>
	/// 华为兼容模式
	/// </summary>
	public void IsToReport()
	{
		try
		{
			// On devices whose Build.MANUFACTURER, in upper case, matches the value tested here,
			// this screen is replaced by ReportActivity for the saved report ID. On other devices
			// the results stay here.
			if (Build.MANUFACTURER.toUpperCase().equals("HUAWEI"))
			{
				finish();
				Intent it = new Intent(SyncActivity.this, ReportActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("ID", _Report.ReportID);
				it.putExtras(bundle);
				startActivity(it);
			}
		}
		catch (Exception ext)
		{

		}

	}



	/**
	 * Inflates menu_sync; returning true lets the menu be shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_sync, menu);
		return true;
	}

	/**
	 * The settings item is consumed without any action; other items go to the default handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings)
		{
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * 函数，询问是否再次重试
	 */
	protected void isRetry(String Msg)
	{
		try
		{
			// Clearing IsRunning ends any watchdog loop that is still running and makes Connect
			// return early. It is set true again after the pause below, just before the prompt
			// appears.
			this.IsRunning = false;
			//关闭旧连接
			if (_ProgressDialog != null && _ProgressDialog.isShowing())
			{
				_ProgressDialog.dismiss();
			}

			//是否重新连接
			if (_Device == null)
			{
				_AlertDialog = new AlertDialog.Builder(SyncActivity.this)
						.setTitle(R.string.lan_2)
						.setMessage(Msg)
						.setPositiveButton(R.string.lan_79, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								finish();
							}
						})
						.setCancelable(false)
						.show();
				return;
			}
			else
			{
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							//延时3秒
							Thread.sleep(3000);
							// After three seconds IsRunning is restored, so the retry's call to
							// Connect gets past its first guard.
							IsRunning = true;
							runOnUiThread(new Runnable()
							{
								public void run()
								{
									// left in the meantime: no dialog on a closed screen
									if (isFinishing()) return;
									String s = SyncActivity.this.getResources().getString(R.string.lan_273);
									_AlertDialog = new AlertDialog.Builder(SyncActivity.this)
											.setTitle(R.string.lan_1)
											.setMessage(Msg + s)
											.setPositiveButton(R.string.lan_198, new DialogInterface.OnClickListener()
											{
												public void onClick(DialogInterface dialog, int which)
												{
													runOnUiThread(new Runnable()
													{
														public void run()
														{
															// The flags are cleared so Connect does not return at
															// its in-progress guard, nor SyncData at its own: a
															// link lost mid-download leaves _IsSync set.
															_IsConnecting = false;
															_IsSync = false;
															Connect(_Device);
														}
													});
												}
											})
											.setNegativeButton(R.string.lan_199, new DialogInterface.OnClickListener()
											{
												public void onClick(DialogInterface dialog, int which)
												{
													finish();
												}
											})
											.setCancelable(false)
											.show();
								}
							});
						}
						catch (Exception ext)
						{

						}
					}
				}).start();
			}
		}
		catch (Exception ext)
		{

		}
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled = false;

		// Back is intercepted and asks for confirmation through IsGoBack. KEYCODE_HOME is handled
		// by the system and is not delivered to apps, so in practice only Back gets here.
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_HOME:
			case KeyEvent.KEYCODE_BACK:
				handled = true;

				break;
		}
		
		if (handled)
		{
			IsGoBack();

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy()
	{
		// Dispose runs before the framework's own teardown, so the scan, the connection and the
		// logger are released while the activity is still valid.
		this.Dispose();
		super.onDestroy();
	}

	public void Dispose()
	{
		try
		{
			// Clearing IsRunning first stops every watchdog loop and every stage guard. The null
			// checks cover exits before scanning or connecting had started.
			this.IsRunning = false;
			//关闭进度窗口
			if (_ProgressDialog != null && _ProgressDialog.isShowing())
			{
				_ProgressDialog.dismiss();
			}

			if (_BroadcastService != null)
			{
				_BroadcastService.StopScan();
			}

			if (_ConfigService != null)
			{
				_ConfigService.Dispose();
			}

			if (_LogHelper != null)
			{
				_LogHelper.Dispose();
			}
		}
		catch (Exception ext)
		{
			Log.e("SyncActivity", "Dispose => " + ext.toString());
		}
	}

	public void IsGoBack()
	{
		// Confirms leaving the screen; the negative button only closes this dialog and changes
		// nothing else.
		_AlertDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.lan_2)
				.setMessage(R.string.lan_228)
				.setPositiveButton(R.string.lan_198, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						finish();
					}
				})
				.setNegativeButton(R.string.lan_199, null)
				.setCancelable(false)
				.show();

	}

	/// <summary>
	/// 数据分析
	/// </summary>
	/// <param name="datas"></param>
	public void DataAnalysis(final byte[] datas)
	{
		// Called for every notification on the BLE thread. Packets are dropped once _IsSynced is
		// set. The block below is synchronized on the activity, so back-to-back packets update the
		// counters and Buffer one at a time.
		Log.e("Data " + String.valueOf(datas.length) + ":", StringConvertUtil.bytesToHexString(datas));

		//判断是否已结束采集
		if (_IsSynced)
		{
			return;
		}

		synchronized (this)
		{
			try
			{
				int EndFlag = 0;
				int Serial = -1;
				//16进制数据
				String dataStr = "data:" + StringConvertUtil.bytesToHexString(datas) + " => " + StringConvertUtil.hexString2binaryString(StringConvertUtil.bytesToHexString(datas));

				// Only the newer firmware named in InputSyncMode sends control packets and
				// serials. Older firmware goes straight to GetDataBytes, with Serial left at -1
				// and EndFlag at 0.
				if (HardwareModel.equals("3A01") && Integer.parseInt(Firmware) >= 12
						|| HardwareModel.equals("3901") && Integer.parseInt(Firmware) >= 25
						|| HardwareModel.equals("3C01") && Integer.parseInt(Firmware) >= 26
						|| HardwareModel.equals("3A04") && Integer.parseInt(Firmware) >= 13)
				{

					//端包判断
					if (datas.length == 4 && (datas[0] == 0x2A || datas[0] == 0x24) && datas[3] == 0x23)
					{
						//赋值
						String hex_count = StringConvertUtil.bytesToHexString(BinaryUtil.CloneRange(datas, 1, 2));
						// The count is read as big-endian hex from bytes 1 and 2 of a four-byte
						// packet that starts with 0x2A or 0x24 and ends with 0x23. For example,
						// bytes 01 F4 give 500. A count of 0, or a 0x24 first byte, sets EndFlag.
						_SyncCount = Integer.parseInt(hex_count, 16);
						if (_SyncCount == 0)
						{
							EndFlag = 1;
						}

						//24 开头表示结束
						if (datas[0] == 0x24)
						{
							EndFlag = 1;
						}
					}

					if (_SyncMode == 1)
					{
						//包类型
						int packetType = Integer.parseInt(StringUtil.PadLeft(Integer.toBinaryString(datas[0]), 8).substring(0, 3), 2);
						//序列号处理
						String new_serial = StringConvertUtil.hexString2binaryString(StringConvertUtil.bytesToHexString(BinaryUtil.CloneRange(datas, 0, 2)));
						// In range mode the top three bits of byte 0 are the packet type, and the
						// remaining 13 bits of the first two bytes are the serial. For example,
						// bytes 41 02 are 010 followed by 0000100000010: type 2 and serial 258.
						new_serial = new_serial.substring(3);//删除开头3位包类型
						Serial = Integer.parseInt(new_serial, 2);
						dataStr = "serial:" + Serial + " " + dataStr;
						//头包数据
						if (datas.length == 4)
						{
							// A four-byte type-2 packet is the header; its count replaces
							// _SyncCount, and a count of 0 ends the transfer at once.
							if (packetType == 2)
							{
								//赋值
								String hex_count = StringConvertUtil.bytesToHexString(BinaryUtil.CloneRange(datas, 2, 2));
								_SyncCount = Integer.parseInt(hex_count, 16);
								if (_SyncCount == 0)
								{
									EndFlag = 1;
								}
								Log.d("DataAnalysis", dataStr + " Begin SyncCount:" + _SyncCount);
							}
						}

						//尾包数据
						if (datas.length == 6)
						{
							// A six-byte type-3 packet is the trailer. It sets the final count and
							// always ends the transfer, even when fewer records arrived.
							if (packetType == 3)
							{
								String hex_count = StringConvertUtil.bytesToHexString(BinaryUtil.CloneRange(datas, 2, 2));
								_SyncCount = Integer.parseInt(hex_count, 16);
								Log.d("DataAnalysis", dataStr + " End SyncCount:" + _SyncCount);
								EndFlag = 1;
							}
						}

						if (datas.length >= 8)
						{
							// A type-1 packet of at least eight bytes sets the time of the next
							// record and the record interval, both read as big-endian hex. The
							// data records that follow are stamped from these two values.
							if (packetType == 1)
							{
								_NextRecordTime = Long.parseLong(StringConvertUtil.bytesToHexString(BinaryUtil.CloneRange(datas, 2, 4)), 16);
								_RecordInterval = Long.parseLong(StringConvertUtil.bytesToHexString(BinaryUtil.CloneRange(datas, 6, 4)), 16);
							}
						}
					}
					else
					{
						// Without range mode, the serial is read from the two bytes that begin
						// three bytes before the end of the packet.
						Serial = Integer.parseInt(StringConvertUtil.bytesToHexString(BinaryUtil.CloneRange(datas, datas.length - 3, 2)), 16);
					}
				}


				//检查包序号是否连续
				if (Serial != -1)
				{
					// Gaps are only logged; the serial is updated either way, so later packets are
					// compared against the newest one.
					if (Serial - _LastSerial > 1)
					{
						Log.e("DataAnalysis", "serial:" + _LastSerial + "/" + Serial);
					}
					_LastSerial = Serial;
				}

				//存储完整包 datas
				List<byte[]> ldatas = _ConfigService.GetDataBytes(datas, HardwareModel, Firmware, _SyncMode);
				if (ldatas != null && ldatas.size() > 0)
				{
					//加入缓存池
					String recordsLog = "\n ";
					for (byte[] item : ldatas)
					{
						if (_SyncMode == 1)
						{
							//解析最新数据
							Device device = new Device();
							device.HardwareModel = HardwareModel;
							device.Firmware = Firmware;
							device.fromNotificationData(BinaryUtil.MultipleMerge(StringConvertUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(_NextRecordTime), 8)), item));
							recordsLog += " Time:" + DateUtil.ToString(DateUtil.DateAddHours(device.UTCTime, AppConfig.Timezone.doubleValue())) + " Temperature:" + device.Temperature + "、";

							//拼接
							Buffer.add(BinaryUtil.MultipleMerge(StringConvertUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(_NextRecordTime), 8)), item));

							_NextRecordTime += _RecordInterval;
						}
						else
						{
							Buffer.add(item);
						}
						// _SyncIndex counts records, not packets, so it can be compared directly
						// with _SyncCount.
						_SyncIndex++;
					}

					Log.d("DataAnalysis", dataStr + recordsLog + "\n _SyncIndex/_SyncCount:" + _SyncIndex + "/" + _SyncCount + " Buffer.size:" + Buffer.size());
				}

				//执行进度
				final int progress = (int) (((double) _SyncIndex / _SyncCount) * 100);
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						if (!_IsSynced)
						{
							// The posted code reads the fields when it runs, so it picks up any
							// count that changed after this packet.
							if (_SyncCount != _ProgressDialog.getMax())
							{
								_ProgressDialog.setMax(_SyncCount);
							}

							if ((progress - _SyncProgress) >= 2)
							{
								_ProgressDialog.setProgress(_SyncIndex);
								_SyncProgress = progress;
							}
						}
					}
				});

				// The transfer ends when the record count reaches the latest _SyncCount or a
				// control packet set EndFlag. _IsSynced is set under the lock, so later packets
				// are dropped at the top, and SaveData is posted to the UI thread.
				if (_SyncIndex >= _SyncCount || EndFlag == 1)
				{
					_SyncProgress = 100;
					_IsSynced = true;

					//保存数据
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							SaveData();
						}
					});
				}
			}
			catch (Exception ext)
			{
				Log.e("SyncAtivity", "DataAnalysis => ex:" + ext.toString());
			}
		}

	}

	//自定义类

	/// <summary>
	/// 自定义MarkerView类
	/// </summary>
	public class CustomMarkerView extends MarkerView
	{
		//labContent
		private TextView labContent;

		//_xVals
		private List<String> _xVals;

		/// <summary>
		/// 构造实例
		/// </summary>
		/// <param name="context">上下文</param>
		/// <param name="layoutResource">布局Id</param>
		public CustomMarkerView(Context context, int layoutResource, List<String> xVals)
		{
			// Finds labContent in the inflated marker layout and keeps the chart's x label list
			// for lookups.
			super(context, layoutResource);
			labContent = (TextView) findViewById(R.id.labContent);
			_xVals = xVals;
		}

		/// <summary>
		/// 刷新内容 (始终在Chart.draw()前面调用)
		/// 这可以用来呈现有关y值的内容
		/// </summary>
		/// <param name="e"></param>
		/// <param name="dataSetIndex"></param>
		@Override
		public void refreshContent(Entry e, int dataSetIndex)
		{
			try
			{
				// Shows the entry's y value and the time label at its x index. An index outside
				// the list is caught, leaving the previous text.
				labContent.setText(e.getVal() + " , " + _xVals.get(e.getXIndex()));
			}
			catch (Exception ext)
			{
			}
		}

		@Override
		public int getXOffset()
		{
			// Half the width, negated, centres the marker horizontally on the touched point.
			return -(getWidth() / 2);
		}

		@Override
		public int getYOffset()
		{
			// The full height, negated, places the marker just above the touched point.
			return -getHeight();
		}
	}
}
