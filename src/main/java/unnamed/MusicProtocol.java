package unnamed;

import java.util.Vector;

import xlib.framework.DataReader;
import xlib.framework.DataWriter;

public final class MusicProtocol
{
	private static int s_trafficCheck = 0;
	private AppState m_state;
	private DataWriter m_request;
	private DataReader m_msgReader;
	private DataReader m_blockReader;
	private int m_responseCode;
	private int s_seqNumber;
	private String m_responseMessage;
	private DataWriter m_sendBuffer;
	private DataWriter m_recvBuffer;
	private String m_agentName;

	public MusicProtocol()
	{
		m_request = new DataWriter(1024);
		m_msgReader = new DataReader(0);
		m_blockReader = new DataReader(30720);
		m_sendBuffer = new DataWriter(2048);
		m_recvBuffer = new DataWriter(2048);
		m_state = AppState.getInstance();
		m_agentName = "J2:" + System.getProperty("microedition.platform");
	}

	public final void reset()
	{
		m_responseMessage = "";
		m_responseCode = 0;
	}

	public final int getStatusCode()
	{
		return m_responseCode;
	}

	public final String getStatusMessage()
	{
		return m_responseMessage;
	}

	public final void resetBuffers()
	{
		m_sendBuffer.reset();
		m_recvBuffer.reset();
		s_seqNumber = 0;
	}

	public final void sendHello()
	{
		m_sendBuffer.reset();
		// packet magic, protocol version
		m_sendBuffer.writeInt(-1430585088);
		m_sendBuffer.writeInt(5);
		m_sendBuffer.writeInt(0);
		m_sendBuffer.writeUTF(m_state.notice);
		m_sendBuffer.writeUTF("j2me");
		m_sendBuffer.writeUTF(m_agentName);
		m_sendBuffer.writeInt(1);
		int sz = m_recvBuffer.getSize();
		m_sendBuffer.writeInt(sz);
		m_sendBuffer.writeBytes(m_recvBuffer.getBuffer(), 0, m_recvBuffer.getSize());
	}

	/** The number of categories loaded, 0 when none. */
	public final int count()
	{
		Vector items = MusicCache.getInstance().categories.items;
		return items == null ? 0 : items.size();
	}

	public final DataWriter getOutgoing()
	{
		return m_sendBuffer;
	}

