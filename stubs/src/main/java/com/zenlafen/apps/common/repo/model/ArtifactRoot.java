/* Stand-in for the repository's ArtifactRoot (see README): the entries of a repository folder. */
package com.zenlafen.apps.common.repo.model;

import java.util.List;

public class ArtifactRoot
{
    private List<Artifact> m_artifacts = null;

    public List<Artifact> getArtifacts()
    {
        return m_artifacts;
    }

    public void setArtifacts(List<Artifact> artifacts)
    {
        m_artifacts = artifacts;
    }
}
