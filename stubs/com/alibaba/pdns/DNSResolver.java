// Stand-in for Alibaba's public-DNS SDK resolver.
package com.alibaba.pdns;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DNSResolver
{
	private static final DNSResolver INSTANCE = new DNSResolver();
	private final Map<String, String[]> cache = new ConcurrentHashMap<>();

	public static DNSResolver getInstance()
	{
		return INSTANCE;
	}

	// answers only from earlier lookups; flag ignored
	public String[] getIpv4ByHostFromCache(String host, boolean flag)
	{
		return host == null ? null : cache.get(host);
	}

	public String getIPV4ByHost(String host)
	{
		try
		{
			List<String> ips = new ArrayList<>();
			for (InetAddress a : InetAddress.getAllByName(host))
				if (a instanceof Inet4Address)
					ips.add(a.getHostAddress());
			if (ips.isEmpty())
				return null;
			cache.put(host, ips.toArray(new String[0]));
			return ips.get(0);
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
