// Replacement of the maker's IPMI library (not to be had): opens IPMI v1.5 sessions for the command classes.
package com.velvera.ipmi;

public class SessionControllerFactory {

    /** One attempt; see createSessionControllerWithRetry. */
    public static ISessionController createSessionController(IPMIInterfaceConfig config, IPMICommand command) {
        return createSessionControllerWithRetry(config, command, 1);
    }

    /** Opens a session at config.getPrivilege() and hands its interface to the command;
     *  null when none opens in `retries` attempts (wrong password, privilege above the user's limit, no answer). */
    public static ISessionController createSessionControllerWithRetry(IPMIInterfaceConfig config, IPMICommand command, int retries) {
        for (int i = 0; i < Math.max(1, retries); i++) {
            try {
                IPMIInterface session = IPMIInterface.open(config);
                command.setIPMIInterface(session);
                return session::closeSession;
            } catch (IPMIException | RuntimeException e) {
                // refused or unanswered: try again
            }
        }
        return null;
    }
}
