/*
 * Holds app-wide settings in static fields and saves them to AppConfig.dat in the TZ_BTLogger
 * folder on external storage, one value per line. InitConfig resets each field it manages to its
 * default, overlays whatever lines the file supplies, then calls SubmitChange to rewrite the whole
 * file in the current layout. The line index is the format, so InitConfig's get(n) calls and
 * SubmitChange's write order must stay in step. The static ReadFile, SaveFile and DeleteFile
 * helpers do the file I/O.
 */
package tzone.btlogger;

import android.os.Environment;

import com.TZONE.Bluetooth.Utils.DateUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import tzone.btlogger.Model.Printer;

public class AppConfig extends com.TZONE.Bluetooth.AppConfig
{
    /**
     * 是否使用本地邮件客戶端
     */
    public final static boolean IsLocalEmailClient = true;
    /**
     * 應用程式檔案存放目錄
     */
    static final String FilePath = Environment.getExternalStorageDirectory() + File.separator + "TZ_BTLogger" + File.separator;

    public static String[] SERVER_OTA_VERSION = null;
    /**
     * 當前時區
     */
    public static Double Timezone = 8.0;
    /**
     * 是否顯示令牌提醒訊息
     */
    public static boolean IsShowToken = true;
    /**
     * 預設列印設備
     */
    public static Printer DefaultPrinter;
    /**
     * 電子郵件收件者
     */
    public static String ReviceMail = "";
    /**
     * 溫度顯示單位 (0~4)
     */
    public static int TemperatureUnit = 0;
    /*
     *  DataLog上傳設定
     * */
    public static boolean AutoSync = false;//自動上傳數據
    public static int AutoSyncInterval = 10;//上傳數據間隔時間

    /**
     * 初始化組態設定
     */
    public static void InitConfig()
    {
        // GetTimeZone's value is divided by 60, so 480 gives 8.0, the same as the field's default.
        double tz = DateUtil.GetTimeZone(); //分钟
        Timezone = tz / 60;
        // Defaults are restored before reading, so a setting whose line is absent or unparsable
        // gets its default, not a value from an earlier load; ConnectTimeout is the exception and
        // keeps its current value.
        IsShowToken = true;//默認顯示令牌提示
        DefaultPrinter = null;
        ReviceMail = "";
        TemperatureUnit = 0;
        AutoSync = false;
        AutoSyncInterval = 10;
        String file = FilePath + "AppConfig.dat";
        List<String> content = null;
        try
        {
            content = ReadFile(file);
            if (content.size() > 1)
            {
                // Only the exact text 0 hides the token notice; any other text, including an empty
                // line, shows it.
                if (content.get(1).toString().equals("0"))
                {
                    IsShowToken = false;
                }
                else
                {
                    IsShowToken = true;
                }
            }
            if (content.size() > 2)//名稱|MAC|配對
            {
                // Format is Name|MAC|flag, e.g. P1|00:11:22:33:44:55|1 gives IsPair true. A
                // non-empty line with fewer than three fields throws on the index and reaches the
                // outer catch, which leaves the later settings at their defaults.
                String pStr = content.get(2).toString();
                if (!(pStr.isEmpty() || pStr.equals("")))
                {
                    DefaultPrinter = new Printer();
                    DefaultPrinter.Name = pStr.split("\\|")[0];
                    DefaultPrinter.MacAddress = pStr.split("\\|")[1];
                    if (pStr.split("\\|")[2].equals("1"))
                        DefaultPrinter.IsPair = true;
                    else
                        DefaultPrinter.IsPair = false;
                }
            }
            if (content.size() > 3)
            {
                String mailStr = content.get(3).toString();
                if (!(mailStr.isEmpty() || mailStr.equals("")))
                {
                    ReviceMail = mailStr;
                }
            }
            if (content.size() > 4)
            {
                try
                {
                    // A value outside 0 to 4, or text that is not an integer, leaves the unit at
                    // 0; the inner catch keeps one bad line from skipping the remaining settings.
                    int unit = Integer.parseInt(content.get(4).toString());
                    if (unit >= 0 && unit <= 4)
                        TemperatureUnit = unit;
                }
                catch (Exception ex)
                {
                }
            }
            if (content.size() > 5)
            {
                try
                {
                    // The file stores seconds and a value is used only above 30: 45 sets
                    // ConnectTimeout to 45000, while 30 or less keeps the value ConnectTimeout
                    // already had.
                    int timeout = Integer.parseInt(content.get(5).toString());
                    if (timeout > 30)
                        ConnectTimeout = timeout * 1000;
                }
                catch (Exception ex)
                {
                }
            }
            if (content.size() > 6)
            {
                try
                {
                    String autoSyncStr = content.get(6).toString();
                    if (!autoSyncStr.isEmpty() && !autoSyncStr.equals(""))
                    {
                        // Format is flag|interval, e.g. 1|15 turns AutoSync on with interval 15.
                        // With no part after '|' the index throws after AutoSync is set, so the
                        // interval stays 10.
                        AutoSync = autoSyncStr.split("\\|")[0].equals("1") ? true : false;
                        AutoSyncInterval = Integer.parseInt(autoSyncStr.split("\\|")[1]);
                    }
                }
                catch (Exception e2)
                {
                }
            }
        }
        catch (Exception ex)
        {
            // Reached for a missing file or a malformed printer line; removing the file lets
            // SubmitChange below write a fresh one.
            DeleteFile(file);
        }
        // Writing back the merged values also adds lines that an older, shorter file lacked,
        // filled with their defaults.
        SubmitChange();
    }


