/*
 * Queries an Active Directory server over LDAP (JNDI). A user is authenticated either with the
 * Kerberos ticket of the Windows logon (single sign-on, GSSAPI through JAAS) or with a name and
 * password (simple bind); afterwards the user's account, attributes and group memberships and the
 * directory's groups can be read. With SSL the connection is LDAPS (port 636) and trusts the
 * certificate fetched for the server by getAndSetSSLCertificate. The domain-to-server map comes
 * from the settings: domains separated by ';' and, in the same order, each domain's servers
 * separated by ',' with the domains' server lists separated by ';'.
 */
package ralradex.tools;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.PrivilegedExceptionAction;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

public class LDAPQuery
{
	private static final int LDAP_PORT = 389;
	private static final int LDAPS_PORT = 636;

	/** Certificates fetched per server host; LDAPS connections trust only these. */
	private static final KeyStore TRUSTED = createTrustStore();

	/** Group names found by getOUUnits. */
	public LinkedList<String> m_ListGroup = new LinkedList<String>();
	/** Distinguished name (with its OU path) of each group in m_ListGroup, index for index. */
	public LinkedList<String> m_ListGroupQuery = new LinkedList<String>();

	private final String m_Host;
	private final String m_Principal;
	private final boolean m_bUseSSL;
	private LoginContext m_LoginContext;
	private Subject m_Subject;
	private String m_BindUser;
	private String m_Password;
	private DirContext m_Context;

	public LDAPQuery(String host, String principalName, boolean bUseSSL)
	{
		m_Host = host;
		m_Principal = principalName;
		m_bUseSSL = bUseSSL;
	}

	private static KeyStore createTrustStore()
	{
		try
		{
			KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			ks.load(null, null);
			return ks;
		}
		catch (Exception e)
		{
			throw new IllegalStateException("No key store type available", e);
		}
	}

	// ---------------------------------------------------------------- Kerberos

