/*
 * Checks that LogHelper keeps every message when four threads call Write at once. After Dispose,
 * the single file under TZ_BTLogger/Log is read back and the distinct messages are counted.
 */
package tzone.btlogger.Core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.Phone;

/** The log: messages written from several threads at once all reach the file by Dispose. */
@RunWith(RobolectricTestRunner.class)
public class LogHelperTest
{
    @Test
    public void messagesFromSeveralThreadsAllReachTheFile() throws Exception
    {
        LogHelper log = new LogHelper();
        List<Thread> writers = new ArrayList<>();
        for (int t = 0; t < 4; t++)
        {
            // Each thread writes its own block of 5000 numbers. Thread 2, for example, writes
            // m10000 to m14999, so the four threads give 20000 distinct messages.
            final int from = t * 5000;
            writers.add(new Thread(() -> {
                for (int i = from; i < from + 5000; i++)
                    assertTrue(log.Write(" m" + i));
            }));
        }
        for (Thread w : writers)
            w.start();
        for (Thread w : writers)
            w.join();
        // The file is read only after Dispose, which the test relies on to have every Write in the
        // file.
        log.Dispose();

        File[] files = new File(Phone.SdCard, "TZ_BTLogger/Log").listFiles();
        assertEquals(1, files.length);
        Set<String> messages = new HashSet<>();
        for (String line : Files.readAllLines(files[0].toPath()))
            messages.add(line.substring(line.indexOf(" m") + 1));
        assertEquals(20000, messages.size());
    }
}
