/*
 * Lists the reports kept by ReportHelper and lets the user open or delete them. LoadData replaces
 * _ReportList with a fresh read and refreshes the adapter; it runs on every resume and after each
 * delete. The inner adapter reads _ReportList directly and keeps no copy of its own. A tap passes
 * the report's ID to ReportActivity under the "ID" key. A long press asks for confirmation,
 * deletes by ID and reloads.
 */
package tzone.btlogger.Page.Local;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.TZONE.Bluetooth.Utils.DateUtil;

import java.util.ArrayList;
import java.util.List;

import tzone.btlogger.AppConfig;
import tzone.btlogger.Core.ReportHelper;
import tzone.btlogger.Model.Report;
import tzone.btlogger.R;

/**
 * The saved reports, newest first. A tap opens ReportActivity; a long press asks, then deletes.
 */
public class ReportListActivity extends Activity {

    private ImageView btnBack;
    private TextView labMessage;
    private ListView listReport;

    /**
     * LoadData replaces this list as a whole rather than editing it in place. It is never null,
     * because a null read becomes an empty list, so the adapter and click handlers can index it
     * without checks.
     */
    private List<Report> _ReportList = new ArrayList<Report>();
    private ReportListAdapter _Adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_report_list);

        btnBack = (ImageView) findViewById(R.id.btnBack);
        labMessage = (TextView) findViewById(R.id.labMessage);
        listReport = (ListView) findViewById(R.id.listReport);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReportListActivity.this.finish();
            }
        });

        // Created before the first LoadData, which runs in onResume after onCreate, so
        // notifyDataSetChanged always has an adapter.
        _Adapter = new ReportListAdapter();
        listReport.setAdapter(_Adapter);

        //打开报告
        listReport.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(ReportListActivity.this, ReportActivity.class);
                Bundle bundle = new Bundle();
                // The position indexes _ReportList as it stands at tap time; the list and adapter
                // change together in LoadData, so they stay aligned.
                bundle.putString("ID", _ReportList.get(position).ReportID);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        //删除报告
        listReport.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The ID is captured now, so confirming deletes this report even if the list
                // reloads while the dialog is open.
                final String reportID = _ReportList.get(position).ReportID;
                new AlertDialog.Builder(ReportListActivity.this)
                        .setTitle(getString(R.string.lan_2))
                        .setMessage(getString(R.string.lan_309) + " " + reportID)
                        .setPositiveButton(getString(R.string.lan_79), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The list is reloaded whether or not Delete succeeded; on
                                // failure, an error alert shows over the reloaded list.
                                if (!new ReportHelper().Delete(reportID)) {
                                    new AlertDialog.Builder(ReportListActivity.this)
                                            .setTitle(getString(R.string.lan_2))
                                            .setMessage(R.string.lan_310)
                                            .setPositiveButton(getString(R.string.lan_79), null)
                                            .show();
                                }
                                LoadData();
                            }
                        })
                        .setNegativeButton(getString(R.string.lan_5), null)
                        .show();
                // Returning true consumes the long press, so the item click does not also open the
                // report.
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        // Reloaded on every resume so a name edited in ReportActivity shows on return.
        LoadData();
        super.onResume();
    }

    //加载报告列表
    private void LoadData() {
        // A null result from GetReportList counts as no reports and shows the empty-state message.
        List<Report> list = new ReportHelper().GetReportList();
        _ReportList = list != null ? list : new ArrayList<Report>();
        labMessage.setVisibility(_ReportList.size() > 0 ? View.GONE : View.VISIBLE);
        _Adapter.notifyDataSetChanged();
    }

    private class ReportListAdapter extends BaseAdapter {

        public int getCount() {
            return _ReportList.size();
        }

        public Object getItem(int position) {
            return _ReportList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = LayoutInflater.from(ReportListActivity.this).inflate(R.layout.control_report_list, parent, false);
            Report report = _ReportList.get(position);
            // A null or empty name falls back to the report ID. CreateTime is in UTC and is
            // shifted by AppConfig.Timezone hours for display, so 01:00 UTC with Timezone 8 shows
            // 09:00. Status 1 picks the mailed text.
            String name = report.Name != null && !report.Name.equals("") ? report.Name : report.ReportID;
            ((TextView) convertView.findViewById(R.id.txtName)).setText(name);
            ((TextView) convertView.findViewById(R.id.txtCreateTime)).setText(DateUtil.ToString(DateUtil.DateAddHours(report.CreateTime, AppConfig.Timezone)));
            ((TextView) convertView.findViewById(R.id.txtStatus)).setText(report.Status == 1 ? R.string.lan_160 : R.string.lan_308);
            return convertView;
        }
    }
}
