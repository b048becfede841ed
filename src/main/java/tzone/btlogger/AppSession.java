/*
 * Keeps the signed-in user's session ID, name and email in static fields and saves them as three
 * lines of UserSession.dat, in the same TZ_BTLogger folder that AppConfig uses. InitConfig loads
 * the file at start-up, SetUserSessionID writes the current fields back, and Logout clears both
 * the fields and the file. File access goes through the class's own ReadFile, SaveFile and
 * DeleteFile helpers.
 */
package tzone.btlogger;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public class AppSession
{
    public static String TempFolderPath = Environment.getExternalStorageDirectory() + File.separator + "TZ_BTLogger" + File.separator;

    /**
     * 使用者登入帳號Session
     */
    public static String UserSessionID = null;
    /**
     * 登入者名稱
     */
    public static String UserName = null;
    /**
     * 登入者帳號
     */
    public static String Email = null;

    public static void InitConfig()
    {
        Log.i("AppSession", "TempFolderPath:" + TempFolderPath);
        GetUserSessionID();
    }

    public static void GetUserSessionID()
    {
        try
        {
            List<String> content = ReadFile(TempFolderPath + "UserSession.dat");
            // A missing file makes ReadFile return null and size() throw, and the catch leaves the
            // fields unchanged; a file with fewer than three lines also changes nothing, and lines
            // after the third are ignored.
            if (content.size() >= 3)
            {
                UserSessionID = content.get(0).toString();
                UserName = content.get(1).toString();
                Email = content.get(2).toString();
            }
        }
        catch (Exception ex)
        {

        }
    }

    public static void SetUserSessionID()
    {
        try
        {
            // Line order must match GetUserSessionID: ID, name, email. A null field is
            // concatenated as the text null and would be read back as that string.
            String content = UserSessionID + "\n";
            content += UserName + "\n";
            content += Email;
            SaveFile(TempFolderPath + "UserSession.dat", content);
        }
        catch (Exception ex)
        {
        }
    }

    public static void Logout()
    {
        try
        {
            // The fields are cleared before the delete, so the in-memory session ends even if
            // removing the file fails.
            UserSessionID = null;
            UserName = null;
            Email = null;
            DeleteFile(TempFolderPath + "UserSession.dat");
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Returns the file's UTF-8 lines, or null when the path is not a regular file or reading
     * fails.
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
            // Overwrites the whole file; returns false on IOException.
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
