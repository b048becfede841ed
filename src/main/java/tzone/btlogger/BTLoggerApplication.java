/*
 * Prepares app-wide state before any activity starts: storage is checked, then AppConfig and
 * AppSession load.
 */
package tzone.btlogger;

import android.app.Application;

/**
 * 程序入口：建立資料夾並載入組態設定與登入資訊
 */
public class BTLoggerApplication extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        AppConfig.IsExistSDCard();
        AppConfig.InitConfig();
        AppSession.InitConfig();
    }
}