    /**
     * 寫入設定檔
     */
    public static void SubmitChange()
    {
        // Rebuilds the full seven-line text from the current fields and overwrites the file;
        // exceptions are swallowed and SaveFile's result is not checked.
        try
        {
            String file = FilePath + "AppConfig.dat";
            String content = "";
            content += DateUtil.GetTimeZone() / 60.0 + "\n";
            content += (IsShowToken ? "1" : "0") + "\n";
            if (DefaultPrinter != null)
            {
                content += DefaultPrinter.Name + "|" + DefaultPrinter.MacAddress + "|" + (DefaultPrinter.IsPair ? "1" : "0") + "\n";
            }
            else
            {
                // An empty line keeps the later settings at their fixed indexes when no printer is
                // set.
                content += "\n";
            }
            content += AppConfig.ReviceMail + "\n";
            content += AppConfig.TemperatureUnit + "\n";
            // Stored in seconds to match the times-1000 conversion in InitConfig.
            content += AppConfig.ConnectTimeout / 1000 + "\n";
            content += (AutoSync ? "1" : "0") + "|" + AutoSyncInterval + "\n";
            SaveFile(file, content);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * 是否存在sdcard
     *
     * @return 如果存在返回true
     */
    public static boolean IsExistSDCard()
    {
        try
        {
            // False when external storage is not mounted or the folder check throws; mkdir creates
            // only the last folder level.
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            {
                return false;
            }
            File file = new File(FilePath);
            if (!file.exists())
            {
                file.mkdir();
            }
        }
        catch (Exception ex)
        {
            return false;
        }
        return true;
    }

    /**
     * 是否有讀寫權限
     *
     * @return
     */
    public static boolean IsReadWritePermission()
    {
        try
        {
            // Deletes any old Temp.dat, writes an empty one, reads it and deletes it again; any
            // exception along the way, such as a denied permission, gives false.
            String file = FilePath + "Temp.dat";
            File fh = new File(file);
            // 如果文件存在則刪除
            if (fh.isFile() && fh.exists())
            {
                fh.delete();
            }
            FileWriter fw = new FileWriter(fh);
            fw.write("");
            fw.close();
            FileReader fr = new FileReader(fh);
            fr.read();
            fr.close();
            fh.delete();
        }
        catch (Exception ex)
        {
            return false;
        }
        return true;
    }

    /**
     * Returns the file's lines decoded as UTF-8 without line terminators, or null when the path is
     * not a regular file or reading fails; InitConfig relies on the exception that null causes to
     * detect a missing file.
     */
    public static List<String> ReadFile(String path)
    {
        try
        {
            File fh = new File(path);
            // 如果文件存在則讀取
            if (fh.isFile() && fh.exists())
            {
                InputStreamReader isr = new InputStreamReader(new FileInputStream(fh), "UTF-8");
                BufferedReader br = new BufferedReader(isr);
                List<String> tempString = new ArrayList<String>();
                String str;
                while ((str = br.readLine()) != null)
                    tempString.add(str);
                isr.close();
                return tempString;
            }
        }
        catch (Exception ex)
        {
        }
        return null;
    }

    public static boolean SaveFile(String path, String content)
    {
        try
        {
            // Truncates any existing file; an IOException, such as one from a missing parent
            // folder, returns false.
            OutputStreamWriter fw = new OutputStreamWriter(new FileOutputStream(path), "UTF-8");
            fw.write(content);
            fw.flush();
            fw.close();
            return true;
        }
        catch (IOException ex)
        {
            return false;
        }
    }

    /**
     * Does nothing when the path is absent or a directory, and ignores any error.
     */
    public static void DeleteFile(String path)
    {
        try
        {
            File fh = new File(path);
            // 如果文件存在則刪除
            if (fh.isFile() && fh.exists())
            {
                fh.delete();
            }
        }
        catch (Exception ex)
        {

        }
    }
}
