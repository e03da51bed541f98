package unnamed;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.List;

/**
 * Finds the system's HTTP proxy for a url.
 */
public final class ProxyResolver
{
	public String url;

	// null when the connection goes direct
	public String host = null;
	public int port;

	public void resolve() throws Exception
	{
		List proxies = ProxySelector.getDefault().select(new URI(url));

		for (int i = 0; i < proxies.size(); i++)
		{
			Proxy proxy = (Proxy)proxies.get(i);
			if (proxy.type() == Proxy.Type.HTTP)
			{
				InetSocketAddress address = (InetSocketAddress)proxy.address();
				host = address.getHostString();
				port = address.getPort();
				return;
			}
		}
	}
}
