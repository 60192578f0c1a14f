/*
 * Holds one parsed message record, with every field kept as a string.
 */
package com.alsalix.MessageList;

public class MessageBean {
    public String ID;
    public String Title;

    public String Content;
    public String UserID;
    public String CreateTime;
    public String ViewUrl;
    public String FileID;

}
