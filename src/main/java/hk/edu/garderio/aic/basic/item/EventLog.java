/*
 * Plain holder for one usage event record, filled and read field by field.
 */
package hk.edu.garderio.aic.basic.item;

public class EventLog {
    public String logId;
    public String logDatetime;
    public String username;
    public String token;
    public String type;
    public String fid;
}
