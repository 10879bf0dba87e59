/*
 * Forwards the message's first child to another host and port, returning that server's answer.
 */
package com.prisavex.basiclibrary.server;

import com.prisavex.basiclibrary.XML;

public class Redirect extends RemoteProgram
{
	public XML redirect(XML xml)
	{
		String host = xml.getValue("host");
		int port = xml.getInteger("port",4444);
		XML msg = xml.firstChild();
		return sendMessage(host, port, msg);
	}
}
