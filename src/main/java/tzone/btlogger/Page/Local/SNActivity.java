/*
 * Main screen of a Bluetooth logger app: a sliding left menu and three action buttons open other
 * screens, passing either a serial number typed or scanned into the search field, or a numeric
 * Type code to a device-scan screen when the field is empty. When a cloud session exists,
 * CheckLogin verifies it and then calls AutoSync, and the cloud button toggles the IsAutoSync
 * flag. AutoSync starts BLE broadcast scanning, location updates, a thread that triggers a scan
 * every three minutes, and a Timer that posts Cloud_Upload to the UI thread each interval. Scan
 * callbacks feed AddOrUpdate, which fills DeviceList, and Cloud_Upload posts that list with the
 * latest LatLng. The flags IsRunning, IsAutoSync and IsUploading coordinate these parts, and
 * onDestroy clears them and stops the timer, scanning and location updates.
 */
package tzone.btlogger.Page.Local;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.TZONE.Bluetooth.BLE;
import com.TZONE.Bluetooth.ILocalBluetoothCallBack;
import com.TZONE.Bluetooth.Temperature.BroadcastService;
import com.TZONE.Bluetooth.Temperature.Model.Device;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.zxing.activity.CaptureActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

import tzone.btlogger.AppConfig;
import tzone.btlogger.AppSession;
import tzone.btlogger.Page.AppCheckerActivity;
import tzone.btlogger.Page.Cloud.LoginActivity;
import tzone.btlogger.Page.Cloud.UserActivity;
import tzone.btlogger.Page.OTAActivity;
import tzone.btlogger.Page.RestoreFactorySettingsActivity;
import tzone.btlogger.Page.SysSettingActivity;
import tzone.btlogger.R;

public class SNActivity extends Activity {
    private TextView txtActivityTitle;
    private ImageView btnOptions;
    private ImageView btnCloud;
    private TextView txtBTLogger;
    private TextView txtMultiSync;
    private TextView txtHistoryReport;
    private TextView txtPrint;
    private TextView txtRestoreSettings;
    private TextView txtOTA;
    private TextView txtChecker;
    private LinearLayout btnSetting;
    private TextView txtSearch;
    private FrameLayout layoutScan;
    private LinearLayout LayoutUserName;
    private TextView txtUserName;
    private Button btnSubmit;
    private Button btnConfig;
    private Button btnInfo;
    private SlidingMenu menu;
    /**
     * Created in CheckLogin's onStart and dismissed in its success and failure handlers, so those
     * handlers expect onStart to have run first.
     */
    private ProgressDialog dialog;
    private Dialog alertDialog;

