/*
 * Tests the two outputs of a saved report: printing over Bluetooth to an installed printer, and
 * mailing PDF and CSV attachments through a chooser intent. setUp writes AppConfig.dat naming the
 * PT-210 at MAC before the app starts, then saves one six-reading report with ReportHelper.Add.
 * Each test reaches that report through openReport (home, history, first row); openPrint goes on
 * to the print screen, and mail drives the send screen before it inspects the intent and the files
 * written beside the report. shown, message and editTexts read dates, dialogs and inputs the way
 * the app presents them.
 */
package tzone.btlogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.TZONE.Bluetooth.Utils.DateUtil;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import standin.Phone;
import standin.PrinterStandIn;
import tzone.btlogger.Core.ReportHelper;
import tzone.btlogger.Model.Report;
import tzone.btlogger.Model.ReportData;
import tzone.btlogger.Page.Local.SNActivity;

/** Printing a saved report and mailing it as PDF + CSV, from the history list's report. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportOutputTest {
    private static final String MAC = "00:11:22:33:44:55";
    private Report report;
    private File folder;

    @Before
    public void setUp() throws Exception {
        Phone.prepare();
        // The app's TZ_BTLogger folder; each report's files sit under its Report subfolder.
        folder = new File(Environment.getExternalStorageDirectory(), "TZ_BTLogger");
        folder.mkdirs();
        try (FileWriter w = new FileWriter(new File(folder, "AppConfig.dat"))) {
            // The third line names the PT-210 at MAC, the same printer the print tests install.
            w.write("8.0\n1\nPT-210|" + MAC + "|1\n");
        }
        report = new Report();
        // The ReportID used for files and URIs below comes from Generate; nothing else here sets
        // it.
        report.Generate();
        report.SN = "80001234";
        report.ProductType = "BT04";
        // Non-Latin notes, which the PDF must keep as text with either font.
        report.Notes = "Склад 3";
        report.LT = 2;
        report.HT = 8;
        report.BeginTime = new Date(1700000000000L);
        for (int i = 0; i < 6; i++) {
            ReportData d = new ReportData();
            // Six readings 600000 ms (ten minutes) apart, from 4 to 9 degrees and 50 to 55
            // humidity.
            d.RecordTime = new Date(report.BeginTime.getTime() + i * 600000L);
            d.Temperature = 4 + i;
            d.Humidity = 50 + i;
            report.Data.add(d);
        }
        report.EndTime = report.Data.get(5).RecordTime;
        report.DataCount = 6;
        // Stats are set by hand to match the readings: max 9, min 4, average (4+9)/2 = 6.5.
        report.MaxTemp = 9;
        report.MinTemp = 4;
        report.AvgTemp = 6.5;
        assertTrue(new ReportHelper().Add(report));
    }

    @Test
    public void printsChosenRangeOnDefaultPrinter() throws Exception {
        PrinterStandIn printer = PrinterStandIn.install("PT-210", MAC);
        Activity print = openPrint();
        print.findViewById(R.id.btnUpdateTime).performClick();
        // The first EditText found in the dialog is taken as the start time and the second as the
        // end time.
        List<EditText> times = editTexts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), new ArrayList<>());
        // Readings 1 to 3, written the way the screen shows times.
        times.get(0).setText(shown(report.Data.get(1).RecordTime));
        times.get(1).setText(shown(report.Data.get(3).RecordTime));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final TextView range = print.findViewById(R.id.labTimeRange);
        // The label starting with the chosen start shows that the range was applied.
        assertTrue(Phone.waitFor(() -> range.getText().toString().startsWith(shown(report.Data.get(1).RecordTime)), 5000));

        print.findViewById(R.id.btnSubmit).performClick();
        // The test expects lan_134 after printing and allows up to 15 s for it.
        assertTrue(Phone.waitFor(() -> message(R.string.lan_134), 15000));
        String receipt = printer.received();
        // The receipt text is the failure message, so a mismatch shows what was printed; the SN
        // line uses a full-width colon.
        assertTrue(receipt, receipt.contains("*** Humiture Report ***") && receipt.contains("SN：80001234"));
        StringBuilder lines = new StringBuilder();
        // Data rows start with a four-digit year, and their first 19 characters are the yyyy-MM-dd
        // HH:mm:ss time.
        for (String line : receipt.split("\n"))
            if (line.matches("\\d{4}-.*")) lines.append(line.substring(0, 19)).append(';');
        // Exactly readings 1, 2 and 3 are printed, so both range ends are kept.
        assertEquals(shown(report.Data.get(1).RecordTime) + ";" + shown(report.Data.get(2).RecordTime) + ";"
                + shown(report.Data.get(3).RecordTime) + ";", lines.toString());
    }

    /** A narrowed range that loads no report (its file gone) keeps the loaded report to print. */
    @Test
    public void rangeThatLoadsNoReportKeepsTheLoadedOne() throws Exception {
        PrinterStandIn printer = PrinterStandIn.install("PT-210", MAC);
        Activity print = openPrint();
        // Deleted after the print screen has loaded the report, so reloading it for the range
        // finds nothing.
        assertTrue(new File(folder, "Report/" + report.ReportID + ".dat").delete());
        print.findViewById(R.id.btnUpdateTime).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Gives the range reload time to finish before printing.
        Phone.idle(2000);

        print.findViewById(R.id.btnSubmit).performClick();
        assertTrue(Phone.waitFor(() -> message(R.string.lan_134), 15000));
        // The report loaded earlier still prints.
        assertTrue(printer.received().contains("SN：80001234"));
    }

    @Test
    public void printerThatDoesNotConnectShowsLan135() throws Exception {
        // The printer stays installed as the default but is switched off, so the print cannot
        // reach it.
        PrinterStandIn.install("PT-210", MAC).switchOff();
        Activity print = openPrint();
        print.findViewById(R.id.btnSubmit).performClick();
        assertTrue(Phone.waitFor(() -> message(R.string.lan_135), 15000));
    }

    @Test
    public void mailsPdfAndCsv() throws Exception {
        mail("FreeSans");
    }

    /** The Chinese PDF also gives its creation time in the phone's zone, as every time it shows. */
    @Test
    @Config(qualifiers = "zh-rCN")
    public void mailsChinesePdf() throws Exception {
        // Sets the phone's zone to GMT+8; the finally block restores the default for other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
        try {
            String text = mail("STSong-Light");
            // Takes the 19-character time that follows the 7-character label on the first page.
            String made = text.substring(text.indexOf("文档生成时间：") + 7).substring(0, 19);
            // Subtracting 8 h gives UTC, which must fall within 2 minutes of now, so the time was
            // written in the phone's zone.
            long utc = DateUtil.ToData(made, "yyyy-MM-dd HH:mm:ss").getTime() - 8 * 3600 * 1000L;
            assertTrue(made, Math.abs(utc - System.currentTimeMillis()) < 120000);
        } finally {
            TimeZone.setDefault(null);
        }
    }

    /**
     * Mails the report from its screen; the PDF uses the given font (English or Chinese branch) and
     * keeps the non-Latin notes. Returns the text of its first page.
     */
    private String mail(String font) throws Exception {
        Activity rep = openReport();
        ((TextView) rep.findViewById(R.id.txtReviceMail)).setText("qa@example.com");
        rep.findViewById(R.id.btnSendReport).performClick();
        final Activity gen = Phone.next(rep);
        final TextView range = gen.findViewById(R.id.labTimeRange);
        // Waits for the send screen to fill its range before submitting.
        assertTrue(Phone.waitFor(() -> range.getText().length() > 0, 5000));
        gen.findViewById(R.id.btnSubmit).performClick();
        // the app rewrites the report file while this reads it: a read in between finds no report
        assertTrue(Phone.waitFor(() -> { Report saved = new ReportHelper().GetReport(report.ReportID); return saved != null && saved.Status == 1; }, 15000));

        // The app starts a chooser that wraps the mail intent; the shadow records it.
        Intent chooser = shadowOf(gen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("qa@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The subject is empty and the index name stays null, so sending does not name the report.
        assertEquals("an unnamed report stays unnamed", "", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(null, new ReportHelper().GetReportList().get(0).Name);
        // Attachments are shared as content URIs under the provider's report path, PDF first and
        // CSV second.
        String base = "content://tzone.btlogger.tzone.btlogger.provider/report/" + report.ReportID;
        ArrayList<Uri> uris = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(Uri.parse(base + ".pdf"), uris.get(0));
        assertEquals(Uri.parse(base + ".csv"), uris.get(1));

        File dir = new File(folder, "Report");
        // Six lines, as many as the report's readings.
        assertEquals(6, Files.readAllLines(new File(dir, report.ReportID + ".csv").toPath()).size());
        PdfReader pdf = new PdfReader(new File(dir, report.ReportID + ".pdf").getPath());
        // At least one page must list an XObject in its resources, which is how the embedded image
        // is found.
        boolean image = false;
        for (int p = 1; p <= pdf.getNumberOfPages(); p++) {
            PdfDictionary x = pdf.getPageN(p).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
            image |= x != null && x.size() > 0;
        }
        assertTrue(image);
        String text = PdfTextExtractor.getTextFromPage(pdf, 1);
        pdf.close();
        // ISO-8859-1 turns each byte into one char, so the font's ASCII name can be found in the
        // raw file.
        assertTrue(new String(Files.readAllBytes(new File(dir, report.ReportID + ".pdf").toPath()), "ISO-8859-1").contains(font));
        assertTrue(text, text.contains("Склад 3"));
        return text;
    }

    /** Home, side menu's history, the report in the list, its screen loaded. */
    private Activity openReport() {
        SNActivity sn = Phone.start();
        sn.findViewById(R.id.txtHistoryReport).performClick();
        Activity list = Phone.next(sn);
        ListView reports = list.findViewById(R.id.listReport);
        // No view is passed: the click reaches the list's listener for row 0 by position and id.
        reports.performItemClick(null, 0, reports.getItemIdAtPosition(0));
        Activity rep = Phone.next(list);
        final TextView sn2 = rep.findViewById(R.id.labSN2);
        // The SN field filling in shows that the report screen has finished loading.
        assertTrue(Phone.waitFor(() -> "80001234".contentEquals(sn2.getText()), 5000));
        return rep;
    }

    private Activity openPrint() {
        Activity rep = openReport();
        rep.findViewById(R.id.btnPrintReport).performClick();
        Activity print = Phone.next(rep);
        final TextView info = print.findViewById(R.id.labPrintInfo);
        // labPrintInfo gets its text once the print screen has loaded the report.
        assertTrue(Phone.waitFor(() -> info.getText().length() > 0, 5000));
        return print;
    }

    private static String shown(Date utc) {
        // Adds AppConfig.Timezone hours to the UTC time and formats it, which is how times appear
        // on screen and in the receipt.
        return DateUtil.ToString(DateUtil.DateAddHours(utc, AppConfig.Timezone));
    }

    private static boolean message(int id) {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The string is resolved through the dialog's own context, so the active locale's text is
        // compared.
        return d != null && d.isShowing() && shadowOf(d).getMessage().toString().equals(d.getContext().getString(id));
    }

    /**
     * Depth-first, each parent before its children, so EditTexts come out in layout order.
     */
    private static List<EditText> editTexts(View v, List<EditText> found) {
        if (v instanceof EditText) found.add((EditText) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) editTexts(((ViewGroup) v).getChildAt(i), found);
        return found;
    }
}
