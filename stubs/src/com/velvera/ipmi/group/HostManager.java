// Replacement of the maker's IPMI library (not to be had): runs a group command on each allowed host, one
// session per host, and tells its observers the Host, then its Result (on the calling thread).
package com.velvera.ipmi.group;

import com.velvera.ipmi.IPMIException;
import com.velvera.ipmi.IPMIInterfaceConfig;
import com.velvera.ipmi.ISessionController;
import com.velvera.ipmi.SessionControllerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

@SuppressWarnings("deprecation")
public class HostManager extends Observable {
    private final List<Host> hosts = new ArrayList<>();
    private final String loginID;
    private final String password;

    public HostManager(String[] hostnames, String loginID, String password) {
        for (String name : hostnames) {
            hosts.add(new Host(name));
        }
        this.loginID = loginID;
        this.password = password;
    }

    public void setAllowTest(String hostname, boolean allow) {
        for (Host host : hosts) {
            if (host.getHostname().equals(hostname)) {
                host.allowTest = allow;
            }
        }
    }

    public void run(GroupCommand command) {
        for (Host host : hosts) {
            if (!host.allowTest) {
                continue;
            }
            tell(host);
            Result result = new Result(command, host);
            IPMIInterfaceConfig config = new IPMIInterfaceConfig();
            config.setIp(host.getIp());
            config.setUserName(loginID);
            config.setPassword(password);
            config.setPrivilege(command.privilege());
            ISessionController session = SessionControllerFactory.createSessionControllerWithRetry(config, command, 1);
            if (session == null) {
                result.description = "Login failed";
            } else {
                try {
                    result.description = command.execute(host);
                    result.booleanResult = true;
                } catch (IPMIException e) {
                    result.description = command + " failed: " + e.getMessage();
                } finally {
                    session.closeSession();
                    command.setIPMIInterface(null);
                }
            }
            tell(result);
        }
    }

    private void tell(Object arg) {
        setChanged();
        notifyObservers(arg);
    }
}