    /**
     * 列表队列
     */
    public List<Device> DeviceList = new ArrayList<Device>();
    /**
     *  经纬度
     */
    public String LatLng = "";
    /**
     * 系统运行状态
     */
    public boolean IsRunning = false;
    /**
     * 是否自动同步
     */
    public boolean IsAutoSync = false;
    /**
     * 是否正在上传
     */
    public boolean IsUploading = false;
    /**
     * 蓝牙适配器
     */
    private BluetoothAdapter _BluetoothAdapter;
    /**
     * 广播服务
     */
    private BroadcastService _BroadcastService;
    /**
     * 定时器
     */
    private Timer _Timer;
    /**
     * GPS坐标管理
     */
    private LocationManager _GpsLocationManager;
    /**
     * GPS更新描述
     */
    public LocationListener mGpsLocationChange = new LocationListener()
    {
        // Stores the fix as "latitude,longitude" (for example 31.2 and 121.5 give "31.2,121.5"),
        // which the next Cloud_Upload sends as the LatLng field.
        @Override
        public void onLocationChanged(Location location)
        {
            // A null fix leaves the previous LatLng unchanged.
            if(location == null)
                return;

            try
            {

                LatLng = location.getLatitude() + "," + location.getLongitude();
                Log.i("SNActivity", "onLocationChanged =>  Location: " + location.getProvider() + " latlng(WGS-84):" + location.getLatitude() + "," + location.getLongitude());
            }
            catch (Exception ex)
            {
                Log.e("SNActivity", "onLocationChanged => " + ex.toString());
            }
        }

        @Override
        public void onStatusChanged(String provider,int status,Bundle extras)
        {
            Log.i("SNActivity", "onStatusChanged => provider:" + provider);
        }

        @Override
        public void onProviderEnabled(String provider)
        {
            Log.i("SNActivity", "onProviderEnabled => provider:" + provider);
        }

        @Override
        public void onProviderDisabled(String provider)
        {
            Log.i("SNActivity", "onProviderDisabled => provider:" + provider);
        }
    };
    /**
     * APP蓝牙广播回调事件
     */
    public ILocalBluetoothCallBack _LocalBluetoothCallBack = new ILocalBluetoothCallBack() {
        // Entered and update events are handled the same way, through AddOrUpdate; exceptions are
        // swallowed so that a bad packet does not propagate into the scanning service.
        @Override
        public void OnEntered(BLE datas)
        {
            try
            {
                AddOrUpdate(datas);
            }
            catch (Exception e)
            {

            }
        }

        @Override
        public void OnUpdate(BLE datas)
        {
            try
            {
                AddOrUpdate(datas);
            }
            catch (Exception e)
            {

            }
        }

        // Devices that go out of range are not removed from DeviceList, so uploads keep listing
        // them.
        @Override
        public void OnExited(BLE datas) {

        }

        @Override
        public void OnScanComplete() {

        }
    };

    /**
     * Builds the sliding menu, looks up the views, wires every click handler, hides two menu
     * entries and then checks any stored cloud session.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Android requires requestWindowFeature to be called before setContentView adds content,
        // so these two lines must stay in this order.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_sn);

        // configure the SlidingMenu
        menu = new SlidingMenu(this);
        // The menu opens from the left edge and can be dragged from anywhere on the screen.
        menu.setMode(SlidingMenu.LEFT);
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        // 设置滑动阴影的宽度
        menu.setShadowWidthRes(R.dimen.shadow_width);
        // 设置滑动阴影的图像资源
        menu.setShadowDrawable(R.drawable.shadow);
        // 设置滑动菜单视图的宽度
        menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        // 设置渐入渐出效果的值
        menu.setFadeDegree(0.35f);
        /**
         * SLIDING_WINDOW will include the Title/ActionBar in the content
         * section of the SlidingMenu, while SLIDING_CONTENT does not.
         */
        menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        // 为侧滑菜单设置布局
        menu.setMenu(R.layout.activity_home_leftmenu);

        btnOptions = (ImageView)findViewById(R.id.btnOptions);
        LayoutUserName= ( LinearLayout)findViewById(R.id.LayoutUserName);
        // These views live in the menu layout set by setMenu, not in activity_sn, so they are
        // found through menu.findViewById; this only works after setMenu has run.
        txtUserName = (TextView)menu.findViewById(R.id.txtUserName);
        txtBTLogger = (TextView)menu.findViewById(R.id.txtBTLogger);
        txtMultiSync = (TextView)menu.findViewById(R.id.txtMultiSync);
        txtHistoryReport = (TextView)menu.findViewById(R.id.txtHistoryReport);
        txtPrint = (TextView)menu.findViewById(R.id.txtPrint);
        txtRestoreSettings = (TextView)menu.findViewById(R.id.txtRestoreSettings);
        txtOTA = (TextView)menu.findViewById(R.id.txtOTA);
        txtChecker = (TextView)menu.findViewById(R.id.txtChecker);
        btnSetting = (LinearLayout)menu.findViewById(R.id.btnSetting);
        txtActivityTitle = (TextView)findViewById(R.id.txtActivityTitle);
        btnCloud = (ImageView)findViewById(R.id.btnCloud);
        txtSearch = (TextView)findViewById(R.id.txtSearch);
        layoutScan = (FrameLayout)findViewById(R.id.layoutScan);
        btnSubmit = (Button)findViewById(R.id.btnSubmit);
        btnConfig = (Button)findViewById(R.id.btnConfig);
        btnInfo = (Button)findViewById(R.id.btnInfo);


