/*
 * A plain stand-in for the phone's SMS radio under MicroEmulator: the "sms://" connection that
 * MicroEmulator's Connector loads as org.microemu.cldc.<scheme>.Connection. It takes the place of the
 * empty class of the same name in microemu-jsr-120 (put it ahead of that jar on the class path).
 * It records each sent text message, no delivery: one line "address<TAB>text" (UTF-8) is appended to
 * the file named by the system property sms.outbox, or printed when that property is not set.
 * Host-side code, not part of the MIDlet.
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation
{
	private String address;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
	{
		address = name;
		return this;
	}

	public Message newMessage(String type)
	{
		return newMessage(type, address);
	}

	public Message newMessage(String type, String address)
	{
		if (!TEXT_MESSAGE.equals(type))
			throw new IllegalArgumentException("only text messages are supported: " + type);
		Text m = new Text();
		m.setAddress(address);
		return m;
	}

	public int numberOfSegments(Message msg)
	{
		return 1;
	}

	public Message receive() throws IOException
	{
		throw new IOException("this stand-in receives no messages");
	}

	public void send(Message msg) throws IOException
	{
		if (!(msg instanceof TextMessage))
			throw new IllegalArgumentException("only text messages are supported");
		String text = ((TextMessage) msg).getPayloadText();
		String line = msg.getAddress() + "\t" + (text == null ? "" : text.replace('\r', ' ').replace('\n', ' '));
		String outbox = System.getProperty("sms.outbox");
		if (outbox == null || outbox.length() == 0)
		{
			System.out.println("SMS sent: " + line);
			return;
		}
		synchronized (Connection.class)
		{
			try (OutputStream o = new FileOutputStream(outbox, true))
			{
				o.write((line + "\n").getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	public void setMessageListener(MessageListener listener)
	{
	}

	public void close()
	{
	}

	static final class Text implements TextMessage
	{
		private String address;
		private String text;

		public String getAddress()
		{
			return address;
		}

		public void setAddress(String address)
		{
			this.address = address;
		}

		public Date getTimestamp()
		{
			return null;
		}

		public String getPayloadText()
		{
			return text;
		}

		public void setPayloadText(String text)
		{
			this.text = text;
		}
	}
}
