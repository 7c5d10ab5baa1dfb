/*
 * Declares three ways to load data: cache only, network only, or cache first then network, each
 * reporting through a LoadDataListener.
 */
package com.example.WriteLogLib.Model;

public interface ProcessDate {
    void GetDatafrom_local(String Name, String Params, boolean isSaveLong, LoadDataListener dataComplete);
    void GetDatafrom_net(String IPaddres, String Name, String Params, LoadDataListener dataComplete);
    void GetData(String IPaddres, String GetType, String Name, String Params, boolean isSaveLong, LoadDataListener dataComplete);
}
