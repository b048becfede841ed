/*
 * Shows one logger report as a line chart, and on request exports it as a PDF and a CSV file that
 * are then offered to a mail app. onCreate reads the report ID and the recipient from the Intent
 * and calls LoadData, whose worker thread fetches the report through ReportHelper, stores it in
 * _Report and then draws it with LoadChart on the UI thread. InputTime lets the user reload a
 * narrower time range, which must lie inside the BeginTime..EndTime span kept from the first,
 * unbounded load. The submit button runs SaveGraph and then SavePDF on one worker thread; SavePDF
 * calls SaveCSV only when the PDF was written, and SaveCSV calls SendEmail only when the CSV was
 * written. Most of these steps read the shared _Report field, so nothing works until a load has
 * set it.
 */
package tzone.btlogger.Page.Local;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;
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

import com.TZONE.Bluetooth.Utils.AppUtil;
import com.TZONE.Bluetooth.Utils.DateUtil;
import com.TZONE.Bluetooth.Utils.StringUtil;
import com.TZONE.Bluetooth.Utils.TemperatureUnitUtil;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.draw.LineSeparator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import tzone.btlogger.AppConfig;
import tzone.btlogger.Core.ReportHelper;
import tzone.btlogger.Model.Report;
import tzone.btlogger.Model.ReportData;
import tzone.btlogger.R;

public class GenerateReportActivity extends Activity {

    /**
     * Taken from the "ID" extra; it selects the report in ReportHelper and also names both export
     * files, <ReportID>.pdf and <ReportID>.csv.
     */
    private String ReportID = "";
    /**
     * Taken from the "ReviceMail" extra and used as the only recipient, both in the mailto data
     * and in EXTRA_EMAIL.
     */
    private String ReviceMail = "";
    /**
     * Set while the range dialog is open so the label and the button cannot open a second one; see
     * InputTime for where it is cleared.
     */
    boolean isShow = false;
    /**
     * Written only by a load with no range, so they keep the full span of the report and act as
     * the outer bounds for every range later typed into the dialog.
     */
    private Date BeginTime,EndTime;

    private TextView labTimeRange;
    private android.app.Dialog _AlertDialog;
    private ImageView btnBack;
    private Button btnSubmit;
    private Button btnUpdateTime;
    /**
     * Replaced by each load that returns a report and read by the chart, the PDF, the CSV and the
     * mail step; null until the first load finishes.
     */
    private Report _Report;
    /**
     * Shared by loading and exporting; whoever shows a new one first dismisses the old one, so at
     * most one is on screen.
     */
    private android.app.ProgressDialog _ProgressDialog;
    private LineChart chart;

    /**
     * Evaluated once when the activity object is built; SavePDF and SaveCSV write into this folder
     * and SendEmail builds its attachment URIs from it, so all three must use the same path.
     */
    private final String FilePath = Environment.getExternalStorageDirectory() + File.separator + "TZ_BTLogger" + File.separator + "Report";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉标题(一定要放在setContentView()之前)
        setContentView(R.layout.activity_generate_report);

        btnBack = (ImageView)findViewById(R.id.btnBack);
        chart = (LineChart)findViewById(R.id.chart);
        labTimeRange = (TextView)findViewById(R.id.labTimeRange);
        btnUpdateTime = (Button)findViewById(R.id.btnUpdateTime);
        btnSubmit = (Button)findViewById(R.id.btnSubmit);

