/*
 * Stores a Context and a screen string in static fields, so every Util instance reads and writes
 * the same two values; both getters return null until set.
 */
package com.galsadex.cPhoneTool.data;

import android.content.Context;

/**
 *         <p>
 *         保存全局 Context 与屏幕信息
 *         </p>
 */
public class Util
{
    private static Context context;

    private static String screen;

    public void setContext(Context mcontext)
    {
        context = mcontext;

    }

    public Context getContext()
    {
        return context;
    }

    public void setScreen(String mscreen)
    {
        screen = mscreen;
    }

    public String getScreen()
    {
        return screen;
    }

}