        //开启菜单
        btnOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the options button closes an open menu and opens a closed one.
                if (menu.isMenuShowing()) {
                    menu.toggle();
                } else {
                    menu.showMenu();
                }
            }
        });
        //开启菜单
        txtBTLogger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Choosing the entry for the current screen just closes or opens the menu instead
                // of navigating.
                if (menu.isMenuShowing()) {
                    menu.toggle();
                } else {
                    menu.showMenu();
                }
            }
        });

        //用户事件
        LayoutUserName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Every navigation clears IsAutoSync, so the scan thread and upload timer go idle
                // while the user is elsewhere; it stays off on return until the cloud button is
                // tapped again.
                IsAutoSync = false;
                // A null session opens login with request code 1, otherwise the user screen with
                // code 2; onActivityResult refreshes the shown user name for both codes.
                if(AppSession.UserSessionID==null)
                {
                    Intent intent = new Intent(SNActivity.this, LoginActivity.class);
                    startActivityForResult(intent, 1);
                }
                else
                {
                    Intent intent = new Intent(SNActivity.this, UserActivity.class);
                    startActivityForResult(intent, 2);
                }
            }
        });
        //页面跳转 多机同步
        txtMultiSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                IsAutoSync = false;
                Intent intent = new Intent(SNActivity.this, MultiSyncActivity.class);
                startActivity(intent);
            }
        });
        //页面跳转 历史报告
        txtHistoryReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                IsAutoSync = false;
                Intent intent = new Intent(SNActivity.this, ReportListActivity.class);
                startActivity(intent);
            }
        });
        //页面跳转 打印设置
        txtPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                IsAutoSync = false;
                Intent intent = new Intent(SNActivity.this, PrinterActivity.class);
                startActivity(intent);
            }
        });
        //页面跳转 恢复出厂设置
        txtRestoreSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                IsAutoSync = false;
                Intent intent = new Intent(SNActivity.this, RestoreFactorySettingsActivity.class);
                startActivity(intent);
            }
        });
        //页面跳转 固件升级
        txtOTA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                IsAutoSync = false;
                Intent intent = new Intent(SNActivity.this, OTAActivity.class);
                startActivity(intent);
            }
        });
        //页面跳转 APP自检
        txtChecker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                IsAutoSync = false;
                Intent intent = new Intent(SNActivity.this, AppCheckerActivity.class);
                startActivity(intent);
            }
        });
        //页面跳转 设置
        btnSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                IsAutoSync = false;
                Intent intent = new Intent(SNActivity.this, SysSettingActivity.class);
                startActivity(intent);
            }
        });
        //页面跳转 二维码扫描
        layoutScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                IsAutoSync = false;
                Intent intent = new Intent(SNActivity.this, CaptureActivity.class);
                // Request code 0 makes onActivityResult copy the scanned text into txtSearch.
                startActivityForResult(intent, 0);
            }
        });
        //页面跳转 数据同步
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IsAutoSync = false;
                // An empty field sends the user to ScanDeviceActivity with Type "1" (sync); Config
                // uses "2" and Info uses "3". A non-empty field goes straight to the matching
                // screen with the text as SN.
                String sn = txtSearch.getText().toString();
                if (sn.isEmpty() || sn.equals("")) {
                    Intent intent = new Intent(SNActivity.this, ScanDeviceActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("Type", "1");
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(SNActivity.this, SyncActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("SN", sn);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });
        //页面跳转 仪器配置
        btnConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IsAutoSync = false;
                String sn = txtSearch.getText().toString();
                if (sn.isEmpty() || sn.equals("")) {
                    Intent intent = new Intent(SNActivity.this, ScanDeviceActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("Type", "2");
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(SNActivity.this, ConfigActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("SN", sn);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });
        //页面跳转 仪器信息
        btnInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IsAutoSync = false;
                String sn = txtSearch.getText().toString();
                if (sn.isEmpty() || sn.equals("")) {
                    Intent intent = new Intent(SNActivity.this, ScanDeviceActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("Type", "3");
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(SNActivity.this, DeviceNoConnectActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("SN", sn);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });
        //自动同步
        btnCloud.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Auto sync is only allowed with a cloud session; without one, a centered toast is
                // shown and the flag is left unchanged.
                if (AppSession.UserSessionID == null)
                {
                    Toast toast = Toast.makeText(getApplicationContext(), R.string.lan_246, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }

                // Toggles IsAutoSync and the cloud icon together, so onResume can later restore
                // the icon from the flag alone.
                if(IsAutoSync)
                {
                    IsAutoSync = false;
                    btnCloud.setBackgroundResource(R.mipmap.cloud_close);
                    Toast toast = Toast.makeText(getApplicationContext(), R.string.lan_271, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                else
                {
                    IsAutoSync = true;
                    btnCloud.setBackgroundResource(R.mipmap.cloud_sync);
                    // Called from a click handler, which already runs on the UI thread, so
                    // runOnUiThread runs AutoSync at once, before the toast.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // If AutoSync has already started its thread and timer, it returns
                            // immediately, and setting IsAutoSync is enough to make them resume
                            // work.
                            AutoSync();
                        }
                    });
                    Toast toast = Toast.makeText(getApplicationContext(), R.string.lan_270, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        });

        // These two menu entries are hidden, so their click handlers cannot be reached from the
        // menu.
        txtRestoreSettings.setVisibility(View.GONE);//不显示恢复
        txtMultiSync.setVisibility(View.GONE);//不显示多同

        // Placeholder name, replaced with AppSession.UserName after a successful login check or a
        // return from the login or user screens.
        txtUserName.setText(R.string.lan_255);
        //检测登录
        CheckLogin();
    }


    /**
     * Verifies the stored session with the cloud service; on success it shows the user name and
     * starts AutoSync, and on failure it logs out and shows a dialog.
     */
    public void CheckLogin()
    {
        // Without a session nothing is sent, so auto sync stays off until the user logs in and
        // taps the cloud button.
        if(AppSession.UserSessionID==null || AppSession.UserSessionID.isEmpty())
        {
            return;
        }
        String url = "https://cloud.logger.example/ajax/iapp.ashx?M=IsLoggedIn&session=" + AppSession.UserSessionID;

        AsyncHttpClient client = new AsyncHttpClient();
        // Connection timeout in milliseconds, 10000 being 10 seconds.
        client.setConnectTimeout(10000); //设置链接超时
        try
        {
            StringEntity reqentity = null;
            // GET request with no body; the response is decoded as gb2312 and parsed as JSON.
            client.get(this,url,reqentity,"application/json;charset=UTF-8" ,new JsonHttpResponseHandler("gb2312")
            {
                @Override
                public void onStart()
                {
                    // Indeterminate, non-cancelable progress dialog (the last two arguments are
                    // true and false), so the user waits until a handler dismisses it.
                    dialog = ProgressDialog.show(SNActivity.this, null, getString(R.string.lan_256), true, false);
                }
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response)
                {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    try
                    {
                        // A result of 1 means the session is valid; any other value logs out and
                        // shows the server's "err" text.
                        int result = response.getInt("result");
                        if(result==1)
                        {
                            Toast toast = Toast.makeText(getApplicationContext(),R.string.lan_257, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();

                            runOnUiThread(new Runnable() {
                                public void run()
                                {
                                    txtUserName.setText(AppSession.UserName);
                                    // AppConfig.AutoSync only decides whether the flag and icon
                                    // start on; AutoSync is called either way, so the thread and
                                    // timer exist and wait for the flag.
                                    if(AppConfig.AutoSync)
                                    {
                                        btnCloud.setBackgroundResource(R.mipmap.cloud_sync); //设置自动同步
                                        IsAutoSync = true;
                                    }
                                    AutoSync();
                                }
                            });
                        }
                        else
                        {
                            AppSession.Logout();
                            final String err =response.getString("err");
                            runOnUiThread(new Runnable(){
                                public void run()
                                {
                                    alertDialogShow(err);
                                }
                            });
                        }

                    }
                    catch (JSONException e)
                    {
                        // A response missing "result" or "err" also ends the session and shows a
                        // generic message.
                        AppSession.Logout();
                        alertDialogShow(getString(R.string.lan_258));
                    }

                }
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
                {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    alertDialogShow(getString(R.string.lan_130));
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
                {
                    // A non-JSON body is routed to the JSON failure handler with null, so both
                    // failure forms dismiss the progress dialog and show the same message.
                    onFailure(statusCode, headers, throwable, (JSONObject) null); // not JSON: a server error page
                }
            });
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Starts the scan and upload machinery once per activity; the loop and timer read IsAutoSync
     * on every pass, so toggling the flag pauses and resumes them without restarting anything.
     */
    private  void  AutoSync()
    {
        try
        {
            // IsRunning makes later calls no-ops, which keeps the activity to one scan thread and
            // one timer.
            if(IsRunning)
                return;

            if(_BroadcastService==null)
            {
                _BroadcastService = new BroadcastService();
            }

            final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            _BluetoothAdapter = bluetoothManager.getAdapter();
            // If the broadcast service cannot start, IsRunning stays false, so a later call to
            // AutoSync can try again.
            if(!_BroadcastService.Init(_BluetoothAdapter,_LocalBluetoothCallBack))
            {
                Toast.makeText(this,getString(R.string.lan_7),Toast.LENGTH_SHORT).show();
                return;
            }

            // Set before the thread starts because it is the loop condition; onDestroy clears it
            // to end the loop.
            IsRunning = true;
            //开启GPS
            InitGps();

            //开启扫描线程，每3分钟扫描一次
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // Scans at once if IsAutoSync is on, then sleeps 1000*60*3 = 180000 ms,
                        // which is three minutes. The loop ends at the first wake after IsRunning
                        // turns false, and any exception ends the thread silently.
                        while (IsRunning)
                        {
                            if(IsAutoSync && _BroadcastService!=null)
                            {
                                _BroadcastService.StartScan();
                            }
                            Thread.sleep(1000*60*3);
                        }
                    }
                    catch (Exception ex)
                    {
                    }
                }
            }).start();

            //对list缓存的机器进行同步
            //定时器
            _Timer = new Timer();
            // Runs on the Timer's own thread and posts Cloud_Upload to the UI thread. It first
            // runs after 1000 ms and then every AutoSyncInterval minutes; for example, 5 gives
            // 5*60*1000 = 300000 ms. An interval of 0 makes Timer.schedule throw, which lands in
            // the catch below.
            TimerTask task = new TimerTask()
            {
                public void run()
                {
                    try
                    {
                        // No upload is made while auto sync is off or before any device has been
                        // seen.
                        if(IsAutoSync && DeviceList.size()>0)
                        {
                            runOnUiThread(new Runnable() {
                                public void run()
                                {
                                    Cloud_Upload();
                                }
                            });
                        }
                    }catch (Exception ex)
                    {

                    }
                }
            };
            //延迟1秒 开始,每隔 x 分钟执行
            _Timer.schedule(task,1000,AppConfig.AutoSyncInterval*60*1000);
        }
        catch (Exception ex)
        {
            Log.e("SNActivity","AutoSync => " + ex.toString());
        }
    }

    /**
     * 开启GPS
     */
    public void InitGps()
    {
        // Starts location updates only if fine or coarse location permission is granted; otherwise
        // it returns silently and LatLng stays empty.
        try
        {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            _GpsLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            // Only providers that are enabled are listed; GPS is preferred over network.
            List<String> providers = _GpsLocationManager.getProviders(true);//可用的位置提供器
            String strProvider = "";
            //以下程序进度优先级为GPS > 基站（WIFI）
            if (providers.contains(LocationManager.GPS_PROVIDER))
            {
                strProvider = LocationManager.GPS_PROVIDER;
            }
            else if (providers.contains(LocationManager.NETWORK_PROVIDER))
            {
                strProvider = LocationManager.NETWORK_PROVIDER;
            }
            else
            {
                // With no usable provider, it opens the location settings and returns without
                // registering updates. Because AutoSync has already set IsRunning, InitGps is not
                // called again during this activity.
                Toast.makeText(this,R.string.lan_259,Toast.LENGTH_LONG).show();
                Intent intentSet = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intentSet);
                return;
            }

            //一开始为上次记录的GPS
            Location lastKnownLocation = _GpsLocationManager.getLastKnownLocation(strProvider);
            // Seeds LatLng from the last known fix so the first upload can carry a position, then
            // asks for updates every 1000 ms with a 0 m minimum distance.
            if (lastKnownLocation != null)
            {
                LatLng = lastKnownLocation.getLatitude() + "," + lastKnownLocation.getLongitude();
                Log.i("SNActivity", "onLocationChanged =>  Location: " + lastKnownLocation.getProvider() + " latlng(WGS-84):" + lastKnownLocation.getLatitude() + "," + lastKnownLocation.getLongitude());
            }
            //每秒中获取一次GPS信号，距离每移动0米通知一次
            _GpsLocationManager.requestLocationUpdates(strProvider, 1000, 0, mGpsLocationChange);

            Log.i("SNActivity","InitGps => Start Location" );
        }
        catch (Exception ex)
        {
            Log.e("SNActivity","InitGps => " + ex.toString());
        }
    }

    /**
     * 上传云端
     */
    public void Cloud_Upload()
    {
        // Posts the whole DeviceList with time, position and phone model as one JSON Ping to the
        // session's cloud endpoint. IsUploading allows only one request at a time.
        try
        {
            // Skips this tick while a request is in flight; the flag is cleared in onFinish or in
            // either catch block.
            if(IsUploading)
                return;
            IsUploading = true;

            Log.i("SNActivity","Cloud_Upload => Uploading data(Ping)" );

            String url = "https://cloud.logger.example/ajax/iapp.ashx?M=Ping&session=" + AppSession.UserSessionID;

            // The body is built by string concatenation: {"RTC":current epoch
            // ms,"LatLng":"31.2,121.5","Remarks":"manufacturer|model","List":[device objects]}.
            // String fields are quoted and the numeric fields Temperature, Humidity, Battery and
            // RSSI are inserted as they are.
            String json = "{\"RTC\":" + (new Date().getTime()) + ",\"LatLng\":\""+ LatLng +"\"";
            json += ",\"Remarks\":\"" + Build.MANUFACTURER +"|"+Build.MODEL +"\"";
            json += ",\"List\":[";
            for(int i=0;i<DeviceList.size();i++)
            {
                Device device = DeviceList.get(i);
                json += "{\"SN\":\"" + device.SN + "\",\"Name\":\"" + device.Name + "\",\"HardwareModel\":\"" + device.HardwareModel + "\"";
                json += ",\"Firmware\":\"" + device.Firmware + "\",\"Temperature\":" + device.Temperature + ",\"Humidity\":" + device.Humidity + "";
                json += ",\"Battery\":" + device.Battery + ",\"RSSI\":" + device.RSSI + ",\"MacAddress\":\"" + device.MacAddress +"\"}";
                // Adds a comma after every device but the last; for three devices, commas follow
                // indexes 0 and 1 only.
                if(i<DeviceList.size()-1)
                {
                    json += ",";
                }
            }
            json += "]}";

            AsyncHttpClient client = new AsyncHttpClient();
            try
            {
                // The body is encoded in gb2312, matching the charset declared in the content
                // type.
                StringEntity reqentity = new StringEntity(json,"gb2312");
                client.setConnectTimeout(10000); //设置链接超时
                client.post(this, url, reqentity,"application/json;charset=gb2312", new JsonHttpResponseHandler("gb2312")
                {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response)
                    {
                        // The response content is only logged, and the list is kept either way, so
                        // the next tick uploads it again.
                        Log.i("SNActivity","onSuccess:" +"statusCode:"+statusCode);
                    }
                    @Override
                    public void onFinish()
                    {
                        // onFinish runs after success or failure, so the next timer tick can
                        // upload again.
                        IsUploading = false;
                    }
                });
            }
            catch (Exception e)
            {
                Log.e("SNActivity","client.post:" + e.toString());
                IsUploading = false;
            }
        }
        catch (Exception ex)
        {
            Log.e("SNActivity","Cloud_Upload => " + ex.toString());
            IsUploading = false;
        }
    }

    /**
     * Navigating away clears IsAutoSync, so on return the icon is reset to match the flag.
     */
    @Override
    protected void onResume()
    {
        if(IsAutoSync)
        {
            btnCloud.setBackgroundResource(R.mipmap.cloud_sync);
        }
        else
        {
            btnCloud.setBackgroundResource(R.mipmap.cloud_close);
        }
        super.onResume();
    }

    /**
     * Stops any active scan while the screen is hidden; onResume does not restart it, but the scan
     * thread's next pass does if IsAutoSync is on.
     */
    @Override
    protected void onPause()
    {
        try
        {
            if(_BroadcastService!=null)
            {
                _BroadcastService.StopScan();
            }
        }
        catch (Exception ex)
        {
        }
        super.onPause();
    }

    /**
     * Clearing IsRunning ends the scan loop at its next wake, and clearing IsAutoSync stops any
     * pending timer upload; the timer, scanning and location updates are then stopped.
     */
    @Override
    protected void onDestroy()
    {
        try
        {
            IsRunning = false;
            IsAutoSync = false;
            _Timer.cancel();
            if(_BroadcastService!=null)
            {
                _BroadcastService.StopScan();
            }

            if(_GpsLocationManager!=null)
            {
                _GpsLocationManager.removeUpdates(mGpsLocationChange);
            }
        }
        catch (Exception ex)
        {
        }
        super.onDestroy();
    }

    /**
     * Code 0 copies the QR scanner's "result" extra into the search field when the result is OK.
     * Codes 1 and 2 refresh the user name from the session whatever the result code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0)
        {
            if (resultCode == RESULT_OK)
            {
                Bundle bundle = data.getExtras();
                String result = bundle.getString("result");
                txtSearch.setText(result);
            }
        }
        else if(requestCode == 1|| requestCode == 2)
        {
            if (AppSession.UserSessionID != null) {
                txtUserName.setText(AppSession.UserName);
            } else {
                txtUserName.setText(R.string.lan_255);
            }
        }
    }

    /**
     * Shows a titled dialog with a single button; its null listener means the button only
     * dismisses the dialog.
     */
    public void alertDialogShow(String message)
    {
        alertDialog = new AlertDialog.Builder(this).setTitle(R.string.lan_2).setMessage(message).
                setPositiveButton(R.string.lan_79, null).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sn, menu);
        // Returning true makes the menu_sn options menu shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed with no action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * 根据广播扫描添加或更新设备信息
     * @param ble BLE广播数据
     */
    private void AddOrUpdate(BLE ble)
    {
        try
        {
            // Parses the advertisement into a Device and ignores packets that fromScanData rejects
            // or whose SN is not exactly 8 characters.
            Device model = new Device();
            if(!model.fromScanData(ble))
                return;

            if(model.SN==null || model.SN.length() !=8)
                return;

            boolean hasItem = false;
            for(int i=0;i<DeviceList.size();i++)
            {
                Device temp = DeviceList.get(i);
                // Devices are matched by MacAddress. A repeat sighting copies only Temperature and
                // Humidity, so Battery, RSSI, Name and Firmware keep their first-seen values.
                if(temp.MacAddress.equals(model.MacAddress))
                {
                    temp.Temperature = model.Temperature;
                    temp.Humidity = model.Humidity;
                    hasItem = true;
                    break;
                }
            }
            if(!hasItem)
            {
                // A new MAC is appended; nothing in this activity removes entries, so the list
                // only grows while the activity lives.
                DeviceList.add(model);
            }
        }

        catch (Exception ex)
        {
        }
    }

}
