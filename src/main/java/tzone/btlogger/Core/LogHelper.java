/*
 * Writes timestamped log lines to a new file for each instance, under TZ_BTLogger/Log and named
 * after the creation time to the second. Callers enqueue messages with Write; a background thread
 * started by the constructor takes them from the concurrent queue one at a time and writes each
 * with the current time in front, while IsRunning is true. Dispose stops the loop, writes whatever
 * is still queued under the same writer lock, and closes the file, so it is meant as the last
 * call.
 */
package tzone.btlogger.Core;

import android.os.Environment;
import android.util.Log;

import com.TZONE.Bluetooth.Utils.DateUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class LogHelper
{
    private final String FilePath = Environment.getExternalStorageDirectory() + File.separator + "TZ_BTLogger" + File.separator + "Log" + File.separator;
    protected FileOutputStream outStream = null;
    protected OutputStreamWriter writer = null;
    public boolean IsRunning = false;
    public Queue<String> Buffer = new ConcurrentLinkedQueue<>();

    public LogHelper() throws Exception
    {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            throw new Exception("No storage media found");
        }
        // mkdir creates only the Log level, so the TZ_BTLogger folder must already exist or
        // opening the stream throws out of the constructor.
        File file = new File(FilePath);
        if (!file.exists())
        {
            file.mkdir();
        }
        String filePath = FilePath + DateUtil.ToString(new Date(), "yyyyMMddHHmmss") + ".log";
        if (outStream == null)
            outStream = new FileOutputStream(filePath, true);
        if (writer == null)
            writer = new OutputStreamWriter(outStream, "UTF-8");
        IsRunning = true;
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                while (IsRunning)
                {
                    try
                    {
                        // When the queue is empty the thread sleeps a second, so a message can
                        // wait about that long before it is written; the only explicit flush is in
                        // Dispose.
                        if (Buffer.size() > 0)
                        {
                            // Dispose takes the same lock, so a record taken here is written
                            // before the writer closes
                            synchronized (writer)
                            {
                                String str = Buffer.remove();
                                // No separator is added between the time text and the message.
                                String record = DateUtil.ToString(new Date());
                                record += str + "\r\n";
                                writer.write(record);
                            }
                        }
                        else
                            Thread.sleep(1000);
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        }).start();
    }


    public boolean Write(String message)
    {
        try
        {
            // The concurrent queue rejects null, so Write(null) throws NullPointerException, which
            // is logged and returned as false.
            Buffer.add(message);
        }
        catch (Exception ex)
        {
            Log.e("LogHelper", "Write:" + ex.toString());
            return false;
        }
        return true;
    }

    public void Dispose()
    {
        try
        {
            // Clearing the flag ends the thread's loop after its current pass.
            IsRunning = false;
            if (writer != null)
            {
                synchronized (writer)
                {
                    // what the thread has not written yet goes out before the writer closes
                    while (Buffer.size() > 0)
                        writer.write(DateUtil.ToString(new Date()) + Buffer.remove() + "\r\n");
                    writer.flush();
                    writer.close();
                }
            }
            if (outStream != null)
            {
                outStream.close();
            }
        }
        catch (Exception ex)
        {
            Log.e("LogHelper", "Dispose:" + ex.toString());
        }
    }
}
