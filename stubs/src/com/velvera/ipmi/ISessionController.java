// Replacement of the maker's IPMI library (not to be had): an open IPMI session.
package com.velvera.ipmi;

public interface ISessionController {
    boolean closeSession();
}
