// Replacement of the maker's IPMI library (not to be had): the one place where the command classes
// tell their progress; observers get a ClassMessage naming the telling class.
package com.velvera.ipmi;

import java.util.Observable;

@SuppressWarnings("deprecation")
public class MessageCenter extends Observable {
    private static final MessageCenter INSTANCE = new MessageCenter();

    /** One progress message: the fully qualified name of the class that tells it, and its text. */
    public static class ClassMessage {
        public String from;
        public String content;

        public ClassMessage(String from, String content) {
            this.from = from;
            this.content = content;
        }
    }

    public static MessageCenter getInstance() { return INSTANCE; }

    public synchronized void tell(Class<?> from, String content) {
        setChanged();
        notifyObservers(new ClassMessage(from.getName(), content));
    }
}
