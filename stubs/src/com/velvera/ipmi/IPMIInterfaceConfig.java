// Replacement of the maker's IPMI library (not to be had): where and as whom a BMC is reached.
package com.velvera.ipmi;

public class IPMIInterfaceConfig {
    private String ip;
    private String userName;
    private String password;
    private byte privilege = 4;
    private boolean smcRAKP;

    public void setIp(String ip) { this.ip = ip; }
    public String getIp() { return ip; }
    public void setUserName(String userName) { this.userName = userName; }
    public String getUserName() { return userName; }
    public void setPassword(String password) { this.password = password; }
    public String getPassword() { return password; }
    public void setPrivilege(byte privilege) { this.privilege = privilege; }
    public byte getPrivilege() { return privilege; }
    public void setSmcRAKP(boolean smcRAKP) { this.smcRAKP = smcRAKP; }
}
