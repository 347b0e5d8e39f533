/* Stand-in for the host's ZenlaFenApplication (see README): an application with actions and onload actions. */
package com.zenlafen.core.common.application;

import com.zenlafen.core.common.model.OnloadResource;

import java.util.Map;

public class ZenlaFenApplication extends Application
{
    private Map<String, OnloadResource> m_onloadMap = null;

    public Map<String, OnloadResource> getOnloadMap()
    {
        return m_onloadMap;
    }

    public void setOnload(Map<String, OnloadResource> onloadMap)
    {
        m_onloadMap = onloadMap;
    }
}
