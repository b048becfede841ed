/*
 * Shows one stored report, lets the user edit it, and hands it off to printing or to report
 * generation by email. onCreate binds the views, reads the report ID from the starting Intent,
 * wires the buttons, then calls LoadData. LoadData reads the report on a worker thread and fills
 * the labels, edit boxes and chart on the UI thread. The shared _Report field is empty until that
 * load finishes, so the buttons that use it stay disabled until then. Cloud_Upload posts a report
 * as JSON and records success by setting the report's Status to 1 and saving it.
 */
package tzone.btlogger.Page.Local;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.TZONE.Bluetooth.Utils.DateUtil;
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
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

import tzone.btlogger.AppConfig;
import tzone.btlogger.Core.PrintHelper;
import tzone.btlogger.Core.ReportHelper;
import tzone.btlogger.Model.Report;
import tzone.btlogger.Model.ReportData;
import tzone.btlogger.R;

public class ReportActivity extends Activity {

    private ImageView btnBack;

    /**
     * The labels ending in "2" hold values and stay as laid out until LoadData fills them; one
     * with a skipped value keeps its layout text.
     */
    private TextView labReportID2;
    private TextView labToken2;
    private TextView labCreateTime2;
    private TextView labSN2;
    private TextView labSaveInterval2;
    private TextView labAlarm2;
    private TextView labDataCount2;
    private TextView labTempMax2;
    private TextView labTempMin2;
    private TextView labTempAvg2;
    private TextView labTempMkt2;
    private TextView labHumidityMax2;
    private TextView labHumidityMin2;
    private TextView labHumidityAvg2;
    private TextView labBeginTime2;
    private TextView labEndTime2;
    private TextView labTotalTime2;
    private EditText txtReportName;
    private EditText txtReportNotes;
    private EditText txtReportDescription;
    private Button btnUpdate;
    private TextView labPrintDevice2;
    private Button btnPrintReport;
    private EditText txtReviceMail;
    private Button btnSendReport;
    private LineChart chart;

    /**
     * Written by the loading thread and then read by the click handlers and the chart code, so it
     * stays null until GetReport returns a report.
     */
    private Report _Report;
    private Dialog _AlertDialog;
    /**
     * Both LoadData and Cloud_Upload use this one dialog; each dismisses a showing dialog before
     * creating a new one, so only one is visible.
     */
    private ProgressDialog _ProgressDialog;
    /**
     * Filled from the "ID" extra of the starting Intent and passed unchanged to
     * ReportHelper.GetReport.
     */
    private String ReportID = "";