	/** JAAS setup that takes the logon's Kerberos ticket from the ticket cache, never prompting. */
	private static Configuration ticketCacheConfiguration()
	{
		return new Configuration()
		{
			@Override
			public AppConfigurationEntry[] getAppConfigurationEntry(String name)
			{
				Map<String, String> options = new HashMap<String, String>();
				options.put("useTicketCache", "true");
				options.put("doNotPrompt", "true");
				options.put("refreshKrb5Config", "true");
				return new AppConfigurationEntry[] { new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
						AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options) };
			}
		};
	}

	private static LoginContext loginWithTicketCache() throws Exception
	{
		LoginContext lc = new LoginContext("LDAPQuery", new Subject(), null, ticketCacheConfiguration());
		lc.login();
		return lc;
	}

	/**
	 * Principal (user@REALM) of the Kerberos ticket of the current logon, or null when the user
	 * has no ticket (not signed on to a domain).
	 */
	public static String GetTicketPrincipalName()
	{
		try
		{
			LoginContext lc = loginWithTicketCache();
			try
			{
				for (KerberosPrincipal p : lc.getSubject().getPrincipals(KerberosPrincipal.class))
					return p.getName();
				return null;
			}
			finally
			{
				lc.logout();
			}
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.debug("No Kerberos ticket: " + e);
			return null;
		}
	}

	/** The logon's Kerberos ticket-granting ticket, or null when there is none. */
	public KerberosTicket getKrbTicket()
	{
		try
		{
			if (m_LoginContext == null)
			{
				m_LoginContext = loginWithTicketCache();
				m_Subject = m_LoginContext.getSubject();
			}
			for (KerberosTicket t : m_Subject.getPrivateCredentials(KerberosTicket.class))
				return t;
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.debug("Kerberos ticket not available: " + e);
		}
		return null;
	}

	/** Ends the Kerberos login made for the ticket. */
	public void CloseKeyTabContext()
	{
		if (m_LoginContext != null)
		{
			try
			{
				m_LoginContext.logout();
			}
			catch (Exception e)
			{
				RxLogWriter.LOG.debug("Kerberos logout failed: " + e);
			}
			m_LoginContext = null;
			m_Subject = null;
		}
	}

	// ---------------------------------------------------------------- authentication

	/**
	 * Single sign-on: true when the logon's ticket belongs to userName (with or without its
	 * domain part) and the server accepts it.
	 */
	public boolean AuthSignedOnUserForLDAP(String userName)
	{
		if (getKrbTicket() == null)
			return false;
		String ticketUser = m_Subject.getPrincipals(KerberosPrincipal.class).iterator().next().getName();
		String user = userName.contains("@") ? userName : userName + "@";
		if (!ticketUser.toLowerCase().startsWith(user.toLowerCase()))
		{
			RxLogWriter.LOG.debug("Ticket of " + ticketUser + " does not belong to " + userName);
			return false;
		}
		m_BindUser = null;
		return CreateContext();
	}

	/**
	 * Simple bind with the name (completed with the principal's domain when it has none) and
	 * password; true when the server accepts them. An empty password is refused, since LDAP
	 * treats it as an anonymous bind.
	 */
	public boolean AuthNonSignedOnUser(String userName, String password)
	{
		if (password == null || password.isEmpty() || userName == null || userName.isEmpty())
			return false;
		m_BindUser = userName.contains("@") || getDomain() == null ? userName : userName + "@" + getDomain();
		m_Password = password;
		return CreateContext();
	}

	private String getDomain()
	{
		int at = m_Principal == null ? -1 : m_Principal.indexOf('@');
		return at < 0 ? null : m_Principal.substring(at + 1).toLowerCase();
	}

	private static String baseDN(String domain)
	{
		return "DC=" + String.join(",DC=", domain.split("\\."));
	}

	/**
	 * Opens the directory context with the authentication done before (Kerberos or bind).
	 * @return true when the context is open
	 */
	public boolean CreateContext()
	{
		if (m_Context != null)
			return true;
		final Hashtable<String, Object> env = new Hashtable<String, Object>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, (m_bUseSSL ? "ldaps://" : "ldap://") + m_Host + ":" + (m_bUseSSL ? LDAPS_PORT : LDAP_PORT));
		env.put(Context.REFERRAL, "follow");
		if (m_bUseSSL)
			env.put("java.naming.ldap.factory.socket", PinnedSocketFactory.class.getName());
		try
		{
			if (m_BindUser != null)
			{
				env.put(Context.SECURITY_AUTHENTICATION, "simple");
				env.put(Context.SECURITY_PRINCIPAL, m_BindUser);
				env.put(Context.SECURITY_CREDENTIALS, m_Password);
				m_Context = new InitialDirContext(env);
			}
			else if (m_Subject != null)
			{
				env.put(Context.SECURITY_AUTHENTICATION, "GSSAPI");
				m_Context = Subject.doAs(m_Subject, (PrivilegedExceptionAction<DirContext>) () -> new InitialDirContext(env));
			}
			else
				return false;
			return true;
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.debug("LDAP context to " + m_Host + " not created: " + e);
			m_Context = null;
			return false;
		}
	}

	/** Closes the directory context and the Kerberos login. */
	public void CloseContext()
	{
		if (m_Context != null)
		{
			try
			{
				m_Context.close();
			}
			catch (NamingException e)
			{
				RxLogWriter.LOG.debug("LDAP close failed: " + e);
			}
			m_Context = null;
		}
		m_Password = null;
		CloseKeyTabContext();
	}

	// ---------------------------------------------------------------- queries

	private NamingEnumeration<SearchResult> search(String base, String filter, Object[] args, String[] attrs)
			throws NamingException
	{
		SearchControls sc = new SearchControls();
		sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
		sc.setReturningAttributes(attrs);
		return m_Context.search(base, filter, args, sc);
	}

	private static String accountName(String name)
	{
		int at = name.indexOf('@');
		return at < 0 ? name : name.substring(0, at);
	}

	/**
	 * The user account with the given logon name (sAMAccountName; a domain part is ignored), or
	 * null when there is none.
	 */
	public SearchResult findAccountByAccountName(String accountName) throws NamingException
	{
		NamingEnumeration<SearchResult> res = search(baseDN(getDomain()), "(&(objectClass=user)(sAMAccountName={0}))",
				new Object[] { accountName(accountName) }, null);
		return res.hasMore() ? res.next() : null;
	}

	private static String value(Attributes attrs, String name) throws NamingException
	{
		Attribute a = attrs.get(name);
		return a == null || a.get() == null ? "" : a.get().toString();
	}

	/**
	 * The account's names as "FIRSTNAME=..;LASTNAME=..;INITIALS=..;TITLE=..;". The optional
	 * attributes (key to AD attribute name) that the account has are put into out under the
	 * same keys.
	 */
	public String getUserAttributes(SearchResult account, Map<String, String> optional, Map<String, String> out)
			throws NamingException
	{
		if (account == null)
			throw new NamingException("No account");
		Attributes attrs = account.getAttributes();
		for (Map.Entry<String, String> e : optional.entrySet())
		{
			Attribute a = attrs.get(e.getValue());
			if (a != null && a.get() != null && out != null)
				out.put(e.getKey(), a.get().toString());
		}
		return "FIRSTNAME=" + value(attrs, "givenName") + ";LASTNAME=" + value(attrs, "sn") + ";INITIALS="
				+ value(attrs, "initials") + ";TITLE=" + value(attrs, "title") + ";";
	}

	private static String cn(String dn)
	{
		String first = dn.split("(?<!\\\\),")[0];
		return first.regionMatches(true, 0, "CN=", 0, 3) ? first.substring(3) : first;
	}

	/**
	 * Names (CN) of the groups the user belongs to under baseDN; with bNested also the groups
	 * of those groups. Null when the query fails.
	 */
	public LinkedList<String> memberOfGroups(String user, String baseDN, boolean bNested)
	{
		try
		{
			NamingEnumeration<SearchResult> res = search(baseDN, "(&(objectClass=user)(sAMAccountName={0}))",
					new Object[] { accountName(user) }, new String[] { "distinguishedName", "memberOf" });
			if (!res.hasMore())
				return new LinkedList<String>();
			Attributes attrs = res.next().getAttributes();
			LinkedList<String> groups = new LinkedList<String>();
			if (bNested)
			{
				NamingEnumeration<SearchResult> g = search(baseDN, "(&(objectClass=group)(member:1.2.840.113556.1.4.1941:={0}))",
						new Object[] { value(attrs, "distinguishedName") }, new String[] { "cn" });
				while (g.hasMore())
					groups.add(value(g.next().getAttributes(), "cn"));
			}
			else if (attrs.get("memberOf") != null)
			{
				NamingEnumeration<?> m = attrs.get("memberOf").getAll();
				while (m.hasMore())
					groups.add(cn(m.next().toString()));
			}
			return groups;
		}
		catch (NamingException e)
		{
			RxLogWriter.LOG.debug("Group query failed: " + e);
			return null;
		}
	}

	/**
	 * Reads every group of the domain, in every OU, into m_ListGroup (names) and
	 * m_ListGroupQuery (distinguished names).
	 * @return 0 when groups were found, 1 when there are none, 2 when the query failed
	 */
	public int getOUUnits()
	{
		m_ListGroup.clear();
		m_ListGroupQuery.clear();
		try
		{
			NamingEnumeration<SearchResult> g = search(baseDN(getDomain()), "(objectClass=group)", new Object[0],
					new String[] { "cn", "distinguishedName" });
			while (g.hasMore())
			{
				Attributes a = g.next().getAttributes();
				m_ListGroup.add(value(a, "cn"));
				m_ListGroupQuery.add(value(a, "distinguishedName"));
			}
			return m_ListGroup.isEmpty() ? 1 : 0;
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.debug("Group list query failed: " + e);
			return 2;
		}
	}

	// ---------------------------------------------------------------- domains and certificates

	private static Map<String, ArrayList<String>> buildMap(String dnsDomains, String hostnames, boolean bStrict)
	{
		Map<String, ArrayList<String>> map = new LinkedHashMap<String, ArrayList<String>>();
		if (dnsDomains == null || hostnames == null)
			return bStrict ? null : map;
		String[] domains = dnsDomains.split(";");
		String[] hosts = hostnames.split(";");
		if (bStrict && (domains.length != hosts.length || dnsDomains.trim().isEmpty()))
		{
			RxLogWriter.LOG.debug("AD domains (" + dnsDomains + ") and servers (" + hostnames + ") do not pair up");
			return null;
		}
		for (int i = 0; i < Math.min(domains.length, hosts.length); i++)
		{
			ArrayList<String> servers = new ArrayList<String>();
			for (String h : hosts[i].split(","))
				if (!h.trim().isEmpty())
					servers.add(h.trim());
			map.computeIfAbsent(domains[i].trim().toLowerCase(), k -> new ArrayList<String>()).addAll(servers);
		}
		return map;
	}

	/**
	 * Domain (lowercase) to its servers; null when the two lists do not pair up.
	 */
	public static Map<String, ArrayList<String>> getDomainServerMap(String dnsDomains, String hostnames)
	{
		return buildMap(dnsDomains, hostnames, true);
	}

	/**
	 * Domain (lowercase) to its servers for as many entries as pair up; never null.
	 */
	public static Map<String, ArrayList<String>> createDomainServerMap(String dnsDomains, String hostnames)
	{
		return buildMap(dnsDomains, hostnames, false);
	}

	/**
	 * Fetches the LDAPS certificate of the first reachable server of the domain and trusts it for
	 * later LDAPS connections to that server; a server already handled is kept unless bRenew.
	 * @return true when a certificate is held for one of the domain's servers
	 */
	public static synchronized boolean getAndSetSSLCertificate(String domain, Map<String, ArrayList<String>> map,
			boolean bRenew)
	{
		ArrayList<String> servers = (map == null || domain == null) ? null : map.get(domain.toLowerCase());
		if (servers == null)
			return false;
		for (String host : servers)
		{
			try
			{
				if (!bRenew && TRUSTED.containsAlias(host.toLowerCase()))
					return true;
				X509Certificate cert = fetchCertificate(host);
				if (cert != null)
				{
					TRUSTED.setCertificateEntry(host.toLowerCase(), cert);
					return true;
				}
			}
			catch (Exception e)
			{
				RxLogWriter.LOG.debug("LDAPS certificate of " + host + " not fetched: " + e);
			}
		}
		return false;
	}

	/** The certificate the server presents on the LDAPS port. */
	private static X509Certificate fetchCertificate(String host) throws Exception
	{
		final X509Certificate[][] chain = new X509Certificate[1][];
		TrustManager capture = new X509TrustManager()
		{
			@Override
			public void checkClientTrusted(X509Certificate[] c, String a)
			{
				throw new UnsupportedOperationException();
			}

			@Override
			public void checkServerTrusted(X509Certificate[] c, String a)
			{
				chain[0] = c;
			}

			@Override
			public X509Certificate[] getAcceptedIssuers()
			{
				return new X509Certificate[0];
			}
		};
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, new TrustManager[] { capture }, null);
		try (SSLSocket s = (SSLSocket) ctx.getSocketFactory().createSocket(host, LDAPS_PORT))
		{
			s.setSoTimeout(10000);
			s.startHandshake();
		}
		return chain[0] == null || chain[0].length == 0 ? null : chain[0][0];
	}

	/**
	 * Socket factory for LDAPS that trusts only the certificates fetched by
	 * getAndSetSSLCertificate; JNDI creates it through getDefault.
	 */
	public static class PinnedSocketFactory extends SocketFactory
	{
		private final SocketFactory m_Factory;

		public PinnedSocketFactory()
		{
			try
			{
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init(TRUSTED);
				SSLContext ctx = SSLContext.getInstance("TLS");
				ctx.init(null, tmf.getTrustManagers(), null);
				m_Factory = ctx.getSocketFactory();
			}
			catch (Exception e)
			{
				throw new IllegalStateException("LDAPS trust not set up", e);
			}
		}

		public static SocketFactory getDefault()
		{
			return new PinnedSocketFactory();
		}

		@Override
		public Socket createSocket() throws IOException
		{
			return m_Factory.createSocket();
		}

		@Override
		public Socket createSocket(String host, int port) throws IOException
		{
			return m_Factory.createSocket(host, port);
		}

		@Override
		public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
		{
			return m_Factory.createSocket(host, port, localHost, localPort);
		}

		@Override
		public Socket createSocket(InetAddress host, int port) throws IOException
		{
			return m_Factory.createSocket(host, port);
		}

		@Override
		public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
				throws IOException
		{
			return m_Factory.createSocket(address, port, localAddress, localPort);
		}
	}
}