	public final synchronized boolean receive(byte[] buf, int n)
	{
		s_trafficCheck += n;
		if (n <= 16)
		{
			return false;
		}
		m_msgReader.setData(buf, n);
		int hdr = m_msgReader.readInt();
		if (hdr != -1430585088)
		{
			return false;
		}
		m_msgReader.readInt();
		int compFlag = m_msgReader.readInt();
		String keyword = m_msgReader.readUTF();
		if (keyword != null)
		{
			m_state.setSessionKey(keyword);
		}
		int decompSize = m_msgReader.readInt();
		int dataLen = m_msgReader.readInt();
		if (compFlag == 1 && decompSize > 0)
		{
			byte[] decomp = null;
			try
			{
				decomp = Inflater.inflate(m_msgReader.getData(), m_msgReader.getPosition(), dataLen);
				decompSize = Inflater.outputLength;
			}
			catch (Throwable t)
			{
				return false;
			}
			m_msgReader.setData(decomp, decompSize);
		}
		// each block: length (including type), type, payload
		while (m_msgReader.available() > 4)
		{
			int mLen = m_msgReader.readInt();
			if (mLen > m_msgReader.available() + 4)
			{
				break;
			}
			int mType = m_msgReader.readInt();
			byte[] mData = m_msgReader.getData();
			int mPos = m_msgReader.getPosition();
			int mMsgLen = mLen - 4;
			this.m_blockReader.setDataRange(mData, mPos, mMsgLen);
			switch (mType)
			{
				case 1:
					m_state.statusText = this.m_blockReader.readString();
					break;
				case 2:
					m_state.userId = this.m_blockReader.readInt();
					m_state.userName = this.m_blockReader.readString();
					m_state.userGroup = this.m_blockReader.readString();
					m_state.userFirm = this.m_blockReader.readString();
					break;
				case 3:
					int numBuddies = this.m_blockReader.readInt();
					m_state.roster = new Vector();
					for (int i = 0; i < numBuddies && this.m_blockReader.available() > 0; i++)
					{
						ByteChunk chunk = new ByteChunk();
						this.m_blockReader.readInt();
						this.m_blockReader.readByte();
						this.m_blockReader.readString();
						int extraLen = this.m_blockReader.readInt();
						if (extraLen > this.m_blockReader.available())
						{
							break;
						}
						if (extraLen > 0)
						{
							chunk.data = new byte[extraLen];
							this.m_blockReader.readBytes(chunk.data, 0, extraLen);
						}
						m_state.roster.addElement(chunk);
					}
					break;
				case 6:
					m_state.ruler = this.m_blockReader.readInt();
					break;
				case 500:
					byte f = this.m_blockReader.readByte();
					if (f == 0)
					{
						MusicCache.getInstance().categories.read(this.m_blockReader);
					}
					break;
				case 504:
					Pager.getInstance().readFrom(this.m_blockReader);
					break;
				case 5:
					parseRecords(mData, mPos, mMsgLen);
					break;
				case 150:
					break;
				case 388:
					break;
				case 505:
					byte fs = this.m_blockReader.readByte();
					int xcode = this.m_blockReader.readInt();
					if (fs == 0)
					{
						MusicCache.getInstance().contents.read(this.m_blockReader);
					}
					break;
				case 502:
					this.parseTasks(mData, mPos, mMsgLen);
					break;
				case 506:
				    m_state.pendingAction = 1;
				    m_state.settingId = m_blockReader.readInt(); 
				    m_state.promptText = m_blockReader.readString();
				    m_state.smsPhone = m_blockReader.readString();
				    m_state.smsMessage = m_blockReader.readString();
					break;
				case 503:
					Track item = new Track();
					item.parse(m_blockReader);
					if (m_state.cacheOnly)
					{
						MusicCache.getInstance().contentStore.addRecord(item);
						MusicCache.getInstance().contentStore.clearRecords();
					}
					else
					{
						MusicCache cm = MusicCache.getInstance();
						cm.currentItem = item;
						cm.tempStore.addRecord(item);
						cm.tempStore.clearRecords();
					}
					break;
				case 151:
					if (m_blockReader.readInt() == 0)
					{
						if (m_state.entryList != null)
						{
							m_state.entryList = null;
						}
						m_state.entryList = new ItemEntryList();
						ItemEntryList lst = m_state.entryList;

						m_blockReader.readInt(); 
						m_blockReader.readByte(); 
						m_blockReader.readByte(); 
						m_blockReader.readString(); 

						byte nRecords = m_blockReader.readByte();

						lst.entries.removeAllElements();
						ItemEntry e = null;

						for (int i = 0; i < nRecords; i++)
						{

							String name, path;
							int length;

							name = m_blockReader.readString();
							path = m_blockReader.readString();
							length = m_blockReader.readInt();

							e = new ItemEntry(lst);
							lst.entries.addElement(e);
						}
					}
					break;	
				case 102:
					if (m_blockReader.readInt() == 1)
					{
						m_state.pendingNotice = m_blockReader.readUTF();
					}
					else
					{
						String s = m_blockReader.readUTF();
						if (s != null)
							m_state.notice = s;
					}
					break;
				case 7:
					m_blockReader.readInt(); 
					m_blockReader.readInt(); 
					break;
				case 9:
				    RecordSet recordSet = RecordSet.getInstance();
				    recordSet.read(m_blockReader);
					break;
				case 200:
				    m_responseCode = m_blockReader.readInt();
				    m_responseMessage = m_blockReader.readUTF();
					break;
			}
			m_msgReader.skip(mLen - 4);
		}
		return true;
	}

