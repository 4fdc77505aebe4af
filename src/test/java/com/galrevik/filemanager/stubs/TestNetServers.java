package com.galrevik.filemanager.stubs;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.filesys.debug.ConsoleDebug;
import org.filesys.debug.Debug;
import org.filesys.server.auth.EnterpriseSMBAuthenticator;
import org.filesys.server.auth.ISMBAuthenticator;
import org.filesys.server.auth.UserAccount;
import org.filesys.server.auth.UserAccountList;
import org.filesys.server.auth.acl.DefaultAccessControlManager;
import org.filesys.server.config.CoreServerConfigSection;
import org.filesys.server.config.GlobalConfigSection;
import org.filesys.server.config.SecurityConfigSection;
import org.filesys.server.config.ServerConfiguration;
import org.filesys.server.filesys.DiskDeviceContext;
import org.filesys.server.filesys.DiskSharedDevice;
import org.filesys.server.filesys.FilesystemsConfigSection;
import org.filesys.smb.server.SMBConfigSection;
import org.filesys.smb.server.SMBServer;
import org.filesys.smb.server.SMBSrvSession;
import org.filesys.smb.server.disk.JavaNIODiskDriver;
import org.springframework.extensions.config.element.GenericConfigElement;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.Security;
import java.util.Collections;
import java.util.EnumSet;

/**
 * The SMB and FTP servers the network storage runs against in the tests and the starter, on
 * 127.0.0.1: an SMB server (jfileserver, SMB1 with NTLM logins) with one share, and an FTP server
 * (Apache FtpServer) with one login and anonymous read access. Each serves a local folder and
 * knows one user with a password.
 */
public final class TestNetServers {

    private TestNetServers() {
    }

    /**
     * A free port on 127.0.0.1 at the time of asking.
     */
    public static int freePort() throws IOException {
        // Port 0 asks the system for any free port; the socket is closed in finally, so the port
        // is not held and another process may take it before the caller binds it.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        try {
            return socket.getLocalPort();
        } finally {
            socket.close();
        }
    }

    /**
     * Serves dir as "smb://127.0.0.1:port/share/" to user with password; returns the running
     * server (stop with shutdownServer(true)).
     */
    public static SMBServer startSmb(int port, String share, File dir, String user, String password) throws Exception {
        // the NTLM hashes need MD4, which the JDK does not offer
        if (Security.getProvider("BC") == null) {
            // The provider is looked up by name first, so repeated starts in one JVM add Bouncy
            // Castle only once.
            Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
        }
        // the server's own log only for errors
        ConsoleDebug log = new ConsoleDebug();
        log.setLogLevel(Debug.Error);
        // The debug interface is set through a static call, so this log level holds for every
        // server started afterwards in the JVM.
        Debug.setDebugInterface(log);
        ServerConfiguration config = new ServerConfiguration("TESTSRV");
        CoreServerConfigSection core = new CoreServerConfigSection(config);
        core.setMemoryPool(new int[] { 256, 4096, 16384, 66000 }, new int[] { 20, 20, 5, 5 }, new int[] { 100, 50, 50, 50 });
        core.setThreadPool(4, 8);
        new GlobalConfigSection(config);
        SecurityConfigSection security = new SecurityConfigSection(config);
        DefaultAccessControlManager acl = new DefaultAccessControlManager();
        // The ACL manager, like the authenticator below, is initialized from an empty config
        // element, so it runs on its defaults.
        acl.initialize(config, new GenericConfigElement("aclManager"));
        security.setAccessControlManager(acl);
        UserAccountList users = new UserAccountList();
        // This is the only account the server knows; with guests refused below, every session must
        // log in as this user.
        users.addUser(new UserAccount(user, password));
        security.setUserAccounts(users);

        JavaNIODiskDriver driver = new JavaNIODiskDriver();
        GenericConfigElement driverConfig = new GenericConfigElement("driver");
        GenericConfigElement localPath = new GenericConfigElement("LocalPath");
        localPath.setValue(dir.getPath());
        driverConfig.addChild(localPath);
        // The NIO driver serves the folder named by the LocalPath child; the same element is
        // stored on the context, which is started with the device before the share is added.
        DiskDeviceContext context = (DiskDeviceContext) driver.createContext(share, driverConfig);
        context.setShareName(share);
        context.setConfigurationParameters(driverConfig);
        context.enableChangeHandler(false);
        DiskSharedDevice device = new DiskSharedDevice(share, driver, context);
        device.setConfiguration(config);
        device.setAccessControlList(security.getGlobalAccessControls());
        context.startFilesystem(device);
        new FilesystemsConfigSection(config).addShare(device);

        SMBConfigSection smb = new SMBConfigSection(config);
        smb.setServerName("TESTSRV");
        smb.setDomainName("WORKGROUP");
        smb.setHostAnnouncer(false);
        // NetBIOS and the host announcer are off, leaving only native SMB over TCP on the given
        // port and loopback address.
        smb.setNetBIOSSMB(false);
        smb.setTcpipSMB(true);
        smb.setTcpipSMBPort(port);
        smb.setSMBBindAddress(InetAddress.getByName("127.0.0.1"));
        smb.setSessionDebugFlags(EnumSet.noneOf(SMBSrvSession.Dbg.class));
        EnterpriseSMBAuthenticator authenticator = new EnterpriseSMBAuthenticator();
        authenticator.setDebug(false);
        authenticator.setAllowGuest(false);
        // User mode with guests refused: each session has to log in with an account from the list
        // above.
        authenticator.setAccessMode(ISMBAuthenticator.AuthMode.USER);
        authenticator.initialize(config, new GenericConfigElement("authenticator"));
        smb.setAuthenticator(authenticator);

        SMBServer server = new SMBServer(config);
        config.addServer(server);
        server.startServer();
        return server;
    }

    /**
     * Serves dir as "ftp://127.0.0.1:port/" to user with password (read and write) and to the
     * anonymous login (read only); returns the running server.
     */
    public static FtpServer startFtp(File dir, String user, String password) throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 lets the listener choose a free port when the server starts; ftpPort reads that
        // port afterwards.
        listener.setPort(0);
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        data.setPassiveAddress("127.0.0.1");
        data.setPassiveExternalAddress("127.0.0.1");
        listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        factory.addListener("default", listener.createListener());
        UserManager userManager = new PropertiesUserManagerFactory().createUserManager();
        BaseUser login = new BaseUser();
        login.setName(user);
        login.setPassword(password);
        login.setHomeDirectory(dir.getPath());
        // WritePermission is the login's only authority; the anonymous user is saved with none,
        // which leaves it read access to the same home folder.
        login.setAuthorities(Collections.<Authority> singletonList(new WritePermission()));
        userManager.save(login);
        BaseUser anonymous = new BaseUser();
        anonymous.setName("anonymous");
        anonymous.setHomeDirectory(dir.getPath());
        userManager.save(anonymous);
        factory.setUserManager(userManager);
        FtpServer server = factory.createServer();
        server.start();
        return server;
    }

    /**
     * The port the FTP server listens on.
     */
    public static int ftpPort(FtpServer server) {
        // The cast holds for servers built by FtpServerFactory as in startFtp, and "default" must
        // match the listener name given there.
        return ((DefaultFtpServer) server).getListener("default").getPort();
    }
}
