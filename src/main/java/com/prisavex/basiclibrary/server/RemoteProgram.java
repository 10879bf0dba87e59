/*
 * Base for programs that a Listener finds by class name and invokes by method name. set hands each
 * call the caller's session and the server's shared settings, SQL adapter and repository. Global
 * values are stored in and read from that session.
 */
package com.prisavex.basiclibrary.server;

import com.prisavex.basiclibrary.Program;
import com.prisavex.basiclibrary.Repository;
import com.prisavex.basiclibrary.Session;
import com.prisavex.basiclibrary.XML;
import com.prisavex.basiclibrary.sql.SqlAdapter;

public class RemoteProgram extends Program
{

	public XML settings;
	public Session session;

	public void set(Session session, XML settings, SqlAdapter sqlAdapter, Repository repository)
	{
		this.session = session;
		sessionID = "?";
		this.settings = settings;
		this.sqlAdapter = sqlAdapter;
		this.repository = repository;
	}

	public void reset(Object old)
	{
	}

	public XML process(XML msg)
	{
		return new XML("response");
	}

	@Override
	public void setGlobal(String id, Object object)
	{
		// Needs a session assigned by set first, since the session is used here without a check.
		session.setGlobal(id, object);
	}

	@Override
	public Object getGlobal(String id)
	{
		// Without a session, reads give null.
		if (session == null)
			return null;
		return session.getGlobal(id);
	}

	@Override
	public String getGlobalString(String id)
	{
		if (session == null)
			return null;
		return session.getGlobalString(id);
	}

	public XML getGlobalXML(String id)
	{
		if (session == null)
			return null;
		return session.getGlobalXML(id);
	}
}
