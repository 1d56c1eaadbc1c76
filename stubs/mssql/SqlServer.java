/*
 * Stand-in for Microsoft SQL Server, for the tests only: not the real server.
 * It listens on localhost:1433 and speaks just enough TDS 7.1 for the jTDS driver:
 * login, SQL batches, result sets, update counts and errors. Each database is an
 * in-memory H2 database of that name, opened with the login's user and password.
 */
package mssql;

import static java.nio.charset.StandardCharsets.UTF_16LE;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Properties;

public class SqlServer implements Runnable {
	final Socket socket;
	final ByteBuffer out = ByteBuffer.allocate(1 << 20).order(ByteOrder.LITTLE_ENDIAN);
	Connection db;

	SqlServer(Socket socket) {
		this.socket = socket;
	}

	public static void start() throws IOException {
		ServerSocket server = new ServerSocket(1433, 50, InetAddress.getLoopbackAddress());
		daemon(() -> {
			try {
				while (true)
					daemon(new SqlServer(server.accept()));
			} catch (IOException e) {
			}
		});
	}

	static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	public void run() {
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			ByteBuffer login = ByteBuffer.wrap(read(in)).order(ByteOrder.LITTLE_ENDIAN);
			for (int i = login.getShort(44); i < login.getShort(44) + 2 * login.getShort(46); i++) {
				int b = login.get(i) ^ 0xA5;
				login.put(i, (byte) (b << 4 | b >> 4 & 15));
			}
			Properties p = new Properties();
			p.put("user", text(login, 40));
			p.put("password", text(login, 44));
			try {
				// Any database name is accepted: an H2 in-memory URL creates a database that does
				// not yet exist, whereas SQL Server refuses a login to an unknown database.
				db = new org.h2.Driver().connect("jdbc:h2:mem:" + text(login, 68) + ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1", p);
				out.put((byte) 0xAD).putShort((short) 30).put((byte) 1).putInt(0x01000071);
				bVarchar("SQL Server");
				out.putInt(8);
				done(0, 0);
			} catch (SQLException e) {
				error(e, 14);
			}
			send(s.getOutputStream());
			while (db != null) {
				String sql = new String(read(in), UTF_16LE);
				try (Statement st = db.createStatement()) {
					done(0x10, st.execute(sql.startsWith("SELECT @@MAX_PRECISION") ? "SELECT 38" : sql) ? rows(st.getResultSet()) : st.getUpdateCount());
				} catch (SQLException e) {
					error(e, 16);
				}
				send(s.getOutputStream());
			}
		} catch (IOException e) {
		}
		try {
			if (db != null)
				db.close();
		} catch (SQLException e) {
		}
	}

	/** A request: the data of its packets, joined up to the one with the last-packet bit. */
	static byte[] read(DataInputStream in) throws IOException {
		byte[] head = new byte[8], data = new byte[0];
		do {
			in.readFully(head);
			int n = data.length;
			data = Arrays.copyOf(data, n + ((head[2] & 255) << 8 | head[3] & 255) - 8);
			in.readFully(data, n, data.length - n);
		} while ((head[1] & 1) == 0);
		return data;
	}

	/** The reply, as packets of type 4, the last one flagged. */
	void send(OutputStream os) throws IOException {
		for (int p = 0, n; p < out.position(); p += n) {
			n = Math.min(4088, out.position() - p);
			os.write(new byte[] { 4, (byte) (p + n == out.position() ? 1 : 0), (byte) (n + 8 >> 8), (byte) (n + 8), 0, 0, 0, 0 });
			os.write(out.array(), p, n);
		}
		out.clear();
	}

	static String text(ByteBuffer login, int at) {
		return new String(login.array(), login.getShort(at), 2 * login.getShort(at + 2), UTF_16LE);
	}

	void bVarchar(String s) {
		out.put((byte) s.length()).put(s.getBytes(UTF_16LE));
	}

	void done(int status, int count) {
		out.put((byte) 0xFD).putShort((short) status).putShort((short) 0).putInt(count);
	}

	void error(SQLException e, int severity) {
		byte[] m = String.valueOf(e.getMessage()).getBytes(UTF_16LE);
		// The error number is H2's own SQLException code, not a SQL Server error number.
		out.put((byte) 0xAA).putShort((short) (12 + m.length)).putInt(e.getErrorCode()).put((byte) 1).put((byte) severity);
		out.putShort((short) (m.length / 2)).put(m).putInt(0);
		done(2, 0);
	}

	/** COLMETADATA, then a ROW for each row; INTN, FLTN, BITN and DATETIMN, or else NVARCHAR. */
	int rows(ResultSet rs) throws SQLException {
		ResultSetMetaData md = rs.getMetaData();
		int columns = md.getColumnCount(), rows = 0;
		byte[] type = new byte[columns + 1], size = new byte[columns + 1];
		out.put((byte) 0x81).putShort((short) columns);
		for (int i = 1; i <= columns; i++) {
			switch (md.getColumnType(i)) {
			case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: type[i] = 0x26; size[i] = 4; break;
			case Types.BIGINT: type[i] = 0x26; size[i] = 8; break;
			// DECIMAL and NUMERIC values go out as 8-byte floats, where SQL Server sends them as
			// exact decimal types, and DATE columns go out as datetime.
			case Types.REAL: case Types.FLOAT: case Types.DOUBLE: case Types.DECIMAL: case Types.NUMERIC: type[i] = 0x6D; size[i] = 8; break;
			case Types.BIT: case Types.BOOLEAN: type[i] = 0x68; size[i] = 1; break;
			case Types.DATE: case Types.TIMESTAMP: type[i] = 0x6F; size[i] = 8; break;
			default: type[i] = (byte) 0xE7;
			}
			out.putInt(1 << 16).put(type[i]);
			if (size[i] > 0)
				out.put(size[i]);
			else
				out.putShort((short) 8000).put(new byte[5]);
			bVarchar(md.getColumnLabel(i));
		}
		for (; rs.next(); rows++) {
			out.put((byte) 0xD1);
			for (int i = 1; i <= columns; i++) {
				if (rs.getObject(i) == null)
					out.put(size[i] > 0 ? new byte[1] : new byte[] { -1, -1 });
				else if (size[i] == 0) {
					byte[] b = rs.getString(i).getBytes(UTF_16LE);
					out.putShort((short) b.length).put(b);
				} else {
					out.put(size[i]);
					if (type[i] == 0x6F) {
						LocalDateTime t = rs.getObject(i, LocalDateTime.class);
						out.putInt((int) t.toLocalDate().toEpochDay() + 25567).putInt((int) (t.toLocalTime().toNanoOfDay() * 3 / 10000000));
					} else if (type[i] == 0x6D)
						out.putDouble(rs.getDouble(i));
					else if (size[i] == 8)
						out.putLong(rs.getLong(i));
					else if (size[i] == 4)
						out.putInt(rs.getInt(i));
					else
						out.put((byte) (rs.getBoolean(i) ? 1 : 0));
				}
			}
		}
		return rows;
	}
}