    /**
     * Set at the start of Cloud_Upload and cleared in its onFinish callback or on a failure path;
     * while set, further Cloud_Upload calls return at once.
     */
    public boolean IsUploadRunning = false;
    private PrintHelper _Print = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_report);

        btnBack = (ImageView) findViewById(R.id.btnBack);

        labReportID2 = (TextView) findViewById(R.id.labReportID2);
        labToken2 = (TextView) findViewById(R.id.labToken2);
        labCreateTime2 = (TextView) findViewById(R.id.labCreateTime2);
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
        chart = (LineChart) findViewById(R.id.chart);

        // If the Intent has no extras, getExtras() returns null and the chained call throws, which
        // lands in the catch below.
        try {
            //获取传递来的参数
            ReportID = this.getIntent().getExtras().getString("ID");
        }
        catch (Exception ex){
            Toast.makeText(ReportActivity.this,getString(R.string.lan_96),Toast.LENGTH_SHORT).show();
            // finish() only asks the system to close the activity, so the rest of onCreate still
            // runs, including LoadData.
            this.finish();
        }

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReportActivity.this.finish();
            }
        });

        btnUpdate.setOnClickListener(new View.OnClickListener() {
            //保存修改
            @Override
            public void onClick(View v) {
                try {
                    // The three edit boxes are copied into the loaded report before saving; the
                    // button is enabled only after _Report has been loaded.
                    _Report.Name = txtReportName.getText().toString();
                    _Report.Notes = txtReportNotes.getText().toString();
                    _Report.Description = txtReportDescription.getText().toString();
                    ReportHelper reports = new ReportHelper();
                    // If reading the fields or saving throws, the catch shows a different message
                    // in place of the confirmation.
                    reports.Update(_Report);
                    _AlertDialog = new AlertDialog.Builder(ReportActivity.this)
                            .setTitle(getString(R.string.lan_2))
                            .setMessage(R.string.lan_92)
                            .setPositiveButton(getString(R.string.lan_79), null)
                            .show();
                }
                catch (Exception ex){
                    _AlertDialog = new AlertDialog.Builder(ReportActivity.this)
                            .setTitle(getString(R.string.lan_2))
                            .setMessage(R.string.lan_93)
                            .setPositiveButton(getString(R.string.lan_79), null)
                            .show();
                }
            }
        });

        btnSendReport.setOnClickListener(new View.OnClickListener() {
            //生成报告
            @Override
            public void onClick(View v) {

                // The typed address is stored on the report before the checks below, so it is kept
                // even when a check stops the send.
                _Report.ReviceMail = txtReviceMail.getText().toString();
                //没有报告编号
                if(_Report.ReportID == null || _Report.ReportID.equals("")) {
                    // A report with a null or empty ReportID cannot be sent, so a dialog is shown
                    // and nothing else happens.
                    _AlertDialog = new AlertDialog.Builder(ReportActivity.this)
                            .setTitle(getString(R.string.lan_2))
                            .setMessage(R.string.lan_158)
                            .setPositiveButton(getString(R.string.lan_79), null)
                            .show();
                    return;
                }
                //邮箱不能为空
                if(_Report.ReviceMail == null || _Report.ReviceMail.equals("")) {
                    // An empty address field also stops the send with its own dialog.
                    _AlertDialog = new AlertDialog.Builder(ReportActivity.this)
                            .setTitle(getString(R.string.lan_2))
                            .setMessage(R.string.lan_159)
                            .setPositiveButton(getString(R.string.lan_79), null)
                            .show();
                    return;
                }

                //保存最后一次使用邮箱地址
                AppConfig.ReviceMail = _Report.ReviceMail;
                // The address is put in AppConfig before SubmitChange is called, so that call sees
                // the new value; onCreate reads it back to fill the address box next time.
                AppConfig.SubmitChange();

                // This screen closes before GenerateReportActivity starts, so going back from that
                // screen does not land here.
                finish();
                Intent intent = new Intent(ReportActivity.this, GenerateReportActivity.class);
                Bundle bundle = new Bundle();
                // Both extras have already been checked as non-empty above; the "" + prefix makes
                // each value a String.
                bundle.putString("ID", "" + _Report.ReportID);
                bundle.putString("ReviceMail", "" + _Report.ReviceMail);
                intent.putExtras(bundle);
                startActivity(intent);

            }
        });

        btnPrintReport.setOnClickListener(new View.OnClickListener() {
            //打印报告
            @Override
            public void onClick(View v) {
                // Printing needs a default printer in AppConfig; without one, a dialog is shown
                // and no screen is opened.
                if(AppConfig.DefaultPrinter != null){
                    Intent intent = new Intent(ReportActivity.this, PrintReportActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("ID", "" + _Report.ReportID);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                else{
                    _AlertDialog = new AlertDialog.Builder(ReportActivity.this)
                            .setTitle(getString(R.string.lan_2))
                            .setMessage(getString(R.string.lan_124))
                            .setPositiveButton(getString(R.string.lan_79), null)
                            .show();
                }
            }
        });
        // All three actions start disabled because their handlers read _Report; LoadData enables
        // Update and Send once a report is loaded.
        btnUpdate.setEnabled(false);
        btnSendReport.setEnabled(false);
        btnSendReport.setText(R.string.lan_160);
        btnPrintReport.setEnabled(false);

        // The print button is enabled as soon as a default printer exists, whether or not the
        // report has finished loading.
        if(AppConfig.DefaultPrinter != null){
            labPrintDevice2.setText(""+AppConfig.DefaultPrinter.Name);
            btnPrintReport.setEnabled(true);
        }

        // The last address used is filled in first; LoadData replaces it when the report has its
        // own non-empty address.
        if(AppConfig.ReviceMail != null && !AppConfig.ReviceMail.equals(""))
            txtReviceMail.setText(AppConfig.ReviceMail);

        //加载报告数据
        LoadData();
    }

    //加载报告数据
    protected void LoadData(){
        // Any dialog still showing from an earlier call is dismissed first, so calling LoadData
        // again does not stack dialogs.
        try {
            if(_ProgressDialog!=null && _ProgressDialog.isShowing())
                _ProgressDialog.dismiss();
            // The dialog is indeterminate and not cancelable, so it blocks the screen until the
            // worker thread dismisses it.
            _ProgressDialog = ProgressDialog.show(this, "", getString(R.string.lan_125), true, false, null);

            // The report is read off the UI thread; only the view updates are posted back with
            // runOnUiThread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try{
                        // The worker waits one second before reading the report.
                        Thread.sleep(1000);
                        ReportHelper reports = new ReportHelper();
                        _Report = reports.GetReport(ReportID);
                        // A null result posts no UI update, so the labels stay blank and Update
                        // and Send stay disabled; only the dialog is dismissed.
                        if( _Report != null ) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // An exception anywhere in this block is swallowed, leaving
                                    // every label after the failing line unset and the buttons not
                                    // enabled.
                                    try {
                                        labReportID2.setText("" + _Report.ReportID);
                                        labToken2.setText("" + _Report.Token);
                                        // Stored times are moved by AppConfig.Timezone hours
                                        // before formatting. For example, with a Timezone of 8, a
                                        // stored 00:00 shows as 08:00.
                                        labCreateTime2.setText(DateUtil.ToString(DateUtil.DateAddHours(_Report.CreateTime,AppConfig.Timezone)));
                                        labSN2.setText(_Report.SN);
                                        labSaveInterval2.setText("" + _Report.SamplingInterval + " s");

                                        // The low and high values are converted to the configured
                                        // temperature unit and joined with " , ".
                                        labAlarm2.setText(new TemperatureUnitUtil(_Report.LT).GetTemperature(AppConfig.TemperatureUnit)
                                                        +" , "+ new TemperatureUnitUtil(_Report.HT).GetStringTemperature(AppConfig.TemperatureUnit));

                                        labDataCount2.setText("" + _Report.DataCount);
                                        // A value equal to -1000 leaves its label untouched; the
                                        // same test guards the MKT label and the three humidity
                                        // labels below.
                                        if (_Report.MaxTemp != -1000) labTempMax2.setText(new TemperatureUnitUtil(_Report.MaxTemp).GetStringTemperature(AppConfig.TemperatureUnit));
                                        if (_Report.MinTemp != -1000) labTempMin2.setText(new TemperatureUnitUtil(_Report.MinTemp).GetStringTemperature(AppConfig.TemperatureUnit));
                                        if (_Report.AvgTemp != -1000) labTempAvg2.setText(new TemperatureUnitUtil(_Report.AvgTemp).GetStringTemperature(AppConfig.TemperatureUnit));
                                        if (_Report.GetMKT() != -1000) labTempMkt2.setText(new TemperatureUnitUtil(_Report.GetMKT()).GetStringTemperature(AppConfig.TemperatureUnit));

                                        // Humidity is shown with one decimal place and a " %"
                                        // suffix.
                                        if (_Report.MaxHumidity != -1000) labHumidityMax2.setText(StringUtil.ToString(_Report.MaxHumidity,1) + " %");
                                        if (_Report.MinHumidity != -1000) labHumidityMin2.setText(StringUtil.ToString(_Report.MinHumidity,1) + " %");
                                        if (_Report.AvgHumidity != -1000) labHumidityAvg2.setText(StringUtil.ToString(_Report.AvgHumidity,1) + " %");
                                        labBeginTime2.setText(DateUtil.ToString(DateUtil.DateAddHours(_Report.BeginTime,AppConfig.Timezone)));
                                        labEndTime2.setText(DateUtil.ToString(DateUtil.DateAddHours(_Report.EndTime,AppConfig.Timezone)));
                                        // The total time uses the unshifted begin and end times; a
                                        // span is the same in any time zone.
                                        labTotalTime2.setText(DateUtil.TimeSpanString(_Report.EndTime, _Report.BeginTime));
                                        txtReportName.setText(_Report.Name);
                                        txtReportNotes.setText(_Report.Notes);
                                        txtReportDescription.setText(_Report.Description);

                                        btnUpdate.setEnabled(true);

                                        if( _Report.ReviceMail != null && _Report.ReviceMail.length() > 0) {
                                            txtReviceMail.setText(_Report.ReviceMail);
                                        }
                                        btnSendReport.setEnabled(true);
                                        // The send button is enabled and given its ready text only
                                        // once a report has loaded.
                                        btnSendReport.setText(R.string.lan_157);

                                        // The chart is built last, after the labels, and reads the
                                        // same _Report.Data list.
                                        LoadChart();
                                    }
                                    catch (Exception ex){
                                    }
                                }
                            });
                        }

                        // The dialog is dismissed on both the found and not-found paths, and again
                        // in the catch if the read throws.
                        _ProgressDialog.dismiss();
                    }
                    catch (Exception ex){
                        _ProgressDialog.dismiss();
                    }

                }
            }).start();
        }
        catch (Exception ex){
            // If showing the dialog or starting the thread throws, the screen is closed.
            this.finish();
        }
    }

    //加载图表
    private void LoadChart(){
        // Builds the chart from _Report.Data and the LT and HT thresholds; any exception leaves
        // the chart as configured so far, without data.
        try {
            chart.setBackgroundColor(Color.WHITE);
            chart.setGridBackgroundColor(Color.WHITE);
            chart.setDescription("");
            chart.setAlpha(0.8f);
            // enable value highlighting
            chart.setHighlightEnabled(true);
            // enable touch interaction
            chart.setTouchEnabled(true);
            // enable scaling and dragging
            chart.setDragEnabled(true);
            chart.setScaleEnabled(true);
            chart.setPinchZoom(true);

            XAxis xAxis = chart.getXAxis();
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);//X设置在顶部还是底部
            xAxis.setEnabled(true);
            xAxis.setDrawAxisLine(false);//是否绘制轴线
            xAxis.setDrawGridLines(false);//是否绘制网格线
            xAxis.setDrawLabels(true);//是否显示标签

            YAxis axisR = chart.getAxisRight(); //获取右边的轴线
            axisR.setDrawLabels(false);//是否绘制标签
            axisR.setDrawGridLines(false);//是否绘制网格线
            axisR.setDrawAxisLine(false);//是否绘制轴线

            YAxis axisL = chart.getAxisLeft(); //设置左边的轴线（Y轴）
            axisL.setDrawAxisLine(true);//是否绘制轴线
            axisL.setStartAtZero(false);//将设置是否使轴开始在零的值，如果为true，无论图表中的值的如何，轴将总是绘制从零开始。

            xAxis.setEnabled(true);
            xAxis.setDrawGridLines(false);

            // The x-axis labels are formatted record times; each chart entry refers to one of them
            // by its position in xVals.
            List<String> xVals = new ArrayList<String>();
            List<Entry> temperatureList = new ArrayList<Entry>();
            List<Entry> humidityList = new ArrayList<Entry>();
            List<Entry> highTemperatureList = new ArrayList<Entry>();
            List<Entry> lowTemperatureList = new ArrayList<Entry>();

            for(int i = 0 ; i < _Report.Data.size(); i++) {
                ReportData data = _Report.Data.get(i);
                // Records without a RecordTime add no label and no entry, so the x positions count
                // only the records that have a time.
                if (data.RecordTime != null) {
                    try {

                        xVals.add(DateUtil.ToString(DateUtil.DateAddHours(data.RecordTime,AppConfig.Timezone)));
                        // The x index is xVals.size() - 1, the label just added. For example, if
                        // record 2 has no time, record 3 gets index 2. If converting the
                        // temperature throws, that label stays with no temperature entry.
                        temperatureList.add(new Entry((float) new TemperatureUnitUtil(data.Temperature).GetTemperature(AppConfig.TemperatureUnit), xVals.size() - 1));
                        // Humidity points equal to -1000 are left out, so the humidity line can
                        // have fewer points than the temperature line.
                        if (data.Humidity != -1000)
                            humidityList.add(new Entry((float) (data.Humidity), xVals.size() - 1));
                    }
                    catch (Exception ex){
                        // A failed record is logged with its loop index and skipped.
                        Log.e("ReportActivity"," i:"+i);
                    }
                }
            }
            // Each threshold line has two points, at the first and the last x index, so it spans
            // the whole chart. With 3 labels, the points sit at 0 and 2.
            highTemperatureList.add(new Entry((float)new TemperatureUnitUtil(_Report.HT).GetTemperature(AppConfig.TemperatureUnit), 0));
            highTemperatureList.add(new Entry((float)new TemperatureUnitUtil(_Report.HT).GetTemperature(AppConfig.TemperatureUnit), xVals.size()-1));

            lowTemperatureList.add(new Entry((float)new TemperatureUnitUtil(_Report.LT).GetTemperature(AppConfig.TemperatureUnit), 0));
            lowTemperatureList.add(new Entry((float)new TemperatureUnitUtil(_Report.LT).GetTemperature(AppConfig.TemperatureUnit), xVals.size()-1));

            // With more than 500 points, the x scale is zoomed by count/500 so that about 500 are
            // visible at once. For example, 1500 points give a factor of 3.
            if(xVals.size() > 500)
                chart.zoom((float)xVals.size()/500,0f,0f,0f);

            Legend legend = chart.getLegend();
            legend.setEnabled(true);


            LineDataSet tempDataSet = new LineDataSet(temperatureList, getString(R.string.lan_126));
            tempDataSet.setDrawCircles(true);
            tempDataSet.setColor(Color.parseColor("#FF7F00"));
            tempDataSet.setCircleColor(Color.parseColor("#FF7F00"));

            LineDataSet humidityDataSet = new LineDataSet(humidityList, getString(R.string.lan_127));
            humidityDataSet.setDrawCircles(true);
            humidityDataSet.setColor(Color.parseColor("#008000"));
            humidityDataSet.setCircleColor(Color.parseColor("#008000"));

            // Each threshold line's legend text is the threshold value itself, converted to the
            // configured unit.
            LineDataSet highSet = new LineDataSet(highTemperatureList, ""+new TemperatureUnitUtil(_Report.HT).GetTemperature(AppConfig.TemperatureUnit));
            // Dashes of 10 with gaps of 10 and no phase set the threshold lines apart from the
            // data lines.
            highSet.enableDashedLine(10f, 10f, 0f);
            highSet.setDrawCircles(false);
            highSet.setColor(Color.parseColor("#FF0000"));
            highSet.setCircleColor(Color.parseColor("#FF0000"));

            LineDataSet lowSet = new LineDataSet(lowTemperatureList, ""+new TemperatureUnitUtil(_Report.LT).GetTemperature(AppConfig.TemperatureUnit));
            lowSet.enableDashedLine(10f, 10f, 0f);
            lowSet.setDrawCircles(false);
            lowSet.setColor(Color.parseColor("#0080FF"));
            lowSet.setCircleColor(Color.parseColor("#0080FF"));

            // The temperature set is the first data set, then humidity, high and low follow; all
            // four share the xVals labels.
            LineData lineData = new LineData(xVals,tempDataSet);
            lineData.addDataSet(humidityDataSet);
            lineData.addDataSet(highSet);
            lineData.addDataSet(lowSet);
            // Values are not printed at each point; the marker view shows a point's value when it
            // is selected.
            lineData.setDrawValues(false);
            chart.setData(lineData);

            // The points are drawn in over 3000 ms along the x axis.
            chart.animateX(3000);
            chart.setScaleMinima(0.5f, 1f);
            chart.invalidate();

            // The marker gets the same xVals list, so it can show the time label for the selected
            // point's x index.
            CustomMarkerView markerView = new CustomMarkerView(ReportActivity.this, R.layout.control_chart_tip, xVals);
            chart.setMarkerView(markerView);

        }
        catch (Exception ex){
        }
    }

    //上传服务器
    public void Cloud_Upload(final Report report){
        try {
            //防止重复上传
            if (IsUploadRunning) return;
            // The flag is set and the send button disabled before any work, so a second tap during
            // the upload is ignored.
            IsUploadRunning = true;
            btnSendReport.setEnabled(false);

            //上传前处理
            report.BeginTime = DateUtil.DateAddHours(report.BeginTime,AppConfig.Timezone);
            // The passed report is changed in place: its begin, end, create and per-record times
            // are moved by AppConfig.Timezone hours before serializing, so a second call on the
            // same object adds the offset again.
            report.EndTime = DateUtil.DateAddHours(report.EndTime,AppConfig.Timezone);
            report.CreateTime = DateUtil.DateAddHours(report.CreateTime,AppConfig.Timezone);
            for(int i = 0 ; i < report.Data.size(); i++){
                report.Data.get(i).RecordTime = DateUtil.DateAddHours(report.Data.get(i).RecordTime,AppConfig.Timezone);
                report.Data.get(i).ServerTime = DateUtil.DateAddHours(report.Data.get(i).ServerTime,AppConfig.Timezone);
            }

            //得到JSON数据
            String jsonReport = JSON.toJSONString(report);

            // The whole report, including its shifted Data list, is serialized to one JSON string
            // with fastjson.
            AsyncHttpClient client = new AsyncHttpClient();
            StringEntity stringEntity = null;
            try {
                // The body is encoded as gb2312, matching the content type and the response
                // handler's charset below.
                stringEntity = new StringEntity(jsonReport, "gb2312");
                // The connection attempt gives up after 10000 ms; a timeout is reported through
                // onFailure.
                client.setConnectTimeout(10000);
                // The request runs asynchronously; this call returns at once, and the outcome
                // comes back through the handler's callbacks.
                client.post(this, "http://upload.example/ajax/idata_report.aspx", stringEntity, "application/json;charset=gb2312", new JsonHttpResponseHandler("gb2312") {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                        // Stays false unless the server answers 200 with a "result" of 1; any
                        // other answer leads to the toast below.
                        Boolean retBool = false;

                        Log.e("ReportActivity", "onSuccess:statusCode:" + statusCode);
                        try {
                            // getInt throws if "result" is missing or not a number; the catch only
                            // logs, so no toast is shown in that case.
                            if (statusCode == HttpStatus.SC_OK && response != null) {
                                int result = response.getInt("result");
                                if (result == 1) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                _ProgressDialog.dismiss();
                                                btnSendReport.setEnabled(false);
                                                //修改状态
                                                _Report.Status = 1;
                                                // Success is recorded on _Report, not on the passed
                                                // report, by setting Status to 1 and saving it
                                                // through ReportHelper.
                                                ReportHelper reports = new ReportHelper();
                                                reports.Update(_Report);
                                                _AlertDialog = new AlertDialog.Builder(ReportActivity.this)
                                                        .setTitle(getString(R.string.lan_2))
                                                        .setMessage(getString(R.string.lan_128))
                                                        .setPositiveButton(getString(R.string.lan_79), null)
                                                        .show();
                                            } catch (Exception ex) {
                                                Log.e("ReportActivity", "Cloud_Upload runOnUiThread:" + ex.toString());
                                            }
                                        }
                                    });
                                    // Set right after the UI work is posted, so the failure toast
                                    // below is skipped even though that work may not have run yet.
                                    retBool = true;
                                }
                            }

                            if (!retBool) {
                                String msg = getString(R.string.lan_129);
                                // The toast is shown only when the string resource is not empty.
                                if (!msg.isEmpty()) {
                                    Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                }
                            }
                        } catch (Exception ex) {
                            Log.e("ReportActivity", "onSuccess:" + ex.toString());
                        }
                    }

                    // Network errors, timeouts and non-success HTTP statuses all end here with a
                    // centered toast; the dialog and flag are handled in onFinish.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                        Log.e("ReportActivity", "Cloud_Upload:" + getString(R.string.lan_130));
                        Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.lan_130), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }

                    @Override
                    public void onFinish() {

                        // onFinish follows both success and failure, so the dialog is dismissed
                        // and the flag cleared on either path.
                        if (_ProgressDialog != null && _ProgressDialog.isShowing())
                            _ProgressDialog.dismiss();
                        IsUploadRunning = false;
                        // The send button is enabled again only while the loaded report's Status
                        // is still 0.
                        if(_Report.Status == 0)
                            btnSendReport.setEnabled(true);
                    }

                });
            } catch (UnsupportedEncodingException e) {
                // If gb2312 is not supported, no request is sent and the flag is cleared here.
                Log.e("ReportActivity", "client.post:" + e.toString());
                IsUploadRunning = false;
            }
            // The upload dialog is shown after the request is queued, replacing any dialog still
            // showing.
            if (_ProgressDialog != null && _ProgressDialog.isShowing())
                _ProgressDialog.dismiss();
            _ProgressDialog = ProgressDialog.show(ReportActivity.this, "", getString(R.string.lan_131), true, false, null);
        }
        catch (Exception ex){
            // Any other exception clears the flag, so a later call can try again.
            IsUploadRunning = false;
        }
    }

    /**
     * Marker shown above a selected chart point; it is built in LoadChart with the same x labels
     * used by the chart.
     */
    public class CustomMarkerView extends MarkerView {

        private TextView labContent;
        private List<String> _xVals;

        /**
         * The content label is found in the inflated marker layout; the list is kept by reference,
         * not copied.
         */
        public CustomMarkerView (Context context, int layoutResource,  List<String> xVals) {
            super(context, layoutResource);
            labContent = (TextView) findViewById(R.id.labContent);
            _xVals = xVals;
        }

        /**
         * 每次Marker的绘制都会调用此方法、其中e包含此点的数据和集合的索引，以及Highlight对象的信息。
         */
        @Override
        public void refreshContent(Entry e, int dataSetIndex) {
            //显示该点的值及对应的X轴标签
            try {
                // Shows the point's y value and the time label at its x index; an out-of-range
                // index or other exception is swallowed, leaving the previous text.
                labContent.setText(e.getVal() + " , " + _xVals.get(e.getXIndex()));
            }
            catch (Exception ex){

            }
        }

        /**
         * Marker在水平方向的偏移量为 -(getWidth()/ 2)，即水平居中
         * 垂直方向的偏移量 -getHeight()
         */
        @Override
        public int getXOffset() {
            // Shifting left by half the width centers the marker horizontally on the point.
            return -(getWidth() / 2);
        }

        @Override
        public int getYOffset() {
            // Shifting up by the full height puts the marker's bottom edge at the point.
            return -getHeight();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_report, menu);
        // Returning true lets the inflated menu_report menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is marked as handled and does nothing else; other items go to the
            // default handling.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
