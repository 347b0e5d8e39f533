/* Stand-in for the repository's Artifact (see README): one entry of a repository folder. */
package com.zenlafen.apps.common.repo.model;

public class Artifact
{
    private String m_path = null;
    private String m_type = null;

    public String getPath()
    {
        return m_path;
    }

    public void setPath(String path)
    {
        m_path = path;
    }

    /** "file" or "folder". */
    public String getType()
    {
        return m_type;
    }

    public void setType(String type)
    {
        m_type = type;
    }
}