        // getExtras() returns null when the Intent carries no extras, so a missing bundle ends up
        // in the catch, which shows lan_111 and finishes the activity.
        try {
            ReportID = getIntent().getExtras().getString("ID");
            ReviceMail = getIntent().getExtras().getString("ReviceMail");
        }
        catch (Exception ex){
            Toast.makeText(GenerateReportActivity.this, getString(R.string.lan_111), Toast.LENGTH_SHORT).show();
            this.finish();
        }

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        labTimeRange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // InputTime reads _Report, which stays null until LoadData's worker thread
                    // sets it. Any exception from it is dropped here and isShow cleared, so the
                    // dialog opens once the report is there.
                    InputTime();
                }
                catch (Exception ex){
                    isShow = false;
                }
            }
        });
        // Does the same as tapping the label; isShow keeps the two from stacking dialogs.
        btnUpdateTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    InputTime();
                }
                catch (Exception ex){
                    isShow = false;
                }
            }
        });

        //导出并发送邮件
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    // A dialog still showing, for example from a load that has not finished, is
                    // closed so it is not left on screen behind the new one.
                    if (_ProgressDialog != null && _ProgressDialog.isShowing()) {
                        _ProgressDialog.dismiss();
                    }
                    _ProgressDialog = ProgressDialog.show(GenerateReportActivity.this, "", getString(R.string.lan_140),true,false,null);

                    // SaveGraph fills ImageGraph from the chart, then after a 3000 ms pause
                    // SavePDF writes the PDF and, through SaveCSV and SendEmail, the CSV and the
                    // mail chooser; the progress dialog closes 1000 ms later. Only
                    // InterruptedException is caught here because each step catches its own
                    // errors.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                SaveGraph();
                                Thread.sleep(3000);
                                SavePDF();
                                Thread.sleep(1000);
                                _ProgressDialog.dismiss();
                            }catch (InterruptedException e){

                            }
                        }
                    }).start();
                }
                catch (Exception ex){
                    // An error while showing the dialog or starting the thread closes the
                    // activity.
                    GenerateReportActivity.this.finish();
                }
            }
        });

        // The first load passes no range, which loads the whole report and sets BeginTime and
        // EndTime.
        LoadData(null,null);
    }

    /**
     * Builds a dialog to edit the begin and end time. isShow stops the label and the button from
     * opening a second one. Every exit (OK with either outcome, Cancel, back) clears it again, and
     * so do the click handlers when it fails to open.
     */
    public void InputTime(){
        if(isShow){
            return;
        }
        isShow = true;
        // The dialog body is a vertical layout with two rows, each a caption followed by an
        // EditText, for begin and end time.
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        //开始时间
        LinearLayout layBeginTime = new LinearLayout(this);
        layBeginTime.setOrientation(LinearLayout.HORIZONTAL);
        layBeginTime.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView labBeginTime = new TextView(this);
        labBeginTime.setText("  " + getString(R.string.lan_66));
        final EditText txtBeginTime = new EditText(this);
        txtBeginTime.setLayoutParams(new ViewGroup.LayoutParams(AppUtil.dip2px(this, 200), ViewGroup.LayoutParams.WRAP_CONTENT));
        layBeginTime.addView(labBeginTime);
        layBeginTime.addView(txtBeginTime);
        layout.addView(layBeginTime);

        //结束时间
        LinearLayout layEndTime = new LinearLayout(this);
        layEndTime.setOrientation(LinearLayout.HORIZONTAL);
        layEndTime.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView labEndTime = new TextView(this);
        labEndTime.setText("  " + getString(R.string.lan_67));
        final EditText txtEndTime = new EditText(this);
        txtEndTime.setLayoutParams(new ViewGroup.LayoutParams(AppUtil.dip2px(this, 200), ViewGroup.LayoutParams.WRAP_CONTENT));
        layEndTime.addView(labEndTime);
        layEndTime.addView(txtEndTime);
        layout.addView(layEndTime);

        // The fields show the report's current range shifted by DateUtil.DateAddHours with
        // AppConfig.Timezone, the same shift used for labTimeRange and the chart labels; the OK
        // handler parses the text back with that offset negated.
        txtBeginTime.setText(DateUtil.ToString(DateUtil.DateAddHours(_Report.BeginTime,AppConfig.Timezone)));
        txtEndTime.setText(DateUtil.ToString(DateUtil.DateAddHours(_Report.EndTime,AppConfig.Timezone)));

        _AlertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.lan_180)//标题
                .setIcon(android.R.drawable.ic_dialog_info)
                .setView(layout)//设置内容
                .setPositiveButton(R.string.lan_79,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try{
                                    // Text that does not match the "yyyy-MM-dd HH:mm:ss" pattern
                                    // makes parsing throw, which lands in the catch below and
                                    // shows lan_181 instead of reloading.
                                    final Date beginTime = DateUtil.DateAddHours(DateUtil.ToData(txtBeginTime.getText().toString(),"yyyy-MM-dd HH:mm:ss"),AppConfig.Timezone * -1.0);
                                    final Date endTime = DateUtil.DateAddHours(DateUtil.ToData(txtEndTime.getText().toString(),"yyyy-MM-dd HH:mm:ss"),AppConfig.Timezone * -1.0);
                                    // onClick already runs on the UI thread, so this block runs at
                                    // once rather than being queued for later.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A begin earlier than BeginTime or an end later than
                                            // EndTime shows lan_182 and keeps the current chart;
                                            // endpoints equal to the bounds pass, so reselecting
                                            // the full span is allowed.
                                            if(beginTime.getTime() < BeginTime.getTime() || endTime.getTime() > EndTime.getTime()){
                                                _AlertDialog = new AlertDialog.Builder(GenerateReportActivity.this)
                                                        .setTitle(R.string.lan_2).setMessage(R.string.lan_182)
                                                        .setPositiveButton(R.string.lan_79, null).show();
                                            }else {
                                                // The old chart is cleared first; LoadChart then
                                                // builds a fresh data set when the new report
                                                // arrives.
                                                chart.clear();
                                                LoadData(beginTime,endTime);
                                            }
                                            // Cleared on both outcomes, so the dialog can be
                                            // opened again after an error message.
                                            isShow = false;
                                        }
                                    });

                                }
                                catch (Exception ex){
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            _AlertDialog = new AlertDialog.Builder(GenerateReportActivity.this)
                                                    .setTitle(R.string.lan_2).setMessage(R.string.lan_181)
                                                    .setPositiveButton(R.string.lan_79, null).show();
                                            isShow = false;
                                        }
                                    });
                                }
                            }
                        }).setNegativeButton(R.string.lan_5,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel closes the dialog without reloading.
                                isShow = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Back or a tap outside the dialog closes it without reloading.
                                isShow = false;
                            }
                        }).show();
    }

    /**
     * With both bounds null the whole report is loaded; otherwise the bounds are passed to
     * ReportHelper.GetReport and BeginTime and EndTime are left as they were.
     */
    protected void LoadData(final Date beginTime, final Date endTime){
        try
        {
            if(_ProgressDialog != null && _ProgressDialog.isShowing()){
                _ProgressDialog.dismiss();
            }
            // Shown on the UI thread before the worker starts; the worker dismisses it whether or
            // not a report came back.
            _ProgressDialog = ProgressDialog.show(GenerateReportActivity.this, "", getString(R.string.lan_125),true,false,null);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The worker waits 1000 ms before querying; all of this runs off the UI
                        // thread.
                        Thread.sleep(1000);
                        // A range that loads no report keeps the report already loaded.
                        Report report = new ReportHelper().GetReport(ReportID,beginTime,endTime);

                        if (report != null) {
                            _Report = report;
                            // Only an unbounded load updates the outer bounds, so a narrowed range
                            // never shrinks what the dialog accepts later.
                            if(beginTime == null || endTime == null){
                                BeginTime = _Report.BeginTime;
                                EndTime = _Report.EndTime;
                            }

                            // labTimeRange and the chart are views, so updating them is posted to
                            // the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // After a ranged load the label shows the requested
                                        // bounds; after a full load it shows BeginTime..EndTime.
                                        if(beginTime != null && endTime != null){
                                            labTimeRange.setText(DateUtil.ToString(DateUtil.DateAddHours(beginTime, AppConfig.Timezone)) + " ~ " + DateUtil.ToString(DateUtil.DateAddHours(endTime, AppConfig.Timezone)));
                                        }else{
                                            labTimeRange.setText(DateUtil.ToString(DateUtil.DateAddHours(BeginTime,AppConfig.Timezone)) + " ~ " + DateUtil.ToString(DateUtil.DateAddHours(EndTime,AppConfig.Timezone)));
                                        }
                                        // LoadChart reads _Report, which was assigned above before
                                        // this block was posted.
                                        LoadChart();
                                    }
                                    catch (Exception ex) {
                                    }
                                }
                            });
                        }

                        // The dialog is also dismissed when GetReport returns null; then nothing
                        // is drawn and the old chart and report stay.
                        _ProgressDialog.dismiss();
                    }
                    catch (Exception ex){
                    }
                }
            }).start();
        }
        catch (Exception ex){
            // An error while showing the dialog or starting the thread closes the activity.
            finish();
        }
    }

    /**
     * Limits the automatic zoom to the first chart drawn, so reloading a range keeps the user's
     * zoom.
     */
    boolean isFirst = true;
    /**
     * Builds four line data sets from _Report (temperature, humidity and the high and low limits
     * as two-point lines), sets them on the chart and attaches a marker that reads the same
     * labels.
     */
    private void LoadChart(){
        try {
            chart.setBackgroundColor(Color.WHITE);

            // 网格背景颜色
            chart.setGridBackgroundColor(Color.WHITE);

            // 图表右下角的说明
            chart.setDescription("");
            chart.setAlpha(0.8f);

            // 可以点击选择
            chart.setHighlightEnabled(true);

            // 允许触摸
            chart.setTouchEnabled(true);

            // 拖拽
            chart.setDragEnabled(true);

            // 缩放
            chart.setScaleEnabled(true);

            // 如果这个设置为真,那么两个轴允许大小改变
            chart.setPinchZoom(true);

            // x轴
            XAxis xAxis = chart.getXAxis();
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

            // 是否显示轴
            xAxis.setEnabled(true);

            // 是否画轴线
            xAxis.setDrawAxisLine(false);

            // 是否画网格
            xAxis.setDrawGridLines(false);

            // 是否写文字
            xAxis.setDrawLabels(true);

            // y轴
            YAxis yRightAxis = chart.getAxisRight();
            yRightAxis.setDrawLabels(false);
            yRightAxis.setDrawGridLines(false);
            yRightAxis.setDrawAxisLine(false);

            YAxis yAxis = chart.getAxisLeft();
            yAxis.setDrawAxisLine(true);
            // Not forcing zero lets the axis fit the data, so readings between 2 and 8 fill the
            // height instead of being squeezed at the top.
            yAxis.setStartAtZero(false);

            xAxis.setEnabled(true);
            xAxis.setDrawGridLines(false);

            List<String> xVals = new ArrayList<String>();
            List<Entry> yVals = new ArrayList<Entry>();
            List<Entry> HumidityyVals = new ArrayList<Entry>();
            List<Entry> HighyVals = new ArrayList<Entry>();
            List<Entry> LowyVals = new ArrayList<Entry>();

            // Each point's x index is the index of its label in xVals. A record with a null
            // RecordTime adds neither a label nor a point.
            for(int i=0; i<_Report.Data.size(); i++){
                ReportData _ReportData = _Report.Data.get(i);
                if(_ReportData.RecordTime != null){
                    try {
                        xVals.add(DateUtil.ToString(DateUtil.DateAddHours(_ReportData.RecordTime, AppConfig.Timezone)));

                        // The temperature is converted to AppConfig.TemperatureUnit, and its x
                        // index is the position of the label just added; the third record that has
                        // a time gets label index 2 and entries at x 2.
                        yVals.add(new Entry((float)new TemperatureUnitUtil(_ReportData.Temperature).GetTemperature(AppConfig.TemperatureUnit), xVals.size() - 1));

                        // Humidity equal to -1000 adds no entry, so the humidity set has no point
                        // at that x while the temperature set still does.
                        if(_ReportData.Humidity != -1000){
                            HumidityyVals.add(new Entry((float)_ReportData.Humidity, xVals.size() - 1));
                        }
                    }
                    catch (Exception ex){
                        Log.e("ReportActivity"," i:" + i);
                    }
                }
            }

            // Each limit line has two points, at x 0 and at the last label index, so it spans the
            // whole axis; with 120 labels it runs from 0 to 119.
            HighyVals.add(new Entry((float)new TemperatureUnitUtil(_Report.HT).GetTemperature(AppConfig.TemperatureUnit), 0));
            HighyVals.add(new Entry((float)new TemperatureUnitUtil(_Report.HT).GetTemperature(AppConfig.TemperatureUnit), xVals.size() - 1));

            LowyVals.add(new Entry((float)new TemperatureUnitUtil(_Report.LT).GetTemperature(AppConfig.TemperatureUnit), 0));
            LowyVals.add(new Entry((float)new TemperatureUnitUtil(_Report.LT).GetTemperature(AppConfig.TemperatureUnit), xVals.size() - 1));

            // The initial x zoom is the label count divided by 500; 1500 labels give a factor of
            // 3.0, so about 500 points are visible at once.
            if(xVals.size() > 500 && isFirst){
                chart.zoom((float) (xVals.size() / 500.0), 0, 0, 0);
            }

            // 图例
            Legend legend = chart.getLegend();
            legend.setEnabled(true);

            //温度数据
            LineDataSet tempDataSet ;
            tempDataSet = new LineDataSet(yVals, getString(R.string.lan_126));
            tempDataSet.setDrawCircles(true);
            tempDataSet.setColor(Color.parseColor("#FF7F00"));
            tempDataSet.setCircleColor(Color.parseColor("#FF7F00"));

            //湿度数据
            LineDataSet humidityDataSet ;
            humidityDataSet = new LineDataSet(HumidityyVals, getString(R.string.lan_127));
            humidityDataSet.setDrawCircles(true);
            humidityDataSet.setColor(Color.parseColor("#008000"));
            humidityDataSet.setCircleColor(Color.parseColor("#008000"));

            //温度上限线
            LineDataSet highSet ;
            // The limit lines are labelled in the legend with the limit value in the chosen unit
            // instead of a string resource.
            highSet = new LineDataSet(HighyVals,"" + new TemperatureUnitUtil(_Report.HT).GetTemperature(AppConfig.TemperatureUnit));
            highSet.enableDashedLine(10f, 10f, 0f);
            highSet.setDrawCircles(false);
            highSet.setColor(Color.parseColor("#FF0000"));
            highSet.setCircleColor(Color.parseColor("#FF0000"));

            //温度下限线
            LineDataSet lowSet ;
            lowSet = new LineDataSet(LowyVals,"" + new TemperatureUnitUtil(_Report.LT).GetTemperature(AppConfig.TemperatureUnit));
            lowSet.enableDashedLine(10f, 10f, 0f);
            lowSet.setDrawCircles(false);
            lowSet.setColor(Color.parseColor("#0080FF"));
            lowSet.setCircleColor(Color.parseColor("#0080FF"));

            // Data set order gives temperature index 0, humidity 1, high limit 2 and low limit 3.
            LineData data = new LineData(xVals,  tempDataSet);

            data.addDataSet(humidityDataSet);

            data.addDataSet(highSet);

            data.addDataSet(lowSet);

            // Point values are not drawn on the lines; a value is shown only through the marker
            // when a point is highlighted.
            data.setDrawValues(false);

            // 设置数据
            chart.setData(data);

            // 显示动画
            chart.animateX(0);

            chart.setScaleMinima(0.5f, 1f);

            chart.invalidate();

            // The marker gets the same xVals list, so a selected entry's x index maps back to its
            // time label.
            CustomMarkerView mv = new CustomMarkerView(GenerateReportActivity.this, R.layout.control_chart_tip, xVals);
            chart.setMarkerView(mv);
            // Reached only if all of the above succeeded; an earlier exception leaves isFirst
            // true, so the next draw may zoom again.
            isFirst = false;
        }
        catch (Exception ex){

        }
    }

    /**
     * Set by SaveGraph and read by SavePDF on the same worker thread; if SaveGraph fails it keeps
     * its earlier value, or stays null if no capture ever succeeded.
     */
    protected Image ImageGraph;
    private void SaveGraph(){
        try {
            // Captures the chart as currently drawn, including the user's zoom and scroll.
            Bitmap _Bitmap = chart.getChartBitmap();

            //图片缩放
            Matrix matrix = new Matrix();
            // The bitmap is scaled so its height becomes 335 px with the aspect ratio kept; a 1000
            // x 670 capture gives num 0.5 and a 500 x 335 image.
            float num = 335f / _Bitmap.getHeight();
            matrix.postScale(num,num);
            _Bitmap = Bitmap.createBitmap(_Bitmap, 0, 0, _Bitmap.getWidth(), _Bitmap.getHeight() ,matrix, true);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so Android ignores the quality argument 60 here.
            _Bitmap.compress(Bitmap.CompressFormat.PNG,60, baos);
            // The bytes are already in baos, so the scaled bitmap can be released before the iText
            // image is created.
            _Bitmap.recycle();

            byte[] data = baos.toByteArray();

            try {
                baos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Parses the PNG bytes into an iText image; if this throws, ImageGraph keeps its
            // previous value.
            ImageGraph = Image.getInstance(data);
        }
        catch (Exception ex){

        }
    }

    /**
     * Writes an A4 PDF to FilePath/<ReportID>.pdf, replacing any earlier file. FileOutputStream
     * throws if the folder is missing. A failure is printed, the file closed, and neither SaveCSV
     * nor the mail step runs.
     */
    private void SavePDF() {
        FileOutputStream pdfStream = null;
        try {
            //纸张
            com.itextpdf.text.Document document = new com.itextpdf.text.Document(new Rectangle(PageSize.A4));
            // Opening the stream fails when FilePath does not exist, which goes straight to the
            // catch below.
            pdfStream = new FileOutputStream(FilePath + File.separator + ReportID + ".pdf");
            // The writer must be attached before open so the document's content goes into
            // pdfStream.
            PdfWriter.getInstance(document, pdfStream);
            document.open();

            //页的分隔线
            com.itextpdf.text.Paragraph pLineContent = new Paragraph();
            // One separator paragraph is built here and added before each section.
            pLineContent.add(new Chunk(new LineSeparator()));

            //中文
            if(AppUtil.IsZh(this)){
                // STSong-Light with the UniGB-UCS2-H encoding is an iText CJK font and is not
                // embedded, since the last argument is false.
                BaseFont bf = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);

                //信息
                document.addTitle("数据报告 - " + ReportID);
                document.addAuthor("示例实验室");
                // The creation time uses the same AppConfig.Timezone shift as the other times in
                // the report.
                document.add(new com.itextpdf.text.Paragraph(new Chunk("文档生成时间：" + DateUtil.ToString(DateUtil.DateAddHours(new java.util.Date(), AppConfig.Timezone)),new com.itextpdf.text.Font(bf,12))));

                //大标题
                document.add(new com.itextpdf.text.Paragraph("\r\n"));
                document.add(new com.itextpdf.text.Paragraph(new Chunk("                              数据报告",new com.itextpdf.text.Font(bf,30,Font.BOLD))));
                document.add(new com.itextpdf.text.Paragraph("\r\n\r\n"));

                //记录信息
                document.add(new com.itextpdf.text.Paragraph(new Chunk("编号: " + _Report.ReportID,new com.itextpdf.text.Font(bf,12))));
                document.add(new com.itextpdf.text.Paragraph(new Chunk("备注: " + _Report.Notes,new com.itextpdf.text.Font(bf,12))));
                document.add(new com.itextpdf.text.Paragraph(new Chunk("描述: " + _Report.Description,new com.itextpdf.text.Font(bf,12))));
                document.add(new com.itextpdf.text.Paragraph(new Chunk("序列: " + _Report.SN,new com.itextpdf.text.Font(bf,12))));
                document.add(new com.itextpdf.text.Paragraph(new Chunk("存储间隔: " + _Report.SamplingInterval + " 秒",new com.itextpdf.text.Font(bf,12))));
                // Prints the low limit and then the high limit; the low value goes through
                // GetTemperature and the high one through GetStringTemperature.
                document.add(new com.itextpdf.text.Paragraph(new Chunk("报警设置: " + new TemperatureUnitUtil(_Report.LT).GetTemperature(AppConfig.TemperatureUnit) + " , " + new TemperatureUnitUtil(_Report.HT).GetStringTemperature(AppConfig.TemperatureUnit),new com.itextpdf.text.Font(bf,12))));
                document.add(new com.itextpdf.text.Paragraph(new Chunk("记录总数: " + _Report.Data.size(),new com.itextpdf.text.Font(bf,12))));
                // Each statistic equal to -1000 prints as "--"; the MKT value comes from
                // _Report.GetMKT(), which is called twice here.
                document.add(new com.itextpdf.text.Paragraph(new Chunk("温度 最大值/最小值/平均值/MKT: " + (_Report.MaxTemp == -1000 ? "--" : new TemperatureUnitUtil(_Report.MaxTemp).GetTemperature(AppConfig.TemperatureUnit)) + " / " + (_Report.MinTemp == -1000 ? "--" : new TemperatureUnitUtil(_Report.MinTemp).GetTemperature(AppConfig.TemperatureUnit)) + " / " + (_Report.AvgTemp == -1000 ? "--" : new TemperatureUnitUtil(_Report.AvgTemp).GetTemperature(AppConfig.TemperatureUnit)) + " / " + (_Report.GetMKT() == -1000 ? "--" : new TemperatureUnitUtil(_Report.GetMKT()).GetStringTemperature(AppConfig.TemperatureUnit)) + "",new com.itextpdf.text.Font(bf,12))));
                document.add(new com.itextpdf.text.Paragraph(new Chunk("湿度 最大值/最小值/平均值: " + (_Report.MaxHumidity == -1000 ? "--" : StringUtil.ToString(_Report.MaxHumidity,1)) + " / " + (_Report.MinHumidity == -1000 ? "--" : StringUtil.ToString(_Report.MinHumidity,1)) + " / " + (_Report.AvgHumidity == -1000 ? "--" : StringUtil.ToString(_Report.AvgHumidity,1)) + " %",new com.itextpdf.text.Font(bf,12))));
                document.add(new com.itextpdf.text.Paragraph(new Chunk("起始时间: " + DateUtil.ToString(DateUtil.DateAddHours(_Report.BeginTime,AppConfig.Timezone)),new com.itextpdf.text.Font(bf,12))));
                document.add(new com.itextpdf.text.Paragraph(new Chunk("结束时间: " + DateUtil.ToString(DateUtil.DateAddHours(_Report.EndTime,AppConfig.Timezone)),new com.itextpdf.text.Font(bf,12))));
                // The duration is DateUtil.TimeSpanString(end, begin) with spaces put around each
                // colon.
                document.add(new com.itextpdf.text.Paragraph(new Chunk("记录时长: " + DateUtil.TimeSpanString(_Report.EndTime,_Report.BeginTime).replace(":"," : "),new com.itextpdf.text.Font(bf,12))));

                //温湿度曲线
                document.add(new com.itextpdf.text.Paragraph("\r\n"));

                // The graph heading and image appear only when ImageGraph holds a capture;
                // otherwise the PDF goes straight to the data section.
                if(ImageGraph != null){
                    document.add(pLineContent);

                    document.add(new com.itextpdf.text.Paragraph("\r\n"));
                    document.add(new com.itextpdf.text.Paragraph(new Chunk("温湿度曲线",new com.itextpdf.text.Font(bf,16))));
                    document.add(ImageGraph);
                }

                //温湿度数据
                document.add(new com.itextpdf.text.Paragraph("\r\n"));

                document.add(pLineContent);

                document.add(new com.itextpdf.text.Paragraph("\r\n"));
                document.add(new com.itextpdf.text.Paragraph(new Chunk("温湿度数据",new com.itextpdf.text.Font(bf,16))));
                document.add(new com.itextpdf.text.Paragraph("\r\n"));

                // i counts only printed rows: records whose temperature is -1000 are skipped and
                // use no number, so with three records where the second lacks a temperature the
                // PDF shows rows 1 and 2 while the CSV numbers 1, 2 and 3.
                int i = 0;
                for (ReportData _ReportData : _Report.Data){
                    if(_ReportData.Temperature != -1000){
                        //超温数据变色
                        if (_Report.HT != -1000 && _Report.LT != -1000 && (_ReportData.Temperature >= _Report.HT || _ReportData.Temperature <= _Report.LT)){
                            document.add(new com.itextpdf.text.Paragraph(new Chunk((i + 1) + ".  " + DateUtil.ToString(DateUtil.DateAddHours(_ReportData.RecordTime,AppConfig.Timezone)) + "     " + new TemperatureUnitUtil(_ReportData.Temperature).GetStringTemperature(AppConfig.TemperatureUnit) + "     " + (_ReportData.Humidity == -1000 ? "--" : StringUtil.ToString(_ReportData.Humidity, 1)) + "%     ",new com.itextpdf.text.Font(bf,12,Font.NORMAL,BaseColor.RED))));
                        }
                        else {
                            document.add(new com.itextpdf.text.Paragraph(new Chunk((i + 1) + ".  " + DateUtil.ToString(DateUtil.DateAddHours(_ReportData.RecordTime,AppConfig.Timezone)) + "     " + new TemperatureUnitUtil(_ReportData.Temperature).GetStringTemperature(AppConfig.TemperatureUnit) + "     " + (_ReportData.Humidity == -1000 ? "--" : StringUtil.ToString(_ReportData.Humidity, 1)) + "%     ",new com.itextpdf.text.Font(bf,12))));
                        }
                        i++;
                    }
                }
                document.add(new com.itextpdf.text.Paragraph("\r\n"));
            }
            else {
                // FreeSans is loaded from the app's assets and embedded with Identity-H encoding,
                // so the Latin text renders the same on any reader.
                BaseFont bf = BaseFont.createFont("assets/FreeSans.ttf", BaseFont.IDENTITY_H, BaseFont.EMBEDDED);

                //信息
                document.addTitle("Data Report - " + ReportID);
                document.addAuthor("Example Labs");
                // In this branch the creation time is Date.toString() in the device's default
                // zone, without the AppConfig.Timezone shift.
                document.add(new com.itextpdf.text.Paragraph(new Chunk("File Created Date：" + new Date().toString(),new com.itextpdf.text.Font(bf, 12))));

                //大标题
                document.add(new com.itextpdf.text.Paragraph("\r\n"));
                document.add(new com.itextpdf.text.Paragraph(new Chunk("                              Data Report",new com.itextpdf.text.Font(bf,30,Font.BOLD))));
                document.add(new com.itextpdf.text.Paragraph("\r\n\r\n"));

                //记录信息
                document.add(new com.itextpdf.text.Paragraph(new Chunk("No: " + _Report.ReportID)));
                document.add(new com.itextpdf.text.Paragraph(new Chunk("Notes: " + _Report.Notes, new com.itextpdf.text.Font(bf, 12))));
                document.add(new com.itextpdf.text.Paragraph(new Chunk("Description: " + _Report.Description, new com.itextpdf.text.Font(bf, 12))));
                document.add(new com.itextpdf.text.Paragraph(new Chunk("SN: " + _Report.SN)));
                document.add(new com.itextpdf.text.Paragraph(new Chunk("Storage Interval: " + _Report.SamplingInterval + " s")));
                document.add(new com.itextpdf.text.Paragraph(new Chunk("Alarm Settings: " + new TemperatureUnitUtil(_Report.LT).GetTemperature(AppConfig.TemperatureUnit) + " , " + new TemperatureUnitUtil(_Report.HT).GetStringTemperature(AppConfig.TemperatureUnit),new com.itextpdf.text.Font(bf, 12))));
                document.add(new com.itextpdf.text.Paragraph(new Chunk("Total Records: " + _Report.Data.size())));
                document.add(new com.itextpdf.text.Paragraph(new Chunk("Temp Max/Min/Avg/MKT: " + (_Report.MaxTemp == -1000 ? "--" : new TemperatureUnitUtil(_Report.MaxTemp).GetTemperature(AppConfig.TemperatureUnit)) + " / " + (_Report.MinTemp == -1000 ? "--" : new TemperatureUnitUtil(_Report.MinTemp).GetTemperature(AppConfig.TemperatureUnit)) + " / " + (_Report.AvgTemp == -1000 ? "--" : new TemperatureUnitUtil(_Report.AvgTemp).GetTemperature(AppConfig.TemperatureUnit)) + " / " + (_Report.GetMKT() == -1000 ? "--" : new TemperatureUnitUtil(_Report.GetMKT()).GetStringTemperature(AppConfig.TemperatureUnit)) + "",new com.itextpdf.text.Font(bf, 12))));
                document.add(new com.itextpdf.text.Paragraph(new Chunk("Humidity Max/Min/Avg: " + (_Report.MaxHumidity == -1000 ? "--" : StringUtil.ToString(_Report.MaxHumidity,1)) + " / " + (_Report.MinHumidity == -1000 ? "--" : StringUtil.ToString(_Report.MinHumidity,1)) + " / " + (_Report.AvgHumidity == -1000 ? "--" : StringUtil.ToString(_Report.AvgHumidity,1)) + " %",new com.itextpdf.text.Font(bf, 12))));
                document.add(new com.itextpdf.text.Paragraph(new Chunk("Start Time: " + DateUtil.ToString(DateUtil.DateAddHours(_Report.BeginTime,AppConfig.Timezone)))));
                document.add(new com.itextpdf.text.Paragraph(new Chunk("End Time: " + DateUtil.ToString(DateUtil.DateAddHours(_Report.EndTime,AppConfig.Timezone)))));
                // Here the duration string is printed as TimeSpanString returns it, without the
                // extra spaces around colons.
                document.add(new com.itextpdf.text.Paragraph(new Chunk("Total Time: " + DateUtil.TimeSpanString(_Report.EndTime,_Report.BeginTime),new com.itextpdf.text.Font(bf, 12))));

                //温湿度曲线
                document.add(new com.itextpdf.text.Paragraph("\r\n"));

                // The graph heading and image appear only when ImageGraph holds a capture.
                if(ImageGraph != null){
                    document.add(pLineContent);

                    document.add(new com.itextpdf.text.Paragraph("\r\n"));
                    document.add(new com.itextpdf.text.Paragraph(new Chunk("Temperature and Humidity Graph",new com.itextpdf.text.Font(bf,16))));
                    document.add(ImageGraph);
                }

                //温湿度数据
                document.add(new com.itextpdf.text.Paragraph("\r\n"));

                document.add(pLineContent);

                document.add(new com.itextpdf.text.Paragraph("\r\n"));
                document.add(new com.itextpdf.text.Paragraph(new Chunk("Temperature and Humidity Data",new com.itextpdf.text.Font(bf,16))));
                document.add(new com.itextpdf.text.Paragraph("\r\n"));

                // Numbering skips records without a temperature, as in the Chinese branch.
                int i = 0;
                for (ReportData _ReportData : _Report.Data){
                    if(_ReportData.Temperature != -1000){
                        //超温数据变色
                        if (_Report.HT != -1000 && _Report.LT != -1000 && (_ReportData.Temperature >= _Report.HT || _ReportData.Temperature <= _Report.LT)){
                            document.add(new com.itextpdf.text.Paragraph(new Chunk((i + 1) + ".  " + DateUtil.ToString(DateUtil.DateAddHours(_ReportData.RecordTime,AppConfig.Timezone)) + "     " + new TemperatureUnitUtil(_ReportData.Temperature).GetStringTemperature(AppConfig.TemperatureUnit) + "     " + (_ReportData.Humidity == -1000 ? "--" : StringUtil.ToString(_ReportData.Humidity, 1)) + "%     ",new com.itextpdf.text.Font(bf, 12,Font.NORMAL, BaseColor.RED))));
                        }
                        else {
                            document.add(new com.itextpdf.text.Paragraph(new Chunk((i + 1) + ".  " + DateUtil.ToString(DateUtil.DateAddHours(_ReportData.RecordTime,AppConfig.Timezone)) + "     " + new TemperatureUnitUtil(_ReportData.Temperature).GetStringTemperature(AppConfig.TemperatureUnit) + "     " + (_ReportData.Humidity == -1000 ? "--" : StringUtil.ToString(_ReportData.Humidity, 1)) + "%     ",new com.itextpdf.text.Font(bf, 12))));
                        }
                        i++;
                    }
                }
                document.add(new com.itextpdf.text.Paragraph("\r\n"));
            }

            // Closing finishes the PDF; by iText's default the writer also closes pdfStream here.
            document.close();
        }
        catch (Exception ex)
        {
            // The stack trace is printed, the stream is closed if it was opened, and the method
            // returns before SaveCSV, so no CSV is written and no mail step starts.
            ex.printStackTrace();
            try {
                if (pdfStream != null) pdfStream.close();
            } catch (Exception e) {
            }
            return;
        }

        // Reached only when the whole PDF was written.
        SaveCSV();
    }

    /**
     * Writes one CRLF-terminated line per record, with no header, to FilePath/<ReportID>.csv,
     * replacing any earlier file. Rows are numbered from 1, and a missing temperature or humidity
     * is written as "--". SendEmail runs only when writing succeeds.
     */
    private void SaveCSV(){
        try{
            StringBuilder csv = new StringBuilder();
            int i = 0;
            for (ReportData _ReportData : _Report.Data) {
                // Columns are row number, record time with the AppConfig.Timezone shift,
                // temperature in AppConfig.TemperatureUnit and humidity with one decimal; a record
                // with neither value writes "n,<time>,--,--".
                csv.append((++i) + "," + DateUtil.ToString(DateUtil.DateAddHours(_ReportData.RecordTime,AppConfig.Timezone)) + "," + (_ReportData.Temperature == -1000 ? "--" : new TemperatureUnitUtil(_ReportData.Temperature).GetTemperature(AppConfig.TemperatureUnit)) + "," + (_ReportData.Humidity == -1000 ? "--" : StringUtil.ToString(_ReportData.Humidity, 1)) + "");
                csv.append("\r\n");
            }

            // FileWriter replaces any existing file and writes in the platform's default charset.
            FileWriter fw = new FileWriter(FilePath + File.separator + ReportID + ".csv");

            fw.write(csv.toString());
            fw.flush();
            fw.close();
        }
        catch (Exception ex){
            ex.printStackTrace();
            return;
        }

        // Reached only when the CSV was written without an exception.
        SendEmail(ReportID);
    }

    /**
     * Offers both export files of ReportId to a mail app through the system chooser and then
     * records the report's status through ReportHelper.
     */
    private void SendEmail(String ReportId){
        // Base path without extension; ".pdf" and ".csv" are appended below for the two
        // attachments.
        String reportPath = FilePath + File.separator + ReportId;
        try{
            // Without a loaded report there is no subject or status to set, so nothing is offered.
            if(_Report == null){
                return;
            }
            Intent email = new Intent(Intent.ACTION_SEND_MULTIPLE);

            //邮件发送类型：带附件的邮件
            email.setData(Uri.parse("mailto:" + ReviceMail));
            //邮件接收者（数组，可以是多位接收者）
            email.putExtra(Intent.EXTRA_EMAIL, new String[]{ReviceMail});
            //邮件主题
            email.putExtra(Intent.EXTRA_SUBJECT, _Report.Name == null ? "" : _Report.Name);

            ArrayList<Uri> uris = new ArrayList<Uri>();

            // The authority is the package name plus ".tzone.btlogger.provider" and must match a
            // FileProvider declared for the app; getUriForFile throws for a file outside that
            // provider's configured paths, and the catch below then skips the status update.
            uris.add(FileProvider.getUriForFile(GenerateReportActivity.this,getApplicationContext().getPackageName() + ".tzone.btlogger.provider", new File(reportPath + ".pdf")));
            uris.add(FileProvider.getUriForFile(GenerateReportActivity.this,getApplicationContext().getPackageName() + ".tzone.btlogger.provider", new File(reportPath + ".csv")));

            email.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            // setType clears the data Uri set above, so apps are matched by the type and the
            // recipient reaches them through EXTRA_EMAIL.
            email.setType("text/plain");
            // Lets the chosen app read the two content URIs without storage permission of its own.
            email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            //调用系统的邮件系统
            startActivity(Intent.createChooser(email, "Choose Email Client"));

            //修改状态
            _Report.Status = 1;
            new ReportHelper().UpdateStatus(_Report.ReportID,_Report.Status);
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Tooltip for a highlighted point; it holds the label list of the LoadChart call that created
     * it, and each chart rebuild creates a new marker.
     */
    public class CustomMarkerView extends MarkerView {
        private TextView labContent;
        private List<String> _xVals;

        public CustomMarkerView(Context context, int layoutResource, List<String> xVals) {
            super(context, layoutResource);

            labContent = (TextView) findViewById(R.id.labContent);
            _xVals = xVals;
        }

        // 回调 每次重新绘制标记视图 （tollip）
        @Override
        public void refreshContent(Entry e, int dataSetIndex) {
            try {
                // Shows the value and the time label at the entry's x index; an entry of 23.5 at x
                // 4 shows "23.5 , " followed by xVals.get(4). An index outside the list leaves the
                // text unchanged.
                labContent.setText(e.getVal() + " , " + _xVals.get(e.getXIndex()));
            }
            catch (Exception ex){

            }
        }

        @Override
        public int getXOffset() {
            // 左右居中的绘制提示框。
            return -(getWidth() / 2);
        }

        @Override
        public int getYOffset() {
            // 绘制提示框位于峰值的上方。
            return -getHeight();
        }
    }

    /**
     * Inflates menu_generate_report; returning true shows the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_generate_report, menu);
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
            // The settings item is consumed without any action.
            return true;
        }

        // Other items are left to the Activity's default handling.
        return super.onOptionsItemSelected(item);
    }
}
