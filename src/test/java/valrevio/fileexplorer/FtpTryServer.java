package valrevio.fileexplorer;

import java.io.File;
import java.util.Arrays;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * An FTP server on 127.0.0.1 over a folder: user "tester" with password "secret" may write, and
 * "anonymous" may only read. The app's FTPClient works in active mode, so the server opens its
 * data connections from 127.0.0.1 too. The FTP tests start it; for a try of the app run
 * {@code main(FOLDER [PORT])}; port 0 or none takes a free port, which is printed.
 */
public class FtpTryServer {

	/**
	 * The test user's credentials are public constants so the tests can log in with the same
	 * values the server is given.
	 */
	public static final String USER = "tester";
	public static final String PASSWORD = "secret";

	public static FtpServer start(File folder, int port) throws Exception {
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(port);
		DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
		// The app's client uses active mode, so the server must open its data connections from
		// loopback as well.
		data.setActiveLocalAddress("127.0.0.1");
		data.setPassiveAddress("127.0.0.1");
		listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());

		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		BaseUser user = new BaseUser();
		user.setName(USER);
		user.setPassword(PASSWORD);
		// Both users share the folder as home, so what the tester writes is what anonymous reads.
		user.setHomeDirectory(folder.getPath());
		user.setAuthorities(Arrays.asList(new WritePermission()));
		users.save(user);
		// With no password and no WritePermission, this user can only read.
		BaseUser anonymous = new BaseUser();
		anonymous.setName("anonymous");
		anonymous.setHomeDirectory(folder.getPath());
		users.save(anonymous);

		FtpServerFactory factory = new FtpServerFactory();
		// port() looks the listener up by this name, so the two must match.
		factory.addListener("default", listener.createListener());
		factory.setUserManager(users);
		FtpServer server = factory.createServer();
		server.start();
		return server;
	}

	public static int port(FtpServer server) {
		// This cast holds only for servers made by start(). Read after start, it gives the port
		// actually bound when 0 was asked for.
		return ((DefaultFtpServer) server).getListener("default").getPort();
	}

	public static void main(String[] args) throws Exception {
		File folder = new File(args[0]);
		folder.mkdirs();
		// If the second argument is missing or 0, a free port is taken. A non-number throws
		// NumberFormatException.
		FtpServer server = start(folder, args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("FTP server on 127.0.0.1:" + port(server) + " over " + folder.getAbsolutePath()
				+ " (user " + USER + ", password " + PASSWORD + ", or anonymous to read)");
	}
}
