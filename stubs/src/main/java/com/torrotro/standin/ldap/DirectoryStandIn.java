// Stand-in for an LDAP directory, for runs and tests on this machine only (not a replacement of any
// library class): UnboundID's in-memory directory server on loopback, base dc=example,dc=com, with
// the entries of directory.ldif (people alice and bob, group release-admins) and the manager
// "cn=manager" / "manager-pw".
package com.torrotro.standin.ldap;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldif.LDIFReader;

import java.net.InetAddress;

public class DirectoryStandIn {

    /** Port 0 takes a free port: see {@link InMemoryDirectoryServer#getListenPort()}. */
    public static InMemoryDirectoryServer start(int port) throws LDAPException {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.addAdditionalBindCredentials("cn=manager", "manager-pw");
        // Plain LDAP on loopback only: the null factory leaves StartTLS unsupported. Entries live
        // only in memory, so changes are lost when the server stops.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), port, null));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        server.importFromLDIF(true, new LDIFReader(DirectoryStandIn.class.getResourceAsStream("directory.ldif")));
        server.startListening();
        return server;
    }

    /** Starts the stand-in by hand: {@code <port>}. */
    public static void main(String[] args) throws Exception {
        InMemoryDirectoryServer server = start(Integer.parseInt(args[0]));
        System.out.println("LDAP stand-in listening at ldap://127.0.0.1:" + server.getListenPort() + "/dc=example,dc=com");
    }
}
