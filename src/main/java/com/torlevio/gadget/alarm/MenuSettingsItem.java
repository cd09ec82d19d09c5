/*
 * Holds one settings menu entry: an id, an icon resource id, a text and a click handler, all set
 * only by the constructor because no setters exist.
 */
package com.torlevio.gadget.alarm;

import android.view.View;

public class MenuSettingsItem
{

    protected String m_bodyText;
    protected int m_iconFileResId;
    protected View.OnClickListener m_onClickListener;
    protected int m_id;

    public MenuSettingsItem(int id, int iconFileResId, String bodyText, View.OnClickListener settingOnClick)
    {
        m_id = id;
        m_iconFileResId = iconFileResId;
        m_bodyText = bodyText;
        m_onClickListener = settingOnClick;
    }

    public String getBodyText()
    {
        return m_bodyText;
    }

    public int getIconResId()
    {
        return m_iconFileResId;
    }

    public View.OnClickListener getOnClickListener() { return m_onClickListener; }

}