	public final void resetRequest()
	{
		m_request.reset();
		m_request.writeInt(2);
		m_request.writeUTF("nmusic");
		m_request.writeInt(1114112);
		m_request.writeShort(m_state.getScreenWidth());
		m_request.writeShort(m_state.getScreenHeight());
		m_recvBuffer.writeInt(m_request.getSize());
		m_recvBuffer.append(m_request);
	}

	private void parseRecords(byte[] data, int pos, int len)
	{
		m_blockReader.setDataRange(data, pos, len);
		m_state.rawChunks = new Vector();
		int nRecords = m_blockReader.readInt();
		for (int i = 0; i < nRecords && m_blockReader.available() > 0; i++)
		{
			RawChunk item = new RawChunk();
			m_blockReader.readString();
			m_blockReader.readString();
			m_blockReader.readString();
			m_blockReader.readString();
			m_blockReader.readString();
			m_blockReader.readString();
			m_blockReader.readInt();
			int length = m_blockReader.readInt();
			if (length > m_blockReader.available())
			{
				break;
			}
			if (length > 0)
			{
				item.data = new byte[length];
				m_blockReader.readBytes(item.data, 0, length);
			}
			m_state.rawChunks.addElement(item);
		}
	}

	public final void sendPoll(final byte flag)
	{
		m_request.reset();
		m_request.writeInt(500);
		m_request.writeUTF("nmusic");
		m_request.writeByte(0); 
		m_recvBuffer.writeInt(m_request.getSize());
		m_recvBuffer.append(m_request);
	}

	public final void sendSetting(final byte flag, final int value)
	{
		m_request.reset();
		m_request.writeInt(505);
		m_request.writeUTF("nmusic");
		m_request.writeByte(0); 
		m_request.writeInt(value);
		m_recvBuffer.writeInt(m_request.getSize());
		m_recvBuffer.append(m_request);
	}

	public final void sendTask(final int id)
	{
		m_request.reset();
		m_request.writeInt(503); 
		m_request.writeUTF("nmusic");
		m_request.writeInt(id);		
		m_recvBuffer.writeInt(m_request.getSize());
		m_recvBuffer.append(m_request);
	}

	public final void sendIds(int[] ids)
	{
		m_request.reset();
		m_request.writeInt(502);
		m_request.writeUTF("nmusic");
		m_request.writeShort(ids.length);
		for (int i = 0; i < ids.length; i++)
		{
			m_request.writeInt(ids[i]);
		}
		m_recvBuffer.writeInt(m_request.getSize());
		m_recvBuffer.append(m_request);
	}

	public final void sendPlaylistEntry(String addr, final byte flag, final int page, final int cached)
	{
		m_request.reset();
		m_request.writeInt(504);
		m_request.writeUTF("nmusic");
		m_request.writeUTF(addr);	
		m_request.writeByte(flag); 
		m_request.writeInt(page);
		m_request.writeInt(cached);

		m_recvBuffer.writeInt(m_request.getSize());
		m_recvBuffer.append(m_request);
	}

	public final void sendName(String nickname)
	{
		m_request.reset();
		m_request.writeInt(9);
		m_request.writeUTF(nickname);		
		m_recvBuffer.writeInt(m_request.getSize());
		m_recvBuffer.append(m_request);
	}

	private void parseTasks(byte[] data, int pos, int len)
	{
		this.m_blockReader.setDataRange(data, pos, len);

		if (m_state.cacheOnly)
		{
			int count = this.m_blockReader.readInt();
			int j = 0;
			while (j < count)
			{
				Track arg = new Track();
				arg.parse(m_blockReader);
				MusicCache.getInstance().contentStore.addRecord(arg);
				j++;
			}
			MusicCache.getInstance().contentStore.clearRecords();
		}
	}
}
