/* Stand-in for the host's interface of the same name (see README): only what the modules call. */
package com.zenlafen.core.common.interfaces;

import com.zenlafen.core.nio.service.Publisher;

public interface IRequestContext
{
    String getRequestMethod();

    String getRequestUri();

    void setRequestUri(String requestUri);

    String getHeader(String name);

    String getHttpProtocol();

    String getDomain();

    void setDomain(String domain);

    String getContext();

    void setContext(String context);

    String getPathMapping();

    void setPathMapping(String pathMapping);

    String getLastPathPart();

    void setLastPathPart(String lastPathPart);

    String getPath();

    void setPath(String path);

    Publisher getPublisher();

    Publisher getResponseContext();
}
