/*
 * Stand-in for a WebDAV client library's implementation: hands each call on to Sardine. Its HTTP
 * client registers plain "http" only, as the Apache HTTP classes inside Android's own jar clash
 * with the TLS socket factory Sardine would build by default.
 */
package webdavimpl;

import com.github.sardine.DavResource;
import com.github.sardine.Sardine;
import com.github.sardine.impl.SardineImpl;

import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import webdav.WebdavClient;
import webdav.WebdavEntry;

public class WebdavClientImpl implements WebdavClient {
    private final Sardine sardine = new SardineImpl(HttpClientBuilder.create().setConnectionManager(
            new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
                    .register("http", PlainConnectionSocketFactory.getSocketFactory()).build())));

    @Override
    public void setCredentials(String username, String password) {
        sardine.setCredentials(username, password);
    }

    @Override
    public void setServerUrl(String url) throws IOException {
        listFiles(url, 0);
    }

    @Override
    public List<WebdavEntry> listFiles(String url, int depth) throws IOException {
        List<WebdavEntry> entries = new ArrayList<>();
        URI requestUrl = URI.create(url);
        for (DavResource resource : sardine.list(url, depth)) {
            entries.add(new WebdavEntry(resource, requestUrl));
        }
        return entries;
    }

    @Override
    public InputStream get(String url) throws IOException {
        return sardine.get(url);
    }
}
