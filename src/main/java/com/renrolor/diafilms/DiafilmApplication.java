/*
 * Keeps one StaticMemory reference in a public static field for app-wide access.
 */
package com.renrolor.diafilms;

import android.app.Application;

public class DiafilmApplication extends Application {
    public static StaticMemory staticMemory;
}
