/*
 * Uncaught-exception handler that turns a crash into a text report holding the stack trace, a
 * version string, the SDK level, a timestamp and the thread name. The report goes to the debug log
 * and to the private file crash_report, which replaces any earlier report. The exception is then
 * passed on to the handler that was the default when this object was built.
 */
package com.ralvevo.themepark;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

final class CrashReportHandler implements Thread.UncaughtExceptionHandler
{		
	final LibApplication app;
	private Thread.UncaughtExceptionHandler defaultHandler = null;
	
	public CrashReportHandler(LibApplication app)
	{
		this.app = app;
		// Captured here, so chaining reaches whatever default handler was set at construction
		// time.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}
	
	@Override
	public final void uncaughtException(Thread thread, Throwable throwable)
	{
		final Writer errbuffer = new StringWriter();
		final PrintWriter err = new PrintWriter(errbuffer);
		throwable.printStackTrace(err);
		String message = errbuffer.toString();
		err.close();
		try
		{
			errbuffer.close();
		}
		catch(IOException ignore)
		{
		}

		final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String appVer = app.versionTag;
		try
		{
			PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
			appVer = appVer + "(" + info.versionName + ")";
		}
		catch(Exception ignore)
		{
		}
		// e.g. versionTag x with versionName 1.2 on SDK 19 gives x(1.2),SDK19; if the package
		// lookup fails, the parenthesized part is left out.
		appVer = appVer + ",SDK" + Build.VERSION.SDK_INT;
		final String date = sdf.format(new Date(System.currentTimeMillis()));
		String report = "crashed.\n" + "ver:" + appVer + "\n" + "date:" + date + "\n" + "thread:" + thread.getName() + "\n";
		try
		{
			report = report + message;
		}
		catch(OutOfMemoryError ignore)
		{
		}
		Log.d("ThemePark", report);
		FileOutputStream fos = null;
		try
		{
			app.deleteFile("crash_report");
			fos = app.openFileOutput("crash_report", Context.MODE_PRIVATE);
			fos.write(report.getBytes());
			ParkUtils.syncAndClose(fos);
		}
		catch(FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}

		defaultHandler.uncaughtException(thread, throwable);
	}
}
