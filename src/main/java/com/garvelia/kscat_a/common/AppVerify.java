package com.garvelia.kscat_a.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Checks the installed package itself: every entry of the APK the app runs from must be signed and
 * must match its signed digest (the jar verifier checks each digest while the entry is read).
 * checkVerify returns true when the package can't be verified as untampered.
 */
public class AppVerify {
	private final boolean mLog;
	private final String mName;
	private final Activity mActivity;

	public AppVerify(boolean log, String name, Activity activity) {
		mLog = log;
		mName = name;
		mActivity = activity;
	}

	/**
	 * Returns false only when every non-META-INF file entry, read in full, carries certificates.
	 * Any exception, including a digest mismatch raised while reading, returns true.
	 */
	public boolean checkVerify(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
			byte[] buf = new byte[8192];
			try (JarFile apk = new JarFile(info.sourceDir, true)) {
				int signed = 0;
				Enumeration<JarEntry> entries = apk.entries();
				while (entries.hasMoreElements()) {
					JarEntry entry = entries.nextElement();
					// META-INF holds the signature files themselves, which carry no signature, and
					// directories have no content to check.
					if (entry.isDirectory() || entry.getName().startsWith("META-INF/"))
						continue;
					try (InputStream in = apk.getInputStream(entry)) {
						while (in.read(buf) != -1) {
							// reading the whole entry makes the verifier check its digest
						}
					}
					// A JarEntry reports its certificates only after the entry has been read to
					// the end.
					Certificate[] certs = entry.getCertificates();
					if (certs == null || certs.length == 0)
						return fail("unsigned entry " + entry.getName());
					signed++;
				}
				// An APK with nothing outside META-INF also fails.
				if (signed == 0)
					return fail("no signed entry");
				return false;
			}
		} catch (Exception e) {
			return fail(Utils.getPrintStackTrace(e));
		}
	}

	/**
	 * Always returns true; it logs only when logging is on.
	 */
	private boolean fail(String why) {
		if (mLog)
			Utils.LogWrapper.writeLog(mActivity, mName, "APK verify failed : " + why);
		return true;
	}
}
